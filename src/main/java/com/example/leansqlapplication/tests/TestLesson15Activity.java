/*
 * Presents the lesson 15 multiple-choice quiz, loaded from a string-array resource into a
 * RecyclerView, and scores it when the check button is tapped. onCreate sets up the layout and
 * button before loadMultipleChoice creates the adapter, and checkAnswers reads the selections and
 * questions back from that adapter. Only a full score is stored, as a "lesson15_test_passed" flag
 * in an encrypted preferences file keyed by the current user's email. getCurrentUserEmail looks
 * that email up in a separate encrypted "user_prefs" file.
 */
package com.example.leansqlapplication.tests;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.example.leansqlapplication.BaseActivity;
import com.example.leansqlapplication.MultipleChoiceAdapter;
import com.example.leansqlapplication.MultipleChoiceQuestion;
import com.example.leansqlapplication.R;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TestLesson15Activity extends BaseActivity {
    private RecyclerView recyclerView;
    /**
     * Set by loadMultipleChoice; grading reads the adapter from the RecyclerView instead of this
     * field.
     */
    private MultipleChoiceAdapter multipleChoiceAdapter;
    private Button btnCheckAnswers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_lesson_without_open_questions);

        recyclerView = findViewById(R.id.testRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        btnCheckAnswers = findViewById(R.id.btnCheckAnswers);
        // Clicks are routed to checkAnswers, which first checks that an adapter of the expected
        // type is present.
        btnCheckAnswers.setOnClickListener(v -> checkAnswers());

        loadMultipleChoice();
    }

    private void loadMultipleChoice() {
        String[] mcQuestions = getResources().getStringArray(R.array.lesson15_tests_multiple_choice);
        List<MultipleChoiceQuestion> questions = new ArrayList<>();
        // Each question takes six consecutive entries: the text, four options and the correct
        // index as a decimal string. For example, 12 entries yield two questions, read at i = 0
        // and i = 6. A length that is not a multiple of six makes i + 5 run past the end and throw
        // ArrayIndexOutOfBoundsException. A non-numeric sixth entry makes parseInt throw
        // NumberFormatException.
        for (int i = 0; i < mcQuestions.length; i += 6) {
            questions.add(new MultipleChoiceQuestion(
                    mcQuestions[i],
                    Arrays.asList(mcQuestions[i + 1], mcQuestions[i + 2],
                            mcQuestions[i + 3], mcQuestions[i + 4]),
                    Integer.parseInt(mcQuestions[i + 5])
            ));
        }
        multipleChoiceAdapter = new MultipleChoiceAdapter(questions);
        recyclerView.setAdapter(multipleChoiceAdapter);
    }

    private void checkAnswers() {
        // A null adapter fails instanceof too and gets the short toast in the else branch.
        if (recyclerView.getAdapter() instanceof MultipleChoiceAdapter) {
            MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) recyclerView.getAdapter();
            int[] answers = adapter.getSelectedAnswers();
            List<MultipleChoiceQuestion> questions = adapter.questions;
            int correct = 0;
            // Each selection is matched with the question at the same position. For example,
            // answers {0, 3} against correct indexes {0, 2} give correct = 1. The loop runs over
            // answers.length, so that array must not be longer than the question list.
            for (int i = 0; i < answers.length; i++) {
                if (answers[i] == questions.get(i).correctIndex) {
                    correct++;
                }
            }
            String message = "Правильных ответов: " + correct + " из " + questions.size();
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            // Saving needs every question right; zero questions also satisfy this, since 0 equals
            // 0.
            if (correct == questions.size()) {
                saveTestCompletion("lesson15_test_passed");
            }
        } else {
            Toast.makeText(this, "Проверка доступна только для вопросов с выбором ответа", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveTestCompletion(String key) {
        try {
            String email = getCurrentUserEmail();
            // A missing email means no per-user file can be named, so the pass is logged and not
            // recorded.
            if (email == null) {
                Log.e("TestLesson15Activity", "Пользователь не авторизован, не могу сохранить прогресс");
                return;
            }
            // Naming the file after the email keeps progress separate for each user on the device.
            String prefsFileName = "progress_prefs_" + email;
            // The same alias returns the existing keystore key, so this file and "user_prefs" use
            // one master key.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    prefsFileName,
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            // apply() changes memory immediately and persists asynchronously, without reporting
            // write errors here.
            prefs.edit().putBoolean(key, true).apply();
        } catch (GeneralSecurityException | IOException e) {
            // On a key or file error the flag is not stored and the exception is only printed; the
            // score toast has already been shown.
            e.printStackTrace();
        }
    }

    private String getCurrentUserEmail() {
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences sharedPrefs = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            // A stored email that is absent gives null, read by saveTestCompletion as a user who
            // is not logged in.
            return sharedPrefs.getString("current_user_email", null);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            // Failing to open the encrypted file also returns null, the same as a logged-out user.
            return null;
        }
    }
}
