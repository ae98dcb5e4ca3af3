/*
 * Checks two typed INSERT statements against a Products table in the shared PracticeDB database. A
 * typed answer first passes a keyword filter. The reference INSERT and the user's INSERT are then
 * each run on an emptied Products table and read back with SELECT *, and the two row lists are
 * compared position by position. Every outcome, including a filtered-out or failing answer, is
 * written to a local query_attempts table and posted as JSON to a remote server on a background
 * thread, tagged with the user email read from encrypted preferences. The table is recreated empty
 * on each onCreate.
 */
package com.example.leansqlapplication.practice;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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

public class PracticeLesson3Activity extends BaseActivity {

    private EditText answer1, answer2;
    private TextView result1, result2;
    private Button checkButton1, checkButton2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_lesson3);

        // Must run before any check, because runInsertAndGetResult deletes from Products and reads
        // it back, and both steps need the table to exist.
        initializeTestData();

        answer1 = findViewById(R.id.answer1);
        answer2 = findViewById(R.id.answer2);
        result1 = findViewById(R.id.result1);
        result2 = findViewById(R.id.result2);
        checkButton1 = findViewById(R.id.checkButton1);
        checkButton2 = findViewById(R.id.checkButton2);

        checkButton1.setOnClickListener(v -> checkAnswer1());
        checkButton2.setOnClickListener(v -> checkAnswer2());
    }

    private void initializeTestData() {
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);
        // Other lessons leave a Products of other columns in PracticeDB, so it is made anew, empty.
        db.execSQL("DROP TABLE IF EXISTS Products;");
        // Column order product_name, price, category here decides the key order of the rows read
        // back by SELECT * during checks.
        db.execSQL("CREATE TABLE IF NOT EXISTS Products (product_name TEXT, price INTEGER, category TEXT);");
        db.execSQL("DELETE FROM Products;");
        db.close();
    }

    private void checkAnswer1() {
        String userAnswer = answer1.getText().toString().trim();

        // Input starting with "select" (in any case, after trim), or holding any word that
        // isQuerySafe blocks, is rejected here. The attempt is recorded as incorrect.
        if (userAnswer.toLowerCase().startsWith("select") || !isQuerySafe(userAnswer)) {
            result1.setText("Это задание на INSERT. Используйте оператор INSERT.");
            result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(3, 1, userAnswer, false);
            return;
        }

        // The expected result is one row: product_name Ноутбук, price "45000", category
        // Электроника. The price is text because getString reads the integer as a string.
        String correctAnswer = "INSERT INTO Products (product_name, price, category) VALUES ('Ноутбук', 45000, 'Электроника');";

        // The reference runs first and the user's insert second. Each call empties the table
        // before inserting, so the two results never mix, and the table is left holding the user's
        // rows.
        QueryResult expected = runInsertAndGetResult(correctAnswer);
        QueryResult user = runInsertAndGetResult(userAnswer);

        // A failure here covers both an SQL error in the insert and a failed read-back. The
        // message comes from the exception.
        if (!user.success) {
            result1.setText("Ошибка в синтаксисе SQL:\n" + user.errorMessage);
            result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(3, 1, userAnswer, false);
            return;
        }

        // Rows are compared in the order the cursor returns them. VALUES ('Ноутбук', 45000,
        // 'Электроника') without a column list also passes, since the values fill the three
        // columns in table order.
        if (compareResults(expected.rows, user.rows)) {
            result1.setText("Правильно! ✔");
            result1.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
            saveQueryAttempt(3, 1, userAnswer, true);
        } else {
            result1.setText("Запрос выполнен, но данные неверные");
            result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(3, 1, userAnswer, false);
        }
    }

    private void checkAnswer2() {
        String userAnswer = answer2.getText().toString().trim();

        // Same filter as task 1, but every attempt saved for this task uses question number 2.
        if (userAnswer.toLowerCase().startsWith("select") || !isQuerySafe(userAnswer)) {
            result2.setText("Это задание на INSERT. Используйте оператор INSERT.");
            result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(3, 2, userAnswer, false);
            return;
        }

        // Three rows are expected in this order. If the cursor returns rows in insertion order, an
        // answer that inserts Книга first gives a different first row and fails, even though the
        // same three rows end up in the table.
        String correctAnswer = "INSERT INTO Products (product_name, price, category) VALUES " +
                "('Ноутбук', 45000, 'Электроника'), " +
                "('Книга', 500, 'Литература'), " +
                "('Мышь', 1200, 'Электроника');";

        QueryResult expected = runInsertAndGetResult(correctAnswer);
        QueryResult user = runInsertAndGetResult(userAnswer);

        if (!user.success) {
            result2.setText("Ошибка в синтаксисе SQL:\n" + user.errorMessage);
            result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(3, 2, userAnswer, false);
            return;
        }

        if (compareResults(expected.rows, user.rows)) {
            result2.setText("Правильно! ✔");
            result2.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
            saveQueryAttempt(3, 2, userAnswer, true);
        } else {
            result2.setText("Запрос выполнен, но данные неверные");
            result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(3, 2, userAnswer, false);
        }
    }

    private boolean isQuerySafe(String sql) {
        // Each check is a plain substring test on the lowercased text, so a blocked word matches
        // anywhere, even inside quoted values. For example, an INSERT of a product named 'Update
        // kit' is rejected.
        String lowered = sql.toLowerCase();
        return !lowered.contains("drop") &&
                !lowered.contains("alter") &&
                !lowered.contains("pragma") &&
                !lowered.contains("attach") &&
                !lowered.contains("detach") &&
                !lowered.contains("select") &&
                !lowered.contains("update") &&
                !lowered.contains("delete") &&
                !lowered.contains("replace") &&
                !lowered.contains("create") &&
                !lowered.contains("vacuum") &&
                !lowered.contains("reindex") &&
                !lowered.contains("grant") &&
                !lowered.contains("revoke") &&
                !lowered.contains("rollback") &&
                !lowered.contains("commit") &&
                !lowered.contains("savepoint") &&
                !lowered.contains("explain") &&
                !lowered.contains("union") &&
                !lowered.contains("sqlite_") &&
                !lowered.contains("--") &&
                !lowered.contains("/*") &&
                !lowered.contains("*/");
    }

    /**
     * Clears Products, runs the statement with execSQL, and reads every row back as a
     * column-to-text map. If execution throws, it closes the database and returns at once with no
     * rows. A read error keeps the rows read so far and marks the result failed.
     */
    private QueryResult runInsertAndGetResult(String insertQuery) {
        QueryResult qr = new QueryResult();
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        try {
            // Emptying first means the read-back shows only what insertQuery added; two inserted
            // rows give exactly two maps.
            db.execSQL("DELETE FROM products;");
            db.execSQL(insertQuery);
        } catch (Exception e) {
            qr.success = false;
            qr.errorMessage = e.getMessage();
            db.close();
            return qr;
        }

        try (Cursor cursor = db.rawQuery("SELECT * FROM products;", null)) {
            int columnCount = cursor.getColumnCount();
            while (cursor.moveToNext()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < columnCount; i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                qr.rows.add(row);
            }
        } catch (Exception e) {
            qr.success = false;
            qr.errorMessage = e.getMessage();
        }
        db.close();

        return qr;
    }

    /**
     * Requires equal row counts, then at each index the same set of column names and equal values.
     * Objects.equals lets null match only null, and two empty lists compare equal.
     */
    private boolean compareResults(List<Map<String, String>> expected, List<Map<String, String>> actual) {
        if (expected.size() != actual.size()) return false;
        if (expected.isEmpty()) return actual.isEmpty();

        for (int i = 0; i < expected.size(); i++) {
            Map<String, String> rowExpected = expected.get(i);
            Map<String, String> rowActual = actual.get(i);

            // Both results come from SELECT * on the same table, so the key sets normally match
            // and the values decide.
            if (!rowExpected.keySet().equals(rowActual.keySet())) return false;

            for (String column : rowExpected.keySet()) {
                String valExpected = rowExpected.get(column);
                String valActual = rowActual.get(column);
                if (!Objects.equals(valExpected, valActual)) return false;
            }
        }

        return true;
    }

    /**
     * Starts as a success with no rows. runInsertAndGetResult turns success off and sets
     * errorMessage when either the insert or the read-back throws.
     */
    static class QueryResult {
        boolean success = true;
        String errorMessage = "";
        List<Map<String, String>> rows = new ArrayList<>();
    }

    /**
     * Writes the attempt to the local query_attempts table, then posts the same fields as JSON.
     * Locally is_correct is stored as 1 or 0, while the JSON carries a boolean.
     * SQLiteDatabase.insert returns -1 on failure instead of throwing, so a failed local write
     * does not stop the network part.
     */
    private void saveQueryAttempt(int lessonNumber, int questionNumber, String query, boolean isCorrect) {
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        ContentValues values = new ContentValues();
        values.put("email", getCurrentUserEmail());
        values.put("lesson_number", lessonNumber);
        values.put("question_number", questionNumber);
        values.put("user_query", query);
        values.put("is_correct", isCorrect ? 1 : 0);

        db.insert("query_attempts", null, values);
        db.close();

        try {
            OkHttpClient client = new OkHttpClient();
            JSONObject json = new JSONObject();
            // getCurrentUserEmail is called again here, so the encrypted preferences are opened
            // twice per attempt.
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
                    .url("https://practice-server.example/save_attempt")
                    .post(body)
                    .build();

            // The blocking execute call runs on a new thread, because Android rejects network
            // calls on the main thread. The response is closed unread, failures are only printed,
            // and a new OkHttpClient is built for each attempt.
            new Thread(() -> {
                try {
                    client.newCall(request).execute().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();

        } catch (Exception e) {
            // Catches failures from building the JSON or the request. The local record has already
            // been saved by this point.
            e.printStackTrace();
        }
    }

    /**
     * Opens the user_prefs file, encrypted with a master key that MasterKeys keeps in the Android
     * keystore, and reads current_user_email. If the key is absent or opening fails, the fixed
     * fallback address is returned, so callers always receive a string.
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
            return prefs.getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            e.printStackTrace();
            return "unknown@example.com";
        }
    }
}
