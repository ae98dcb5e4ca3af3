/*
 * Presents three fill-in answers, each checked by comparing a single trimmed, lowercased word with
 * a fixed expected word; no SQL is run. A non-empty answer is recorded through saveQueryAttempt,
 * which inserts a row into query_attempts in PracticeDB and posts the same data as JSON on a
 * background thread. Only then is the verdict shown. An empty field only shows a prompt and
 * records nothing.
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

public class PracticeLesson11Activity extends AppCompatActivity {

    private EditText answer1, answer2, answer3;
    private TextView result1, result2, result3;
    private Button checkButton1, checkButton2, checkButton3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_lesson11);

        result1 = findViewById(R.id.result1);
        result2 = findViewById(R.id.result2);
        result3 = findViewById(R.id.result3);

        checkButton1 = findViewById(R.id.checkButton1);
        checkButton2 = findViewById(R.id.checkButton2);
        checkButton3 = findViewById(R.id.checkButton3);


        checkButton1.setOnClickListener(v -> checkAnswer1());
        checkButton2.setOnClickListener(v -> checkAnswer2());
        checkButton3.setOnClickListener(v -> checkAnswer3());



        // These three fields supply the answers. The checkAnswer methods read them only after
        // onCreate has bound them, since clicks cannot arrive before onCreate returns.
        input1Part1 = findViewById(R.id.input1_part1);
        input2Part1 = findViewById(R.id.input2_part1);
        input3Part1 = findViewById(R.id.input3_part1);
    }

    private EditText input1Part1, input2Part1, input3Part1;

    /**
     * Question 1 accepts only employees. Trimming and lowercasing let '  Employees ' pass, while
     * any other text, e.g. employee, is wrong.
     */
    private void checkAnswer1() {
        String part1 = input1Part1.getText().toString().trim().toLowerCase();

        // An empty answer stops here, so no attempt is saved for it.
        if (part1.isEmpty()) {
            result1.setText("Заполните все поля.");
            return;
        }

        boolean correct = part1.equals("employees");

        // Saved before the verdict is shown; the stored query is the normalized word, not the raw
        // input.
        saveQueryAttempt(11, 1, part1, correct);

        if (correct) {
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

        // Question 2 accepts only salary, after the same trimming and lowercasing.
        boolean correct = part1.equals("salary");

        saveQueryAttempt(11, 2, part1, correct);

        if (correct) {
            result2.setText("Правильно! ✔");
        } else {
            result2.setText("Неверно");
        }
    }

    private void checkAnswer3() {
        String part1 = input3Part1.getText().toString().trim().toLowerCase();

        if (part1.isEmpty()) {
            result3.setText("Заполните все поля.");
            return;
        }

        // Question 3 accepts only high_earners; the underscore must be typed, so 'high earners' is
        // wrong.
        boolean correct = part1.equals("high_earners");

        saveQueryAttempt(11, 3, part1, correct);

        if (correct) {
            result3.setText("Правильно! ✔");
        } else {
            result3.setText("Неверно");
        }
    }


    /**
     * Writes the attempt to the local query_attempts table, then posts it as JSON on a new thread.
     * Network errors are only printed, and the local row stays.
     */
    private void saveQueryAttempt(int lessonNumber, int questionNumber, String query, boolean isCorrect) {
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        // Сохранение в локальную базу данных
        ContentValues values = new ContentValues();
        values.put("email", getCurrentUserEmail());
        values.put("lesson_number", lessonNumber);
        values.put("question_number", questionNumber);
        values.put("user_query", query);
        // is_correct is kept as 1 or 0 locally and as a boolean in the JSON body.
        values.put("is_correct", isCorrect ? 1 : 0);
        db.insert("query_attempts", null, values);
        db.close();

        try {
            OkHttpClient client = new OkHttpClient();
            JSONObject json = new JSONObject();
            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", lessonNumber);
            json.put("question_number", questionNumber);
            json.put("user_query", query);
            json.put("is_correct", isCorrect);

            RequestBody body = RequestBody.create(json.toString(), MediaType.get("application/json; charset=utf-8"));
            Request request = new Request.Builder()
                    .url("https://practice-server.example/save_attempt")
                    .post(body)
                    .build();

            // Отправка запроса в отдельном потоке
            new Thread(() -> {
                try {
                    // execute blocks, so it runs off the main thread; closing the response
                    // releases the connection.
                    client.newCall(request).execute().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the email stored under current_user_email in encrypted user_prefs, or the
     * placeholder when it is missing or the preferences cannot be opened. It is called twice per
     * save.
     */
    private String getCurrentUserEmail() {
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences encryptedPrefs = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            // email текущего пользователя хранится под ключом "current_user_email"
            return encryptedPrefs.getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            e.printStackTrace();
            return "unknown@example.com";
        }
    }
}
