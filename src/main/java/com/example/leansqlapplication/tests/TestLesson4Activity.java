/*
 * Presents the lesson 4 test as a scrollable list of four-option questions and scores the user's
 * picks on demand. Questions come from a string-array resource read in six-entry groups. The
 * adapter created there is fetched back from the RecyclerView at check time to get the selections.
 * When every answer matches, the method records "lesson4_test_passed" as true in encrypted
 * preferences kept per user, keyed by the email found in the encrypted "user_prefs" store.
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

public class TestLesson4Activity extends BaseActivity {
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
        String[] questionsData = getResources().getStringArray(R.array.lesson4_tests_multiple_choice);
        List<MultipleChoiceQuestion> questions = new ArrayList<>();

        // Парсим строки по 6 элементов (вопрос + 4 варианта + правильный ответ)
        for (int i = 0; i < questionsData.length; i += 6) {
            // Trace for 18 entries: the loop builds questions at i = 0, 6 and 12 and stops at i =
            // 18. A length that is not a multiple of six makes one of the i + k reads throw
            // ArrayIndexOutOfBoundsException, and a non-integer sixth entry makes parseInt throw
            // NumberFormatException.
            MultipleChoiceQuestion question = new MultipleChoiceQuestion(
                    questionsData[i],               // вопрос
                    Arrays.asList(
                            questionsData[i + 1],   // вариант A
                            questionsData[i + 2],   // вариант B
                            questionsData[i + 3],   // вариант C
                            questionsData[i + 4]),                        // вариант D
                    Integer.parseInt(questionsData[i + 5]));
            questions.add(question);
        }

        // Настройка адаптера для RecyclerView
        multipleChoiceAdapter = new MultipleChoiceAdapter(questions);
        recyclerView.setAdapter(multipleChoiceAdapter);
    }

    private void checkAnswers() {
        // A null adapter also fails instanceof, which keeps the cast and the calls below from
        // running on null.
        if (recyclerView.getAdapter() instanceof MultipleChoiceAdapter) {
            MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) recyclerView.getAdapter();
            int[] selectedAnswers = adapter.getSelectedAnswers();  // использование геттера
            List<MultipleChoiceQuestion> questions = adapter.questions;

            int correctAnswersCount = 0;
            // Bounded by the selections array, so questions.get(i) needs at least as many
            // questions as selections.
            for (int i = 0; i < selectedAnswers.length; i++) {
                if (selectedAnswers[i] == questions.get(i).correctIndex) {
                    correctAnswersCount++;
                }
            }

            // Отображение результата
            String resultMessage = "Правильных ответов: " + correctAnswersCount + " из " + questions.size();
            // For 5 questions with 5 matches the toast shows 5 out of 5, and the flag below is
            // then saved.
            Toast.makeText(this, resultMessage, Toast.LENGTH_LONG).show();

            // Anything short of every question being correct shows the score only and stores
            // nothing.
            if (correctAnswersCount == questions.size()) {
                saveTestCompletion("lesson4_test_passed");
            }

        } else {
            Toast.makeText(this, "Проверка доступна только для вопросов с выбором ответа", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Failures are swallowed. A missing user is logged, and security or I/O exceptions are
     * printed, so the caller gets no signal that progress was not written.
     */
    private void saveTestCompletion(String key) {
        try {
            String userEmail = getCurrentUserEmail();
            if (userEmail == null) {
                Log.e("TestLesson4Activity", "Пользователь не авторизован, не могу сохранить прогресс");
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

            // apply() updates the in-memory values immediately and writes to disk in the
            // background without reporting errors.
            sharedPreferences.edit()
                    .putBoolean(key, true)
                    .apply();
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens "user_prefs" with the same master key alias and schemes and returns the stored email,
     * falling back to null when the entry is missing or the file cannot be opened.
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
