/*
 * Runs a three-question fill-in quiz for lesson 12. Each button reads one text field, normalizes
 * it, compares it with a fixed answer and shows the verdict under that field. Every non-empty
 * attempt goes to saveQueryAttempt, which writes a row to the local PracticeDB table
 * query_attempts and then posts the same fields as JSON to a remote endpoint on a background
 * thread. Both records are tagged with the email that getCurrentUserEmail reads from encrypted
 * preferences.
 */
package com.example.leansqlapplication.practice;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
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

public class PracticeLesson12Activity extends AppCompatActivity {

    private EditText input1Part1, input2Part1, input3Part1;
    private EditText answer1, answer2, answer3;
    private TextView result1, result2, result3;
    private Button checkButton1, checkButton2, checkButton3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_practice_lesson12);

        result1 = findViewById(R.id.result1);
        result2 = findViewById(R.id.result2);
        result3 = findViewById(R.id.result3);

        checkButton1 = findViewById(R.id.checkButton1);
        checkButton2 = findViewById(R.id.checkButton2);
        checkButton3 = findViewById(R.id.checkButton3);

        // Listeners are attached before the input fields are looked up. This works because a click
        // can only be delivered after onCreate has returned on the main thread.
        checkButton1.setOnClickListener(v -> checkAnswer1());
        checkButton2.setOnClickListener(v -> checkAnswer2());
        checkButton3.setOnClickListener(v -> checkAnswer3());

        input1Part1 = findViewById(R.id.input1_part1);
        input2Part1 = findViewById(R.id.input2_part1);
        input3Part1 = findViewById(R.id.input3_part1);
    }

    private void checkAnswer1() {
        // Trimming and lowercasing make the match ignore case and surrounding spaces, so " VIEW "
        // becomes "view" and is accepted.
        String part1 = input1Part1.getText().toString().trim().toLowerCase();

        // Empty input only shows a prompt and returns before saving, so a blank press leaves no
        // attempt record.
        if (part1.isEmpty()) {
            result1.setText("Заполните все поля.");
            return;
        }

        boolean isCorrect = part1.equals("view");
        saveQueryAttempt(12, 1, part1, isCorrect);

        if (isCorrect) {
            result1.setText("Правильно! ✔");
        } else {
            result1.setText("Неверно");
        }
    }

    private void checkAnswer2() {
        String part1 = input2Part1.getText().toString().trim().toLowerCase();

        if (part1.isEmpty()) {
            result2.setText("Заполните все поля.");
            return;
        }

        boolean isCorrect = part1.equals("avg");
        saveQueryAttempt(12, 2, part1, isCorrect);

        if (isCorrect) {
            result2.setText("Правильно! ✔");
        } else {
            result2.setText("Неверно");
        }
    }

    private void checkAnswer3() {
        // Unlike the other two checks, inner spaces are removed as well, so "80 000" becomes
        // "80000" and matches.
        String part1 = input3Part1.getText().toString().trim().toLowerCase().replace(" ", "");

        if (part1.isEmpty()) {
            result3.setText("Заполните все поля.");
            return;
        }

        boolean isCorrect = part1.equals("80000");
        saveQueryAttempt(12, 3, part1, isCorrect);

        if (isCorrect) {
            result3.setText("Правильно! ✔");
        } else {
            result3.setText("Неверно");
        }
    }

    /**
     * Records one attempt in two places: a local row with is_correct stored as 1 or 0, and a JSON
     * copy with is_correct as a boolean. query is the normalized answer text, not the raw input.
     */
    private void saveQueryAttempt(int lessonNumber, int questionNumber, String query, boolean isCorrect) {
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        ContentValues values = new ContentValues();
        values.put("email", getCurrentUserEmail());
        values.put("lesson_number", lessonNumber);
        values.put("question_number", questionNumber);
        values.put("user_query", query);
        values.put("is_correct", isCorrect ? 1 : 0);

        // SQLiteDatabase.insert signals a failed insert by returning -1 rather than throwing. That
        // result is not checked, so the network send runs either way.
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

            // The blocking execute call runs on a new thread because Android rejects network I/O
            // on the main thread. Closing the response releases its connection, and any failure is
            // only printed.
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
            // Each call gets or creates the Keystore master key and reopens the encrypted
            // user_prefs file, so this happens twice per saved attempt.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    PracticeLesson12Activity.this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            // A missing key and an exception while opening the preferences both yield the same
            // fixed fallback address, so attempts are still recorded.
            return prefs.getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            e.printStackTrace();
            return "unknown@example.com";
        }
    }
}
