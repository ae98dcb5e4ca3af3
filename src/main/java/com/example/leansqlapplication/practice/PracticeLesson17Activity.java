/*
 * Grades two one-word answers that finish SQL transaction scripts and saves each attempt both
 * locally and to a remote endpoint. onCreate wires each button to checkAnswer, which logs the
 * attempt as lesson 17 via saveQueryAttempt. checkAnswer then compares the filled-in template with
 * the reference after both pass through normalize. saveQueryAttempt opens PracticeDB directly,
 * inserts into query_attempts and posts the same fields as JSON on a new thread. Both records use
 * the email returned by getCurrentUserEmail.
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

import com.example.leansqlapplication.db.PracticeDatabaseHelper;
import com.example.leansqlapplication.R;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class PracticeLesson17Activity extends AppCompatActivity {

    private EditText answer1, answer2;
    private TextView result1, result2;
    private Button checkButton1, checkButton2;

    private PracticeDatabaseHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView has to come before the view lookups below, which search the inflated
        // layout.
        setContentView(R.layout.activity_practice_lesson17);

        dbHelper = new PracticeDatabaseHelper(this);

        answer1 = findViewById(R.id.answer1);
        answer2 = findViewById(R.id.answer2);

        result1 = findViewById(R.id.result1);
        result2 = findViewById(R.id.result2);

        checkButton1 = findViewById(R.id.checkButton1);
        checkButton2 = findViewById(R.id.checkButton2);

        // Answers are uppercased before comparison, so "commit" and "Commit" both count as
        // "COMMIT".
        checkButton1.setOnClickListener(v -> checkAnswer(1, answer1, result1, "COMMIT", getTemplate1(), getCorrect1()));
        checkButton2.setOnClickListener(v -> checkAnswer(2, answer2, result2, "ROLLBACK", getTemplate2(), getCorrect2()));
    }

    /**
     * Runs an exact keyword check, then a normalized comparison of template and reference; either
     * failure leads to "Неверно".
     */
    private void checkAnswer(int questionNumber, EditText inputField, TextView resultView, String expectedWord, String template, String correctQuery) {
        // Only leading and trailing whitespace is removed, so " rollback " becomes "ROLLBACK".
        String userInput = inputField.getText().toString().trim().toUpperCase();

        boolean isWordMatch = userInput.equals(expectedWord);
        // The attempt is saved before the verdict is shown, using the uppercased word and the
        // keyword-match flag.
        saveQueryAttempt(17, questionNumber, userInput, isWordMatch);

        if (isWordMatch) {
            // Each template contains one "___", and it sits just before the closing semicolon.
            String userQuery = template.replace("___", userInput);
            if (normalize(userQuery).equals(normalize(correctQuery))) {
                resultView.setText("Правильно! ✔");
            } else {
                resultView.setText("Неверно");
            }
        } else {
            resultView.setText("Неверно");
        }
    }

    // Функция нормализации SQL-запроса
    private String normalize(String input) {
        // The $ anchor strips only the last semicolon, so "...WHERE id = 2; COMMIT;" normalizes to
        // "...where id = 2; commit" and the inner semicolons stay.
        return input
                .replaceAll("\\s+", " ")
                .replace("\"", "'")
                .toLowerCase()
                .replaceAll(";\\s*$", "")
                .replace("decimal(10,2)", "decimal")
                .replace("varchar(20)", "varchar")
                .trim();
    }



    /**
     * The whole script is on one line ending in "___;", so the answer supplies only the closing
     * statement, "COMMIT".
     */
    private String getTemplate1() {
        return "BEGIN TRANSACTION; UPDATE Accounts SET balance = balance - 100 WHERE id = 1; UPDATE Accounts SET balance = balance + 100 WHERE id = 2; ___;";
    }

    private String getCorrect1() {
        return "BEGIN TRANSACTION; UPDATE Accounts SET balance = balance - 100 WHERE id = 1; UPDATE Accounts SET balance = balance + 100 WHERE id = 2; COMMIT;";
    }

    /**
     * This script deletes a row and then expects "ROLLBACK" as its closing statement.
     */
    private String getTemplate2() {
        return "BEGIN TRANSACTION; DELETE FROM Orders WHERE order_id = 123; ___;";
    }

    private String getCorrect2() {
        return "BEGIN TRANSACTION; DELETE FROM Orders WHERE order_id = 123; ROLLBACK;";
    }



    /**
     * Inserts the attempt locally and then hands a JSON copy to a background thread.
     */
    private void saveQueryAttempt(int lessonNumber, int questionNumber, String query, boolean isCorrect) {
        // PracticeDB is opened and closed on each call; the query_attempts table must already
        // exist.
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        // вставка в локальную БД
        ContentValues values = new ContentValues();
        values.put("email", getCurrentUserEmail());
        values.put("lesson_number", lessonNumber);
        values.put("question_number", questionNumber);
        values.put("user_query", query);
        // is_correct is stored locally as 1 or 0 and uploaded as a JSON boolean.
        values.put("is_correct", isCorrect ? 1 : 0);
        db.insert("query_attempts", null, values);
        db.close();

        // отправка на сервер
        try {
            // Errors from building the JSON or the request are caught below and skip only the
            // upload.
            OkHttpClient client = new OkHttpClient();
            JSONObject json = new JSONObject();
            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", lessonNumber);
            json.put("question_number", questionNumber);
            json.put("user_query", query);
            json.put("is_correct", isCorrect);

            RequestBody body = RequestBody.create(
                    json.toString(),
                    MediaType.get("application/json; charset=utf-8")
            );

            Request request = new Request.Builder()
                    .url("https://practice-host.example/save_attempt")
                    .post(body)
                    .build();

            // The request runs off the main thread, where Android disallows network calls; the
            // response is closed unread and errors are printed.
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
            // The AES-256-GCM Keystore key is created on first call and reused afterwards.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences securedPreferences = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            return securedPreferences.getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            e.printStackTrace();
            return "unknown@example.com";
        }
    }
}
