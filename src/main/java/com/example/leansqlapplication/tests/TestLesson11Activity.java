/*
 * Presents the lesson 11 multiple-choice questions in a RecyclerView, scores the user's choices on
 * a button tap, and marks the test as passed for the current user when every answer is right.
 * onCreate inflates the layout, attaches the button listener and calls loadMultipleChoice. That
 * method parses six-string groups from a resource array into questions and installs the adapter.
 * checkAnswers later pulls the selections and questions back out of that adapter. A perfect result
 * calls saveTestCompletion, which needs the email stored in encrypted user_prefs to pick the
 * per-user encrypted progress file it writes to.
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

public class TestLesson11Activity extends BaseActivity {

    private RecyclerView recyclerView;
    private MultipleChoiceAdapter multipleChoiceAdapter;
    private Button btnCheckAnswers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView has to run first so the findViewById lookups that follow can find their
        // views.
        setContentView(R.layout.activity_test_lesson_without_open_questions);

        recyclerView = findViewById(R.id.testRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        btnCheckAnswers = findViewById(R.id.btnCheckAnswers);
        btnCheckAnswers.setOnClickListener(v -> checkAnswers());

        loadMultipleChoice();
    }

    /**
     * A resource group is: question text, four option strings, and the correct index written as an
     * integer. For 18 entries the loop starts at i = 0, 6 and 12, giving three questions. A length
     * that is not a multiple of six overruns the array. A non-numeric index string throws
     * NumberFormatException.
     */
    private void loadMultipleChoice() {
        String[] rawMC = getResources().getStringArray(R.array.lesson11_tests_multiple_choice);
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
        // Reads the adapter back from the RecyclerView; a null adapter fails instanceof and falls
        // through to the else toast.
        if (recyclerView.getAdapter() instanceof MultipleChoiceAdapter) {
            MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) recyclerView.getAdapter();
            int[] selectedAnswers = adapter.getSelectedAnswers();
            List<MultipleChoiceQuestion> questions = adapter.questions;

            // A question counts only when the selected value equals its correctIndex exactly.
            // Because questions.get(i) is indexed by the selections array, that array must not
            // outrun the question list.
            int correctCount = 0;
            for (int i = 0; i < selectedAnswers.length; i++) {
                if (selectedAnswers[i] == questions.get(i).correctIndex) {
                    correctCount++;
                }
            }

            String message = "Правильных ответов: " + correctCount + " из " + questions.size();
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            // Saving requires every answer to be right, for example 8 of 8. With 7 of 8 the toast
            // is shown and nothing is stored. Zero questions gives 0 equal to 0, which also saves.
            if (correctCount == questions.size()) {
                saveTestCompletion("lesson11_test_passed");
            }
        } else {
            Toast.makeText(this, "Проверка доступна только для вопросов с выбором ответа", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A missing email or a failure inside the try is only logged or printed. Nothing is saved and
     * the user is not told.
     */
    private void saveTestCompletion(String key) {
        try {
            String userEmail = getCurrentUserEmail();
            if (userEmail == null) {
                Log.e("TestLesson11Activity", "Пользователь не авторизован, не могу сохранить прогресс");
                return;
            }

            // The file name embeds the email, so each account has its own set of progress flags.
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
     * Returns the email saved under current_user_email, or null if it was never stored or if
     * building the master key or the encrypted file throws.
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
