/*
 * Runs a three-question lesson 14 quiz in which the user supplies one missing word in a
 * stored-procedure parameter list. Each check method uppercases the word and substitutes it into a
 * fixed CREATE PROCEDURE template. It then normalizes both that text and the expected text the
 * same way and lets checkResult compare them. checkResult sets and colors the verdict and passes
 * the normalized query to saveQueryAttempt, which writes a local PracticeDB row and posts a JSON
 * copy to a remote endpoint with the email from getCurrentUserEmail.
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
import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.example.leansqlapplication.R;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class PracticeLesson14Activity extends AppCompatActivity {

    private EditText answer1, answer2, answer3;
    private Button checkButton1, checkButton2, checkButton3;
    private TextView result1, result2, result3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_practice_lesson14);
        answer1 = findViewById(R.id.answer1);
        answer2 = findViewById(R.id.answer2);
        answer3 = findViewById(R.id.answer3);
        result1 = findViewById(R.id.result1);
        result2 = findViewById(R.id.result2);
        result3 = findViewById(R.id.result3);
        checkButton1 = findViewById(R.id.checkButton1);
        checkButton2 = findViewById(R.id.checkButton2);
        checkButton3 = findViewById(R.id.checkButton3);

        checkButton1.setOnClickListener(v -> checkAnswer1());
        checkButton2.setOnClickListener(v -> checkAnswer2());
        checkButton3.setOnClickListener(v -> checkAnswer3());
    }

    private void checkAnswer1() {
        // Uppercasing does not affect the outcome, since normalize lowercases everything. For
        // example, "in" yields "(IN emp_id INT)", which normalizes to "(in emp_id integer)" and
        // matches.
        String userWord = answer1.getText().toString().trim().toUpperCase();
        String queryTemplate = "CREATE PROCEDURE get_employee_by_id(%s emp_id INT)\nBEGIN\n    SELECT * FROM employees WHERE id = emp_id;\nEND;";
        // The user word is a format argument, not part of the format string, so a % in the input
        // is inserted literally. An empty word leaves "( emp_id", which never equals "(in emp_id",
        // so unlike lesson 12 a blank answer is judged wrong and saved.
        String fullQuery = String.format(queryTemplate, userWord);

        String normalizedUser = normalize(fullQuery);
        String expected = "CREATE PROCEDURE get_employee_by_id(IN emp_id INT)\nBEGIN\n    SELECT * FROM employees WHERE id = emp_id;\nEND;";
        String normalizedExpected = normalize(expected);

        checkResult(normalizedUser, normalizedExpected, result1, 1);
    }

    private void checkAnswer2() {
        String userWord = answer2.getText().toString().trim().toUpperCase();
        // Only the first parameter is blank here; new_salary keeps its fixed IN in both texts.
        String queryTemplate = "CREATE PROCEDURE update_salary(%s emp_id INT, IN new_salary DECIMAL(10,2))\nBEGIN\n    UPDATE employees SET salary = new_salary WHERE id = emp_id;\nEND;";
        String fullQuery = String.format(queryTemplate, userWord);

        String normalizedUser = normalize(fullQuery);
        String expected = "CREATE PROCEDURE update_salary(IN emp_id INT, IN new_salary DECIMAL(10,2))\nBEGIN\n    UPDATE employees SET salary = new_salary WHERE id = emp_id;\nEND;";
        String normalizedExpected = normalize(expected);

        checkResult(normalizedUser, normalizedExpected, result2, 2);
    }

    private void checkAnswer3() {
        String userWord = answer3.getText().toString().trim().toUpperCase();
        // The newlines and indentation in this multi-line body collapse to single spaces in
        // normalize, so the substituted word is the only part that can make the two texts differ.
        String queryTemplate = "CREATE PROCEDURE get_high_paid_employees(%s min_salary DECIMAL(10,2))\nBEGIN\n    SELECT name, salary FROM employees\n    WHERE salary > min_salary\n    ORDER BY salary DESC;\nEND;";
        String fullQuery = String.format(queryTemplate, userWord);

        String normalizedUser = normalize(fullQuery);
        String expected = "CREATE PROCEDURE get_high_paid_employees(IN min_salary DECIMAL(10,2))\nBEGIN\n    SELECT name, salary FROM employees\n    WHERE salary > min_salary\n    ORDER BY salary DESC;\nEND;";
        String normalizedExpected = normalize(expected);

        checkResult(normalizedUser, normalizedExpected, result3, 3);
    }

    // НОРМАЛИЗАЦИЯ ЗАПРОСА
    private String normalize(String query) {
        // Lowercasing must come before the two literal replacements, because they are written in
        // lower case. The int swap is a plain substring replacement, turning "int" into "integer"
        // wherever it occurs. The semicolon pattern only matches at the very end, so "end;"
        // becomes "end".
        return query
                .replaceAll("\\s+", " ")           // заменить все пробелы/табы/переносы на один пробел
                .replace("\"", "'")                 // унифицировать кавычки
                .toLowerCase()                      // привести к нижнему регистру
                .replaceAll(";\\s*$", "")             // убрать точку с запятой в конце (если есть)
                .replace("decimal(10,2)", "decimal")
                .replace("int", "integer")
                .trim();
    }

    // ОБЩАЯ ЛОГИКА ПРОВЕРКИ РЕЗУЛЬТАТА С ВИЗУАЛЬНОЙ ОБРАТНОЙ СВЯЗЬЮ
    private void checkResult(String userQuery, String expectedQuery, TextView resultView, int questionNumber) {
        // This is exact equality on the normalized texts. The saved user_query is the whole
        // normalized procedure text, not the single word typed.
        boolean isCorrect = userQuery.equals(expectedQuery);
        saveQueryAttempt(14, questionNumber, userQuery, isCorrect);

        if (isCorrect) {
            resultView.setText("Правильно! ✔");
            // The color is set in both branches, so a view that turned red turns green again after
            // a later correct answer, and the reverse.
            resultView.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
        } else {
            resultView.setText("Неверно");
            resultView.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
        }
    }

    /**
     * Stores one local row with is_correct as 1 or 0, then sends the same fields as JSON with
     * is_correct as a boolean.
     */
    private void saveQueryAttempt(int lessonNumber, int questionNumber, String query, boolean isCorrect) {
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);
        ContentValues values = new ContentValues();
        values.put("email", getCurrentUserEmail());
        values.put("lesson_number", lessonNumber);
        values.put("question_number", questionNumber);
        values.put("user_query", query);
        values.put("is_correct", isCorrect ? 1 : 0);
        // A failed insert returns -1 rather than throwing. The value is not checked, so the upload
        // below still runs.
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
            Request request = new Request.Builder().url("https://practice-server.example/save_attempt").post(body).build();

            // The request runs off the main thread because Android disallows network I/O there.
            // The response is closed to release its connection, and errors are only printed.
            new Thread(() -> {
                try { client.newCall(request).execute().close(); }
                catch (Exception e) { e.printStackTrace(); }
            }).start();
        } catch (Exception e) { e.printStackTrace(); }
    }

    private String getCurrentUserEmail() {
        try {
            // The master key and the encrypted user_prefs file are reopened on each call, which
            // happens twice per recorded attempt.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences prefs = EncryptedSharedPreferences.create(
                    "user_prefs", masterKeyAlias, PracticeLesson14Activity.this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            // A missing key and an exception while opening the preferences both return the same
            // fixed fallback address, so saving always has an email value.
            return prefs.getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            e.printStackTrace();
            return "unknown@example.com";
        }
    }
}
