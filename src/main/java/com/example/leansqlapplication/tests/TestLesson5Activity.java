/*
 * Shows the lesson 5 quiz and grades it. The question list is parsed from a string-array resource,
 * six entries per question, and handed to a MultipleChoiceAdapter that the RecyclerView displays
 * and that records the user's choices. On each press of the check button the choices are scored
 * and a toast shows the result. When all answers are correct, "lesson5_test_passed" is set to true
 * in an encrypted per-user progress file located via the email in the encrypted "user_prefs" file.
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

public class TestLesson5Activity extends BaseActivity {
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

        // Must follow the findViewById call above, since it installs the adapter on recyclerView.
        loadMultipleChoice();
    }

    private void loadMultipleChoice() {
        String[] questionsData = getResources().getStringArray(R.array.lesson5_tests_multiple_choice);
        List<MultipleChoiceQuestion> questions = new ArrayList<>();

        // Парсим строки по 6 элементов (вопрос + 4 варианта + правильный ответ)
        for (int i = 0; i < questionsData.length; i += 6) {
            // For example, with 24 entries the loop creates four questions at i = 0, 6, 12 and 18.
            // Any remainder after the last full group of six causes an
            // ArrayIndexOutOfBoundsException, and a non-integer sixth entry causes a
            // NumberFormatException from parseInt.
            MultipleChoiceQuestion question = new MultipleChoiceQuestion(
                    questionsData[i],               // вопрос
                    Arrays.asList(
                            questionsData[i + 1],   // вариант A
                            questionsData[i + 2],   // вариант B
                            questionsData[i + 3],   // вариант C
                            questionsData[i + 4]    // вариант D
                    ),
                    Integer.parseInt(questionsData[i + 5]));
            questions.add(question);
        }

        // Настройка адаптера для RecyclerView
        multipleChoiceAdapter = new MultipleChoiceAdapter(questions);
        recyclerView.setAdapter(multipleChoiceAdapter);
    }

    private void checkAnswers() {
        // instanceof also rejects a null adapter, so the cast only runs on a real
        // MultipleChoiceAdapter.
        if (recyclerView.getAdapter() instanceof MultipleChoiceAdapter) {
            MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) recyclerView.getAdapter();
            int[] selectedAnswers = adapter.getSelectedAnswers();
            List<MultipleChoiceQuestion> questions = adapter.questions;

            int correctAnswersCount = 0;
            // The loop length comes from the selections, so questions.get(i) requires the adapter
            // to report no more selections than questions.
            for (int i = 0; i < selectedAnswers.length; i++) {
                if (selectedAnswers[i] == questions.get(i).correctIndex) {
                    correctAnswersCount++;
                }
            }

            // Отображение результата
            String resultMessage = "Правильных ответов: " + correctAnswersCount + " из " + questions.size();
            Toast.makeText(this, resultMessage, Toast.LENGTH_LONG).show();

            // A partial score, say 4 out of 5, only shows the toast; only a full score reaches
            // saveTestCompletion.
            if (correctAnswersCount == questions.size()) {
                saveTestCompletion("lesson5_test_passed");
            }

        } else {
            Toast.makeText(this,"Проверка доступна только для вопросов с выбором ответа",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Progress is written only for a known user, and any crypto or file error is printed and
     * dropped, leaving the flag unset.
     */
    private void saveTestCompletion(String key) {
        try {
            String userEmail = getCurrentUserEmail();
            if (userEmail == null) {
                Log.e("TestLesson5Activity", "Пользователь не авторизован, не могу сохранить прогресс");
                return;
            }

            // The email becomes part of the file name, giving each user a separate progress store.
            String progressFileName = "progress_prefs_" + userEmail;
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            // Keys use deterministic AES256_SIV so they can be looked up by name; values use
            // AES256_GCM.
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
     * Returns the logged-in email, or null when none is stored or the encrypted "user_prefs" file
     * cannot be opened.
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
