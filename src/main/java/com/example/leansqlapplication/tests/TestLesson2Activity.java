/*
 * Builds a multiple-choice quiz for lesson 2 from a string resource, shows it in a RecyclerView
 * and grades it when the check button is pressed. onCreate wires the views, then
 * loadMultipleChoice turns the resource into questions and installs the adapter, and checkAnswers
 * later reads the user's choices back from that same adapter. Only an all-correct result is
 * persisted, as a true flag under "lesson2_test_passed" in an encrypted per-user preferences file
 * whose name comes from the email stored in the encrypted "user_prefs" file.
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

public class TestLesson2Activity extends BaseActivity {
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

        loadMultipleChoice();
    }

    private void loadMultipleChoice() {
        String[] questionsData = getResources().getStringArray(R.array.lesson2_tests_multiple_choice);
        List<MultipleChoiceQuestion> questions = new ArrayList<>();

        // Each question takes six consecutive entries, so the array length must be a multiple of
        // six. For example, 12 entries give questions at i = 0 and i = 6, while 13 entries would
        // read past the end at i = 12 and throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < questionsData.length; i += 6) {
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
        // instanceof is also false when no adapter is set, so this check guards the cast below
        // against null.
        if (recyclerView.getAdapter() instanceof MultipleChoiceAdapter) {
            MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) recyclerView.getAdapter();
            int[] selectedAnswers = adapter.getSelectedAnswers();
            List<MultipleChoiceQuestion> questions = adapter.questions;

            int correctAnswersCount = 0;
            // Iterates over the selections, not the questions, so questions.get(i) relies on the
            // adapter returning no more entries than there are questions.
            for (int i = 0; i < selectedAnswers.length; i++) {
                if (selectedAnswers[i] == questions.get(i).correctIndex) {
                    correctAnswersCount++;
                }
            }

            // With 4 questions and 3 matches, the toast reports 3 out of 4 correct and nothing is
            // saved.
            String resultMessage = "Правильных ответов: " + correctAnswersCount + " из " + questions.size();
            Toast.makeText(this, resultMessage, Toast.LENGTH_LONG).show();

            if (correctAnswersCount == questions.size()) {
                saveTestCompletion("lesson2_test_passed");
            }

        } else {
            Toast.makeText(this,"Проверка доступна только для вопросов с выбором ответа",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes key = true into the current user's progress file. With no stored email it logs and
     * returns, and crypto or I/O failures are only printed, so in both cases the pass goes
     * unrecorded without any message to the user.
     */
    private void saveTestCompletion(String key) {
        try {
            String userEmail = getCurrentUserEmail();
            if (userEmail == null) {
                Log.e("TestLesson2Activity", "Пользователь не авторизован, не могу сохранить прогресс");
                return;
            }

            String progressFileName = "progress_prefs_" + userEmail;
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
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
     * Returns the value stored under "current_user_email", or null both when it is absent and when
     * opening the encrypted file fails. saveTestCompletion treats either case as no logged-in
     * user.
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
