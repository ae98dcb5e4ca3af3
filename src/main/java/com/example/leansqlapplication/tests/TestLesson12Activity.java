/*
 * Runs the lesson 12 multiple-choice test: loads the questions, lets the user pick answers in a
 * list, counts correct picks on demand, and stores a passed flag for the logged-in user after a
 * perfect score. Control goes from onCreate through loadMultipleChoice, which fills the adapter. A
 * button tap then calls checkAnswers, which reads selections and questions from that same adapter.
 * saveTestCompletion depends on getCurrentUserEmail to choose the per-user encrypted progress
 * file, and does nothing when no email is found.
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

public class TestLesson12Activity extends BaseActivity {

    private RecyclerView recyclerView;
    private MultipleChoiceAdapter multipleChoiceAdapter;
    private Button btnCheckAnswers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must exist before findViewById, otherwise recyclerView and
        // btnCheckAnswers come back null.
        setContentView(R.layout.activity_test_lesson_without_open_questions);

        recyclerView = findViewById(R.id.testRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        btnCheckAnswers = findViewById(R.id.btnCheckAnswers);
        btnCheckAnswers.setOnClickListener(v -> checkAnswers());

        loadMultipleChoice();
    }


    /**
     * Splits the resource array into fixed groups of six: text, four choices, correct index. For
     * example, 6 entries give one question and 24 give four. Any remainder past the last full
     * group causes an index overrun. A sixth string that is not an integer makes parseInt throw.
     */
    private void loadMultipleChoice() {
        String[] rawMC = getResources().getStringArray(R.array.lesson12_tests_multiple_choice);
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
        // When no adapter is attached the instanceof check is false, so the else branch shows a
        // notice instead of crashing.
        if (recyclerView.getAdapter() instanceof MultipleChoiceAdapter) {
            MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) recyclerView.getAdapter();
            int[] selectedAnswers = adapter.getSelectedAnswers();
            List<MultipleChoiceQuestion> questions = adapter.questions;

            // Each selection is compared with the question at the same position. The selections
            // array sets the loop bound, so it must be no longer than the questions list, and its
            // values must match correctIndex's numbering.
            int correctCount = 0;
            for (int i = 0; i < selectedAnswers.length; i++) {
                if (selectedAnswers[i] == questions.get(i).correctIndex) {
                    correctCount++;
                }
            }

            String message = "Правильных ответов: " + correctCount + " из " + questions.size();
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            // The flag is stored only for a full score: 10 of 10 saves, 9 of 10 does not. An empty
            // question list yields 0 of 0 and saves as well.
            if (correctCount == questions.size()) {
                saveTestCompletion("lesson12_test_passed");
            }
        } else {
            Toast.makeText(this, "Проверка доступна только для вопросов с выбором ответа", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Skips the write and logs when no user email is found. Security or I/O exceptions are printed
     * and otherwise ignored.
     */
    private void saveTestCompletion(String key) {
        try {
            String userEmail = getCurrentUserEmail();
            if (userEmail == null) {
                Log.e("TestLesson12Activity", "Пользователь не авторизован, не могу сохранить прогресс");
                return;
            }

            // One encrypted progress file per email, keyed by lesson flags such as
            // lesson12_test_passed.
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
     * Looks up current_user_email in the encrypted user_prefs file. Yields null when the value is
     * missing or opening the file fails.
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
