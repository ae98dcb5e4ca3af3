/*
 * Hosts the lesson 13 multiple-choice test: questions come from a string-array resource, answers
 * are chosen in a RecyclerView, and a button grades them. When all answers match, a passed flag is
 * saved for the current user. onCreate sets up views and the listener, then loadMultipleChoice
 * builds the question list and adapter. checkAnswers relies on reading that adapter back from the
 * RecyclerView. saveTestCompletion first resolves the user's email through getCurrentUserEmail,
 * then writes to an encrypted progress file named after it.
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

public class TestLesson13Activity extends BaseActivity {

    private RecyclerView recyclerView;
    private MultipleChoiceAdapter multipleChoiceAdapter;
    private Button btnCheckAnswers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating the layout first is required for the view lookups below to succeed.
        setContentView(R.layout.activity_test_lesson_without_open_questions);

        recyclerView = findViewById(R.id.testRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        btnCheckAnswers = findViewById(R.id.btnCheckAnswers);
        btnCheckAnswers.setOnClickListener(v -> checkAnswers());

        loadMultipleChoice();
    }

    /**
     * Every six array strings become one question: text, four options, and a decimal correct
     * index. An array of 30 strings gives five questions at i = 0, 6, 12, 18 and 24. A length not
     * divisible by six reads past the end. A bad index string throws NumberFormatException.
     */
    private void loadMultipleChoice() {
        String[] rawMC = getResources().getStringArray(R.array.lesson13_tests_multiple_choice);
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
        // If no adapter is set, getAdapter returns null, instanceof is false, and the else toast
        // appears.
        if (recyclerView.getAdapter() instanceof MultipleChoiceAdapter) {
            MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) recyclerView.getAdapter();
            int[] selectedAnswers = adapter.getSelectedAnswers();
            List<MultipleChoiceQuestion> questions = adapter.questions;

            // Scores one point per position where the chosen value equals correctIndex. The loop
            // walks the selections array and indexes questions with the same i, so the array must
            // not exceed the question count.
            int correctCount = 0;
            for (int i = 0; i < selectedAnswers.length; i++) {
                if (selectedAnswers[i] == questions.get(i).correctIndex) {
                    correctCount++;
                }
            }

            String message = "Правильных ответов: " + correctCount + " из " + questions.size();
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            // Only a complete score writes the flag: 6 of 6 saves, 5 of 6 does not. An empty list
            // counts 0 of 0 and saves too.
            if (correctCount == questions.size()) {
                saveTestCompletion("lesson13_test_passed");
            }
        } else {
            Toast.makeText(this, "Проверка доступна только для вопросов с выбором ответа", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Nothing is written when the email lookup returns null. Exceptions from key or file creation
     * are printed and swallowed without informing the user.
     */
    private void saveTestCompletion(String key) {
        try {
            String userEmail = getCurrentUserEmail();
            if (userEmail == null) {
                Log.e("TestLesson13Activity", "Пользователь не авторизован, не могу сохранить прогресс");
                return;
            }

            // Progress files are separated per account by appending the email to the file name.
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
     * Fetches the stored current_user_email, falling back to null when the key is absent or the
     * encrypted preferences cannot be opened.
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
