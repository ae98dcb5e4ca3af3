/*
 * Runs the lesson 3 multiple-choice test: questions are parsed from a string-array resource into
 * MultipleChoiceQuestion objects and shown through a MultipleChoiceAdapter in a RecyclerView.
 * Pressing the check button compares each selected index with the question's correct index and
 * shows the score in a toast. A perfect score stores "lesson3_test_passed" = true in an encrypted
 * preferences file named after the current user's email, which is itself read from the encrypted
 * "user_prefs" file.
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

public class TestLesson3Activity extends BaseActivity {
    private RecyclerView recyclerView;
    private MultipleChoiceAdapter multipleChoiceAdapter;
    private Button btnCheckAnswers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_lesson_without_open_questions);

        recyclerView = findViewById(R.id.testRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        btnCheckAnswers = findViewById(R.id.btnCheckAnswers);
        btnCheckAnswers.setOnClickListener(v -> checkAnswers());

        // Called last because it sets the adapter on recyclerView, which must already be found and
        // given its layout manager.
        loadMultipleChoice();
    }

    private void loadMultipleChoice() {
        String[] questionsData = getResources().getStringArray(R.array.lesson3_tests_multiple_choice);
        List<MultipleChoiceQuestion> questions = new ArrayList<>();

        for (int i = 0; i < questionsData.length; i += 6) {
            // The sixth entry of each group is parsed as the correct option's index. For example,
            // a group whose last entry is "2" makes the third option correct, since the indices
            // start at 0 in the four-element list. A non-numeric entry throws
            // NumberFormatException out of onCreate.
            MultipleChoiceQuestion question = new MultipleChoiceQuestion(
                    questionsData[i],
                    Arrays.asList(
                            questionsData[i + 1],
                            questionsData[i + 2],
                            questionsData[i + 3],
                            questionsData[i + 4]
                    ),
                    Integer.parseInt(questionsData[i + 5]));
            questions.add(question);
        }

        multipleChoiceAdapter = new MultipleChoiceAdapter(questions);
        recyclerView.setAdapter(multipleChoiceAdapter);
    }

    private void checkAnswers() {
        if (recyclerView.getAdapter() instanceof MultipleChoiceAdapter) {
            MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) recyclerView.getAdapter();
            int[] selectedAnswers = adapter.getSelectedAnswers();
            List<MultipleChoiceQuestion> questions = adapter.questions;

            int correctAnswersCount = 0;
            // The comparison is by index, so an adapter entry that matches no option index simply
            // counts as wrong.
            for (int i = 0; i < selectedAnswers.length; i++) {
                if (selectedAnswers[i] == questions.get(i).correctIndex) {
                    correctAnswersCount++;
                }
            }

            String resultMessage = "Правильных ответов: " + correctAnswersCount + " из " + questions.size();
            Toast.makeText(this, resultMessage, Toast.LENGTH_LONG).show();

            // Only a full score writes the flag. A lower score on a later attempt leaves any
            // previously saved true value untouched, because nothing here clears it.
            if (correctAnswersCount == questions.size()) {
                saveTestCompletion("lesson3_test_passed");
            }

        } else {
            Toast.makeText(this, "Проверка доступна только для вопросов с выбором ответа", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves the user first, so the progress file is opened only when an email exists; a missing
     * email ends the method after a log line.
     */
    private void saveTestCompletion(String key) {
        try {
            String userEmail = getCurrentUserEmail();
            if (userEmail == null) {
                Log.e("TestLesson3Activity", "Пользователь не авторизован, не могу сохранить прогресс");
                return;
            }

            // Keeps each account's progress in its own file on the device.
            String progressFileName = "progress_prefs_" + userEmail;
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            // AES256_SIV is deterministic, so a given preference key always encrypts to the same
            // stored name and can be found again; values are encrypted with AES256_GCM.
            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    progressFileName,
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            sharedPreferences.edit()
                    .putBoolean(key, true)
                    .apply();
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null here stands for both "no user saved" and "encrypted storage could not be opened".
     */
    private String getCurrentUserEmail() {
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            return prefs.getString("current_user_email", null);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
