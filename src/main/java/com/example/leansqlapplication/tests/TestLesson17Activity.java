/*
 * Loads the lesson 17 multiple-choice test from a string-array resource into a RecyclerView and
 * scores it when the check button is clicked. onCreate inflates the layout and hooks up the
 * button, then loadMultipleChoice builds the MultipleChoiceAdapter that checkAnswers reads back
 * from the RecyclerView. A perfect result sets "lesson17_test_passed" in an encrypted preferences
 * file specific to the current user's email. getCurrentUserEmail fetches that email from a
 * separate encrypted "user_prefs" file.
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

public class TestLesson17Activity extends BaseActivity {
    private RecyclerView recyclerView;
    /**
     * Created in loadMultipleChoice and handed to the RecyclerView, from which checkAnswers
     * retrieves it for grading.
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
        // The click handler exists before any adapter is set; checkAnswers copes with that through
        // its instanceof check.
        btnCheckAnswers.setOnClickListener(v -> checkAnswers());

        loadMultipleChoice();
    }

    private void loadMultipleChoice() {
        String[] mcQuestions = getResources().getStringArray(R.array.lesson17_tests_multiple_choice);
        List<MultipleChoiceQuestion> questions = new ArrayList<>();
        // Entries are consumed six at a time: question, four options and a decimal correct index.
        // For example, 30 entries make five questions at i = 0, 6, 12, 18 and 24. An array length
        // that is not a multiple of six throws ArrayIndexOutOfBoundsException on the last group. A
        // sixth entry that is not a number makes parseInt throw NumberFormatException.
        for (int i = 0; i < mcQuestions.length; i += 6) {
            questions.add(new MultipleChoiceQuestion(
                    mcQuestions[i], // текст вопроса
                    Arrays.asList(mcQuestions[i + 1], mcQuestions[i + 2],
                            mcQuestions[i + 3], mcQuestions[i + 4]), // варианты
                    Integer.parseInt(mcQuestions[i + 5]) // правильный индекс
            ));
        }
        multipleChoiceAdapter = new MultipleChoiceAdapter(questions);
        recyclerView.setAdapter(multipleChoiceAdapter);
    }

    private void checkAnswers() {
        // A null adapter is not an instance of anything, so it falls to the else branch and its
        // short toast.
        if (recyclerView.getAdapter() instanceof MultipleChoiceAdapter) {
            MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) recyclerView.getAdapter();
            int[] answers = adapter.getSelectedAnswers();
            List<MultipleChoiceQuestion> questions = adapter.questions;
            int correct = 0;
            // Grading pairs answers[i] with questions.get(i).correctIndex position by position.
            // For example, {3, 2} against correct indexes {3, 0} scores 1 of 2. An answers array
            // longer than the question list would make get(i) throw.
            for (int i = 0; i < answers.length; i++) {
                if (answers[i] == questions.get(i).correctIndex) {
                    correct++;
                }
            }
            String message = "Правильных ответов: " + correct + " из " + questions.size();
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            // Only a full score saves progress; an empty test passes this check trivially, since 0
            // equals 0.
            if (correct == questions.size()) {
                saveTestCompletion("lesson17_test_passed");
            }
        } else {
            Toast.makeText(this, "Проверка доступна только для вопросов с выбором ответа", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveTestCompletion(String key) {
        try {
            String email = getCurrentUserEmail();
            // Without the stored email there is no per-user file to update, so the pass is only
            // logged.
            if (email == null) {
                Log.e("TestLesson17Activity", "Пользователь не авторизован, не могу сохранить прогресс");
                return;
            }
            // A separate file per email keeps the flags of different users on one device from
            // mixing.
            String prefsFileName = "progress_prefs_" + email;
            // Reuses the keystore key under this alias if it already exists, so every encrypted
            // file here shares one master key.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    prefsFileName,
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            // apply() returns before the disk write finishes; the in-memory value is updated
            // immediately.
            prefs.edit().putBoolean(key, true).apply();
        } catch (GeneralSecurityException | IOException e) {
            // If the key or file cannot be opened, the exception is printed and the flag is simply
            // not saved.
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
            // null is returned when no email is stored, which the caller treats as a user who is
            // not logged in.
            return sharedPrefs.getString("current_user_email", null);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            // Failure to open or decrypt "user_prefs" also returns null, handled the same way as a
            // missing login.
            return null;
        }
    }
}
