/*
 * Shows the lesson 10 multiple-choice test in a vertical list, grades it when the button is
 * tapped, and records a pass for the signed-in user. onCreate builds the views and wires the
 * button. loadMultipleChoice turns a flat string-array resource into question objects for the
 * adapter. checkAnswers later reads the adapter's selections back and compares them with each
 * question's correct index. Only a full score reaches saveTestCompletion, which reads the current
 * email from one encrypted preferences file and sets a flag in a second, per-user encrypted file.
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

public class TestLesson10Activity extends BaseActivity {

    private RecyclerView recyclerView;
    private MultipleChoiceAdapter multipleChoiceAdapter;
    private Button btnCheckAnswers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null and the
        // setter calls that follow throw.
        setContentView(R.layout.activity_test_lesson_without_open_questions);

        recyclerView = findViewById(R.id.testRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        btnCheckAnswers = findViewById(R.id.btnCheckAnswers);
        btnCheckAnswers.setOnClickListener(v -> checkAnswers());

        loadMultipleChoice();
    }


    /**
     * Each question takes six consecutive strings: the text, four options, then the correct index
     * as a decimal integer. With 12 entries the loop runs for i = 0 and i = 6 and builds two
     * questions. The length must be a multiple of six, because a trailing partial group reads past
     * the end. A non-numeric sixth string makes parseInt throw. An empty array gives an empty
     * list.
     */
    private void loadMultipleChoice() {
        String[] rawMC = getResources().getStringArray(R.array.lesson10_tests_multiple_choice);
        List<MultipleChoiceQuestion> mcList = new ArrayList<>();
        for (int i = 0; i < rawMC.length; i += 6) {
            mcList.add(new MultipleChoiceQuestion(
                    rawMC[i],
                    Arrays.asList(rawMC[i + 1], rawMC[i + 2], rawMC[i + 3], rawMC[i + 4]),
                    Integer.parseInt(rawMC[i + 5])
            ));
        }
        multipleChoiceAdapter = new MultipleChoiceAdapter(mcList);
        recyclerView.setAdapter(multipleChoiceAdapter);
    }

    private void checkAnswers() {
        // instanceof is false when no adapter is set, which leads to the else toast rather than a
        // NullPointerException.
        if (recyclerView.getAdapter() instanceof MultipleChoiceAdapter) {
            MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) recyclerView.getAdapter();
            int[] selectedAnswers = adapter.getSelectedAnswers();
            List<MultipleChoiceQuestion> questions = adapter.questions;

            // Counts positions where the selected value equals correctIndex, so the resource index
            // must use the same numbering as getSelectedAnswers. The loop is bounded by the
            // selections array but indexes into questions, so that array must not be longer than
            // the question list.
            int correctCount = 0;
            for (int i = 0; i < selectedAnswers.length; i++) {
                if (selectedAnswers[i] == questions.get(i).correctIndex) {
                    correctCount++;
                }
            }

            String message = "Правильных ответов: " + correctCount + " из " + questions.size();
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            // Only a perfect score saves: with 5 questions, 5 correct stores the flag while 4 only
            // shows the toast. An empty test scores 0 of 0 and also saves.
            if (correctCount == questions.size()) {
                saveTestCompletion("lesson10_test_passed");
            }
        } else {
            Toast.makeText(this, "Проверка доступна только для вопросов с выбором ответа", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With no signed-in email this logs and returns without writing. Crypto or I/O failures are
     * printed and swallowed, so the user sees no message in either case.
     */
    private void saveTestCompletion(String key) {
        try {
            String userEmail = getCurrentUserEmail();
            if (userEmail == null) {
                Log.e("TestLesson10Activity", "Пользователь не авторизован, не могу сохранить прогресс");
                return;
            }

            // Naming the file after the email keeps each user's flags apart; key is a per-lesson
            // flag such as lesson10_test_passed.
            String progressPrefsName = "progress_prefs_" + userEmail;

            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    progressPrefsName,
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            prefs.edit().putBoolean(key, true).apply();

        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads current_user_email from the encrypted user_prefs file. Returns null when that key is
     * absent or when creating the master key or the file throws.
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
