/*
 * Runs a three-question multiple-choice quiz for lesson 13. Each question is a Spinner, and the
 * answer is checked as soon as the user picks an item; there is no check button. setupSpinner
 * binds an options array to a spinner and attaches a listener that compares the chosen position
 * with the correct index, shows the verdict and hands the attempt to saveQueryAttempt. That method
 * stores the attempt in the local PracticeDB table query_attempts and posts it as JSON to a remote
 * endpoint, tagged with the email getCurrentUserEmail reads from encrypted preferences.
 */
package com.example.leansqlapplication.practice;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.example.leansqlapplication.R;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class PracticeLesson13Activity extends AppCompatActivity {

    private Spinner answer1, answer2, answer3;
    private TextView result1, result2, result3;

    private final String[] options1 = {"агрегировать", "разделить", "удалить", "переименовать"};
    private final String[] options2 = {"product_id", "total_amount", "customer_name", "order_date"};
    private final String[] options3 = {"дублировать", "вынести", "переименовать", "зашифровать"};

    /**
     * These are zero-based indexes into the matching options arrays: 1 is "разделить" in options1,
     * 2 is "customer_name" in options2, and 1 is "вынести" in options3.
     */
    private final int correct1 = 1;
    private final int correct2 = 2;
    private final int correct3 = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_practice_lesson13);

        answer1 = findViewById(R.id.answer1);
        answer2 = findViewById(R.id.answer2);
        answer3 = findViewById(R.id.answer3);

        result1 = findViewById(R.id.result1);
        result2 = findViewById(R.id.result2);
        result3 = findViewById(R.id.result3);

        setupSpinner(answer1, options1, result1, correct1, 1);
        setupSpinner(answer2, options2, result2, correct2, 2);
        setupSpinner(answer3, options3, result3, correct3, 3);
    }

    /**
     * questionNumber is the value stored with each attempt. correctIndex must be a valid position
     * in options, otherwise no choice can ever be judged correct.
     */
    private void setupSpinner(Spinner spinner, String[] options, TextView resultView, int correctIndex, int questionNumber) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, options);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Each spinner gets its own listener instance and therefore its own flag. The flag
            // swallows the selection event the Spinner delivers for its initial item once the
            // adapter is set.
            boolean firstLoad = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // пропустить вызов при первоначальной установке адаптера
                if (firstLoad) {
                    firstLoad = false;
                    return;
                }
                // The stored answer is the chosen index as text. For example, picking
                // "customer_name" on question 2 saves "2" with isCorrect true, because position 2
                // equals correct2.
                String userAnswer = String.valueOf(position);
                boolean isCorrect = position == correctIndex;
                saveQueryAttempt(13, questionNumber, userAnswer, isCorrect);

                if (isCorrect) {
                    resultView.setText("Правильно! ✔");
                } else {
                    resultView.setText("Неверно");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Writes one local row with is_correct as 1 or 0, then sends a JSON copy with is_correct as a
     * boolean. Both use the same email lookup.
     */
    private void saveQueryAttempt(int lessonNumber, int questionNumber, String query, boolean isCorrect) {
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        ContentValues values = new ContentValues();
        values.put("email", getCurrentUserEmail());
        values.put("lesson_number", lessonNumber);
        values.put("question_number", questionNumber);
        values.put("user_query", query);
        values.put("is_correct", isCorrect ? 1 : 0);

        // insert returns -1 instead of throwing when the row cannot be written. The result is
        // ignored, so the upload is still attempted.
        db.insert("query_attempts", null, values);
        db.close();

        try {
            OkHttpClient client = new OkHttpClient();
            JSONObject payload = new JSONObject();
            payload.put("email", getCurrentUserEmail());
            payload.put("lesson_number", lessonNumber);
            payload.put("question_number", questionNumber);
            payload.put("user_query", query);
            payload.put("is_correct", isCorrect);

            RequestBody body = RequestBody.create(payload.toString(), MediaType.get("application/json; charset=utf-8"));
            Request request = new Request.Builder()
                    .url("https://practice-server.example/save_attempt")
                    .post(body)
                    .build();

            // A separate thread is needed because Android forbids network calls on the main
            // thread. The response is closed only to free the connection, and failures are just
            // printed.
            new Thread(() -> {
                try {
                    client.newCall(request).execute().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getCurrentUserEmail() {
        try {
            // The master key and encrypted preferences are reopened on every call, which means
            // twice for each saved attempt.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    PracticeLesson13Activity.this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            // Both an absent key and any exception give the same fixed fallback address, so
            // recording never stops for lack of an email.
            return prefs.getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            e.printStackTrace();
            return "unknown@example.com";
        }
    }
}
