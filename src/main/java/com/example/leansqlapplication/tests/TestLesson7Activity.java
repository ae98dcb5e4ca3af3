/*
 * Shows the lesson 7 multiple-choice test as a vertical list, grades it when the button is
 * pressed, and records a pass for the signed-in user. onCreate builds the list and loads the
 * questions from a string-array resource into a MultipleChoiceAdapter. The click handler reads the
 * adapter's selections back and compares each one with its question's correct index. Only a full
 * score reaches the save step. That step reads the current email from the shared encrypted
 * "user_prefs" file, then writes "lesson7_test_passed" into an encrypted progress file named after
 * that email.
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

public class TestLesson7Activity extends BaseActivity {

    private RecyclerView recyclerView;
    private MultipleChoiceAdapter multipleChoiceAdapter;
    private Button btnCheckAnswers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_lesson_without_open_questions);

        // Инициализация
        recyclerView = findViewById(R.id.testRecyclerView);
        // Without a layout manager the RecyclerView lays out no items, so the questions would not
        // appear.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        btnCheckAnswers = findViewById(R.id.btnCheckAnswers);
        btnCheckAnswers.setOnClickListener(v -> checkAnswers());

        loadMultipleChoice();
    }

    private void loadMultipleChoice() {
        /*
         * Array format:
         * question, optionA, optionB, optionC, optionD, correctIndex
         * Example: "Q?", "A", "B", "C", "D", "0"
         */
        String[] raw = getResources().getStringArray(R.array.lesson7_tests_multiple_choice);
        List<MultipleChoiceQuestion> mcQuestions = new ArrayList<>();

        // Reads the flat array six entries at a time, so its length must be a multiple of six. For
        // example, 18 entries yield three questions, starting at indexes 0, 6 and 12, and a
        // shorter final group would index past the end and throw.
        for (int i = 0; i < raw.length; i += 6) {
            String q = raw[i];
            List<String> opts = Arrays.asList(raw[i + 1], raw[i + 2], raw[i + 3], raw[i + 4]);
            // The sixth entry must be a plain integer string, or parseInt throws
            // NumberFormatException. It is compared as is with the adapter's selected value for
            // that question.
            int correct = Integer.parseInt(raw[i + 5]);
            mcQuestions.add(new MultipleChoiceQuestion(q, opts, correct));
        }

        multipleChoiceAdapter = new MultipleChoiceAdapter(mcQuestions);
        recyclerView.setAdapter(multipleChoiceAdapter);
    }

    /**
     * The instanceof check also fails when no adapter is set, and then only a short notice is
     * shown.
     */
    private void checkAnswers() {
        // Check Multiple Choice Answers
        if (recyclerView.getAdapter() instanceof MultipleChoiceAdapter) {
            MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) recyclerView.getAdapter();
            int[] selected = adapter.getSelectedAnswers();
            List<MultipleChoiceQuestion> questions = adapter.questions;

            int correctCount = 0;
            // Pairs selections and questions by position, so the selection array must not be
            // longer than the question list.
            for (int i = 0; i < selected.length; i++) {
                if (selected[i] == questions.get(i).correctIndex) {
                    correctCount++;
                }
            }

            String resultMsg = "Правильных ответов: " + correctCount + " из " + questions.size();
            Toast.makeText(this, resultMsg, Toast.LENGTH_LONG).show();

            // A pass needs every answer right: with 6 questions and 5 correct, the toast reads 5
            // of 6 and nothing is saved.
            if (correctCount == questions.size()) {
                saveTestCompletion("lesson7_test_passed");
            }
        } else {
            Toast.makeText(this, "Проверка доступна только для вопросов с выбором ответа", Toast.LENGTH_SHORT).show();
        }
    }

    // 🔹 Метод сохранения результата
    private void saveTestCompletion(String key) {
        // Only ever writes true, so this method never clears a stored pass. A missing user or a
        // crypto or file error logs and skips the save.
        try {
            String email = getCurrentUserEmail();
            if (email == null) {
                Log.e("TestLesson7Activity", "Пользователь не авторизован, не могу сохранить прогресс");
                return;
            }
            // Appending the email to a fixed prefix keeps each user's flags in a separate file.
            String userPrefsName = "progress_prefs_" + email;
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    userPrefsName,
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            // apply updates memory at once and writes to disk in the background, so no write
            // result comes back here.
            prefs.edit().putBoolean(key, true).apply();
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
    }

    // 🔹 Метод получения email текущего пользователя
    private String getCurrentUserEmail() {
        // Returns null when the email key is absent or the encrypted store cannot be opened, and
        // the caller treats both cases as not signed in.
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
