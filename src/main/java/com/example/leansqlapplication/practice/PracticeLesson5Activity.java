/*
 * Runs a three-question practice screen on SQL DELETE statements against a small local Products
 * table. Each check button reads the typed query and screens it with a keyword filter. It then
 * rebuilds the seed rows and runs the model answer, rebuilds them again and runs the learner's
 * query, and compares the rows left behind. The outcome is shown in the matching result view and
 * recorded both in the local query_attempts table and by a background POST, with the learner's
 * email read from encrypted preferences. Every step opens and closes its own database handle, so
 * no connection is held between clicks.
 */
package com.example.leansqlapplication.practice;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.example.leansqlapplication.BaseActivity;
import com.example.leansqlapplication.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class PracticeLesson5Activity extends BaseActivity {

    /**
     * One input, result label and button per question; the trio with the same index is wired
     * together in onCreate.
     */
    private EditText answer1, answer2, answer3;
    private TextView result1, result2, result3;
    private Button checkButton1, checkButton2, checkButton3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_lesson5);

        // Seeds the table when the screen starts; each check reseeds it again before running
        // anything.
        initializeTestData();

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

    /**
     * Dropping and re-creating the table returns it to exactly seven rows on every call, including
     * two identical laptop rows and two books that differ only in price, so an answer that deletes
     * too much or too little leaves a different row set.
     */
    private void initializeTestData() {
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        db.execSQL("DROP TABLE IF EXISTS Products");
        db.execSQL("CREATE TABLE IF NOT EXISTS Products (product_name TEXT, price INTEGER, category TEXT);");
        db.execSQL("DELETE FROM Products;");

        db.execSQL("insert into Products (product_name, price, category) values "
                + "('ноутбук', 45000, 'Электроника'),"
                + "('ноутбук', 45000, 'Электроника'),"
                + "('ноутбук-мини', 150, 'Электроника'),"
                + "('Мышка', 50, 'Электроника'),"
                + "('Мышь', 50, 'Электроника'),"
                + "('Книга', 500, 'Литература'),"
                + "('Книга', 5000, 'Литература');");
        db.close();
    }

    private void checkAnswer1() {
        String userAnswer = answer1.getText().toString().trim();
        // Against the seed data this removes only the single 'Мышь' row and leaves six; the
        // similar 'Мышка' row must survive, so a pattern that also matches it leaves five rows and
        // is marked wrong.
        String correctAnswer = "delete from Products where product_name = 'Мышь'";

        // A rejected query is never executed and is recorded as incorrect directly.
        if (isQuerySafe(userAnswer)) {
            // The model answer runs first; because each run reseeds, this order does not change
            // the learner's result, and the table is left as the learner's query made it.
            List<Map<String, String>> expectedResult = runDeleteAndGetResult(correctAnswer);
            List<Map<String, String>> userResult = runDeleteAndGetResult(userAnswer);

            // Null means execSQL threw; compareResults then returns false, so this branch always
            // stores the attempt as incorrect.
            if (userResult == null) {
                result1.setText("Ошибка в запросе!");
                result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(5, 1, userAnswer, compareResults(expectedResult, userResult));
            } else if (compareResults(expectedResult, userResult)) {
                result1.setText("Правильно! ✔");
                result1.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
                saveQueryAttempt(5, 1, userAnswer, compareResults(expectedResult, userResult));
            } else {
                result1.setText("Неверно");
                result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(5, 1, userAnswer, compareResults(expectedResult, userResult));
            }
        } else {
            result1.setText("Неверно");
            result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(5, 1, userAnswer, false);
        }
    }

    private void checkAnswer2() {
        String userAnswer = answer2.getText().toString().trim();
        // Removes both 45000 laptops and keeps the 150 mini laptop and the 5000 book, leaving five
        // rows; a price-only filter would also drop that book and leave four.
        String correctAnswer = "delete from Products where price > 10000 and category = 'Электроника'";

        if (isQuerySafe(userAnswer)) {
            List<Map<String, String>> expectedResult = runDeleteAndGetResult(correctAnswer);
            List<Map<String, String>> userResult = runDeleteAndGetResult(userAnswer);

            if (userResult == null) {
                result2.setText("Ошибка в запросе!");
                result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(5, 2, userAnswer, compareResults(expectedResult, userResult));
            } else if (compareResults(expectedResult, userResult)) {
                result2.setText("Правильно! ✔");
                result2.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
                saveQueryAttempt(5, 2, userAnswer, compareResults(expectedResult, userResult));
            } else {
                result2.setText("Неверно");
                result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(5, 2, userAnswer, compareResults(expectedResult, userResult));
            }
        } else {
            result2.setText("Неверно");
            result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(5, 2, userAnswer, false);
        }
    }

    private void checkAnswer3() {
        String userAnswer = answer3.getText().toString().trim();
        // With no WHERE clause the expected list is empty, so compareResults accepts only a result
        // with no rows.
        String correctAnswer = "delete from Products";

        if (isQuerySafe(userAnswer)) {
            List<Map<String, String>> expectedResult = runDeleteAndGetResult(correctAnswer);
            List<Map<String, String>> userResult = runDeleteAndGetResult(userAnswer);

            if (userResult == null) {
                result3.setText("Ошибка в запросе!");
                result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(5, 3, userAnswer, compareResults(expectedResult, userResult));
            } else if (compareResults(expectedResult, userResult)) {
                result3.setText("Правильно! ✔");
                result3.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
                saveQueryAttempt(5, 3, userAnswer, compareResults(expectedResult, userResult));
            } else {
                result3.setText("Неверно");
                result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(5, 3, userAnswer, compareResults(expectedResult, userResult));
            }
        } else {
            result3.setText("Неверно");
            result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(5, 3, userAnswer, false);
        }
    }

    /**
     * Lower-cases the text and rejects it if any listed keyword or comment marker appears anywhere
     * as a substring. Text inside a string literal is matched too, so a value that merely contains
     * one of these words is refused as well.
     */
    private boolean isQuerySafe(String sql) {
        String lower = sql.toLowerCase();
        return !(lower.contains("drop") || lower.contains("update") || lower.contains("alter") ||
                lower.contains("pragma") || lower.contains("attach") || lower.contains("detach") ||
                lower.contains("insert") ||  lower.contains("select") || lower.contains("replace") || lower.contains("create") ||
                lower.contains("vacuum") || lower.contains("reindex") || lower.contains("grant") ||
                lower.contains("revoke") || lower.contains("rollback") || lower.contains("commit") ||
                lower.contains("savepoint") || lower.contains("explain") || lower.contains("union") ||
                lower.contains("sqlite_") || lower.contains("--") || lower.contains("/*") || lower.contains("*/"));
    }

    // Rebuilds the test table, runs the query and returns the remaining rows (null if the query failed)
    private List<Map<String, String>> runDeleteAndGetResult(String deleteQuery) {
        // The handle is opened before reseeding; initializeTestData uses and closes its own
        // handle, and the query then runs on this one against the fresh seven rows.
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);
        initializeTestData();

        try {
            // execSQL returns nothing, so success is judged only by the absence of an exception.
            db.execSQL(deleteQuery);
        } catch (Exception e) {
            Log.e("SQL_ERROR", "Ошибка выполнения запроса: " + deleteQuery, e);
            // Closed here because the early return skips the close at the end.
            db.close();
            return null;
        }

        List<Map<String, String>> result = new ArrayList<>();
        // Each remaining row becomes a column-name to text map; LinkedHashMap keeps column order,
        // and getString turns the integer price into text such as "45000".
        try (Cursor cursor = db.rawQuery("SELECT * FROM Products;", null)) {
            int columnCount = cursor.getColumnCount();
            while (cursor.moveToNext()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < columnCount; i++) {
                    String columnName = cursor.getColumnName(i);
                    String value = cursor.getString(i);
                    row.put(columnName, value);
                }
                result.add(row);
            }
        }
        db.close();
        return result;
    }

    private boolean compareResults(List<Map<String, String>> expected, List<Map<String, String>> actual) {
        // A failed run on either side counts as a mismatch.
        if (expected == null || actual == null) return false;
        if (expected.size() != actual.size()) return false;
        // Sizes already match at this point, so this is the everything-deleted case, where two
        // empty lists count as equal.
        if (expected.isEmpty()) return actual.isEmpty();

        // Rows are compared by position, so both runs must yield rows in the same order; reseeding
        // identical data before each run is what lines them up.
        for (int i = 0; i < expected.size(); i++) {
            Map<String, String> rowExpected = expected.get(i);
            Map<String, String> rowActual = actual.get(i);

            if (!rowExpected.keySet().equals(rowActual.keySet())) return false;

            for (String column : rowExpected.keySet()) {
                String vExpected = rowExpected.get(column);
                String vActual = rowActual.get(column);
                // Objects.equals also treats two SQL NULL values, read as null strings, as equal.
                if (!Objects.equals(vExpected, vActual)) return false;
            }
        }
        return true;
    }

    private void saveQueryAttempt(int lessonNumber, int questionNumber, String query, boolean isCorrect) {
        // Each attempt is stored locally first; SQLiteDatabase.insert reports failure by returning
        // -1 rather than throwing, and the returned row id is not used here.
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);
        ContentValues values = new ContentValues();
        values.put("email", getCurrentUserEmail());
        values.put("lesson_number", lessonNumber);
        values.put("question_number", questionNumber);
        values.put("user_query", query);
        // Stored as 1 or 0 locally, while the JSON below carries a boolean.
        values.put("is_correct", isCorrect ? 1 : 0);
        db.insert("query_attempts", null, values);
        db.close();

        // Errors while building the request are caught and only printed, so a failed upload never
        // changes the result already shown or the local record.
        try {
            OkHttpClient client = new OkHttpClient();
            JSONObject json = new JSONObject();
            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", lessonNumber);
            json.put("question_number", questionNumber);
            json.put("user_query", query);
            json.put("is_correct", isCorrect);

            // The JSON text is sent as a UTF-8 encoded body.
            RequestBody body = RequestBody.create(json.toString(), MediaType.get("application/json; charset=utf-8"));
            Request request = new Request.Builder().url("https://attempts.example/save_attempt").post(body).build();

            // The blocking execute call runs on a new thread because Android disallows network I/O
            // on the main thread; the response is closed at once, since only the send matters.
            new Thread(() -> {
                try { client.newCall(request).execute().close(); } catch (Exception e) { e.printStackTrace(); }
            }).start();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Called twice per attempt, once for the local row and once for the JSON. It creates or reuses
     * the AES-256-GCM master key and opens the encrypted preference store.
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
            // A missing stored email gives the fallback address.
            return prefs.getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            // Any failure to obtain the key or open the store also gives the fallback address, so
            // attempts are still recorded.
            e.printStackTrace();
            return "unknown@example.com";
        }
    }
}
