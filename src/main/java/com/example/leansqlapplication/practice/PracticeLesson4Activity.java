/*
 * Runs a three-question practice on SQL UPDATE statements against a local SQLite table, grading
 * each typed answer by executing it and comparing the resulting table with the one a reference
 * query produces. Each check button reads its trimmed answer and screens it with a keyword filter,
 * then runs the reference statement and the user's statement in turn through
 * runUpdateAndGetResult, which rebuilds Products from the same six seed rows before every run. The
 * two snapshots are compared row by row and column by column, and the matching label gets a
 * correct or incorrect message and colour. Every attempt, filtered ones included, is stored in the
 * local query_attempts table and posted to a server, tagged with an email read from encrypted
 * shared preferences.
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

public class PracticeLesson4Activity extends BaseActivity {

    /**
     * Input, result label and button for question 1; the next two triples serve questions 2 and 3
     * the same way, each bound in onCreate.
     */
    private EditText answer1;
    private EditText answer2;
    private EditText answer3;
    private TextView result1;
    private TextView result2;
    private TextView result3;
    private Button checkButton1;
    private Button checkButton2;
    private Button checkButton3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_lesson4);
        // Seeds the table before any view is bound, so Products exists even before the first check
        // is pressed.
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
     * Every grading run calls this method, so each statement starts from the same six rows no
     * matter what an earlier run changed.
     */
    private void initializeTestData() {
        SQLiteDatabase db = this.openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        // There is no key on this table, which is what lets the duplicate rows below coexist.
        // Other lessons leave a Products of other columns in PracticeDB, so it is made anew.
        db.execSQL("DROP TABLE IF EXISTS Products;");
        db.execSQL("CREATE TABLE IF NOT EXISTS Products (product_name TEXT, price INTEGER, category TEXT);");

        db.execSQL("DELETE FROM Products;");

        // Six rows priced 45000, 45000, 150, 50, 500 and 5000. The first two are identical, so an
        // update matching that name must change both. The third name only begins with the same
        // text, so an exact '=' match leaves it alone.
        db.execSQL("insert into Products (product_name, price, category) values ('\u043d\u043e\u0443\u0442\u0431\u0443\u043a', 45000, '\u042d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u0438\u043a\u0430'),"
                + "('\u043d\u043e\u0443\u0442\u0431\u0443\u043a', 45000, '\u042d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u0438\u043a\u0430'),"
                + "('\u043d\u043e\u0443\u0442\u0431\u0443\u043a-\u043c\u0438\u043d\u0438', 150, '\u042d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u0438\u043a\u0430'),"
                + "('\u041c\u044b\u0448\u043a\u0430', 50, '\u042d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u0438\u043a\u0430'),"
                + "('\u041a\u043d\u0438\u0433\u0430', 500, '\u041b\u0438\u0442\u0435\u0440\u0430\u0442\u0443\u0440\u0430'),"
                + "('\u041a\u043d\u0438\u0433\u0430', 5000, '\u041b\u0438\u0442\u0435\u0440\u0430\u0442\u0443\u0440\u0430');");
        // Closes only this method's own handle; callers that opened a separate one keep using
        // theirs.
        db.close();
    }

    private void checkAnswer1() {
        String userAnswer = answer1.getText().toString().trim();
        // The name here is the exact text of the first two seed rows, so the expected result has
        // both 45000 prices set to 42000 and all other rows unchanged.
        String correctAnswer = "update Products set price = 42000 where product_name = '\u043d\u043e\u0443\u0442\u0431\u0443\u043a'";

        // A filtered query is never executed and is recorded as incorrect without producing any
        // table snapshot.
        if (isQuerySafe(userAnswer)) {
            // The reference runs first and the user's query second; each run resets the table, so
            // neither sees the other's changes.
            List<Map<String, String>> expectedResult = runUpdateAndGetResult(correctAnswer);
            List<Map<String, String>> userResult = runUpdateAndGetResult(userAnswer);

            if (compareResults(expectedResult, userResult)) {
                result1.setText("\u041f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u043e! \u2714");
                result1.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
                // The stored correctness comes from a second comparison of the same two lists, so
                // it always agrees with the label just shown.
                saveQueryAttempt(4, 1, userAnswer, compareResults(expectedResult, userResult));
            } else {
                result1.setText("\u041d\u0435\u0432\u0435\u0440\u043d\u043e");
                result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(4, 1, userAnswer, compareResults(expectedResult, userResult));
            }
        } else {
            result1.setText("\u041d\u0435\u0432\u0435\u0440\u043d\u043e");
            result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(4, 1, userAnswer, false);
        }
    }

    private void checkAnswer2() {
        String userAnswer = answer2.getText().toString().trim();
        // The category matches the first four seed rows, and of those only the prices 150 and 50
        // are below 1500, so exactly the third and fourth rows change category.
        String correctAnswer = "update Products set category = '\u041e\u0444\u0438\u0441' where category = '\u042d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u0438\u043a\u0430' and price < 1500";

        if (isQuerySafe(userAnswer)) {
            List<Map<String, String>> expectedResult = runUpdateAndGetResult(correctAnswer);
            List<Map<String, String>> userResult = runUpdateAndGetResult(userAnswer);

            if (compareResults(expectedResult, userResult)) {
                result2.setText("\u041f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u043e! \u2714");
                result2.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
                saveQueryAttempt(4, 2, userAnswer, compareResults(expectedResult, userResult));
            } else {
                result2.setText("\u041d\u0435\u0432\u0435\u0440\u043d\u043e");
                result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(4, 2, userAnswer, compareResults(expectedResult, userResult));
            }
        } else {
            result2.setText("\u041d\u0435\u0432\u0435\u0440\u043d\u043e");
            result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(4, 2, userAnswer, false);
        }
    }

    private void checkAnswer3() {
        String userAnswer = answer3.getText().toString().trim();
        // The category matches the last two seed rows. Under the INTEGER column affinity, 500 *
        // 0.9 = 450.0 and 5000 * 0.9 = 4500.0 are stored as the integers 450 and 4500, and these
        // read back as "450" and "4500".
        String correctAnswer = "update Products set price = price * 0.9 where category = '\u041b\u0438\u0442\u0435\u0440\u0430\u0442\u0443\u0440\u0430'";

        if (isQuerySafe(userAnswer)) {
            List<Map<String, String>> expectedResult = runUpdateAndGetResult(correctAnswer);
            List<Map<String, String>> userResult = runUpdateAndGetResult(userAnswer);

            if (compareResults(expectedResult, userResult)) {
                result3.setText("\u041f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u043e! \u2714");
                result3.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
                saveQueryAttempt(4, 3, userAnswer, compareResults(expectedResult, userResult));
            } else {
                result3.setText("\u041d\u0435\u0432\u0435\u0440\u043d\u043e");
                result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(4, 3, userAnswer, compareResults(expectedResult, userResult));
            }
        } else {
            result3.setText("\u041d\u0435\u0432\u0435\u0440\u043d\u043e");
            result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(4, 3, userAnswer, false);
        }
    }

    private boolean isQuerySafe(String sql) {
        // Rejects any query containing a blocked keyword or comment marker
        String lower = sql.toLowerCase();

        // Matching is by substring on the lowercased text, so a listed word anywhere rejects the
        // whole query, even inside a quoted value or a longer word such as "selection". UPDATE is
        // not listed, so plain update statements pass through. The closing false only lets every
        // listed line end with ||.
        return !(
                lower.contains("drop") ||                 // DROP TABLE, DROP VIEW, DROP INDEX, DROP TRIGGER
                lower.contains("alter") ||                // ALTER TABLE
                lower.contains("pragma") ||               // PRAGMA
                lower.contains("attach") ||               // ATTACH DATABASE
                lower.contains("detach") ||               // DETACH DATABASE

                lower.contains("insert") ||               // INSERT
                lower.contains("select") ||               // SELECT
                lower.contains("delete") ||               // DELETE

                lower.contains("replace") ||              // REPLACE
                lower.contains("create") ||               // CREATE TABLE, CREATE VIEW, CREATE INDEX, CREATE TRIGGER
                lower.contains("vacuum") ||               // VACUUM
                lower.contains("reindex") ||              // REINDEX

                lower.contains("grant") ||
                lower.contains("revoke") ||

                lower.contains("rollback") ||             // ROLLBACK TRANSACTION
                lower.contains("commit") ||               // COMMIT TRANSACTION
                lower.contains("savepoint") ||
                lower.contains("explain") ||

                lower.contains("union") ||

                lower.contains("sqlite_") ||              // system tables
                lower.contains("--") ||                   // SQL comment
                lower.contains("/*") ||                   // SQL comment
                lower.contains("*/") ||                   // SQL comment

                false
        );
    }

    /**
     * Returns the whole Products table after the statement, one insertion-ordered column-to-text
     * map per row, or an empty list if the statement throws.
     */
    private List<Map<String, String>> runUpdateAndGetResult(String updateQuery) {
        SQLiteDatabase db = this.openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);
        // The reset runs on its own connection after db is opened; the statement below then runs
        // on db against the freshly seeded rows.
        initializeTestData();  // reset the table before each run

        try {
            db.execSQL(updateQuery);
        } catch (Exception e) {
            Log.e("SQL_ERROR", "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d\u0438\u044f \u0437\u0430\u043f\u0440\u043e\u0441\u0430: " + updateQuery, e);
            db.close();
            // An empty list never equals the six-row snapshot of a successful reference run, so a
            // failing user query is graded incorrect.
            return new ArrayList<>();
        }

        List<Map<String, String>> result = new ArrayList<>();
        // SQLite table names ignore case, so "products" reads the Products table. With no ORDER BY
        // the rows come back in the table's scan order, and the comparison depends on that order.
        try (Cursor cursor = db.rawQuery("SELECT * FROM products;", null)) {
            int columnCount = cursor.getColumnCount();
            while (cursor.moveToNext()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < columnCount; i++) {
                    String columnName = cursor.getColumnName(i);
                    // Every value is read as text, so the comparison is on string forms: 42000
                    // becomes "42000", and a NULL stays null.
                    String value = cursor.getString(i);
                    row.put(columnName, value);
                }
                result.add(row);
            }
        }
        db.close();

        return result;
    }

    /**
     * Lists match only when they have the same length, every row at the same index has the same
     * column names, and every value is equal as text, with two nulls counting as equal. The
     * comparison depends on row order.
     */
    private boolean compareResults(List<Map<String, String>> expected, List<Map<String, String>> actual) {
        if (expected.size() != actual.size()) {
            return false;
        }

        if (expected.isEmpty()) {
            return actual.isEmpty();
        }

        for (int i = 0; i < expected.size(); i++) {
            Map<String, String> rowExpected = expected.get(i);
            Map<String, String> rowActual = actual.get(i);

            // Key sets are checked first because the value loop walks only the expected row's
            // columns and would miss extra columns in the actual row.
            if (!rowExpected.keySet().equals(rowActual.keySet())) {
                return false;
            }

            for (String column : rowExpected.keySet()) {
                String valExpected = rowExpected.get(column);
                String valActual = rowActual.get(column);

                if (!Objects.equals(valExpected, valActual)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Records one attempt twice: synchronously in the local database, then asynchronously over
     * HTTP. A failure in the network part is printed and does not change the local record or the
     * label already shown.
     */
    private void saveQueryAttempt(int lessonNumber, int questionNumber, String query, boolean isCorrect) {
        SQLiteDatabase db = this.openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);
        ContentValues values = new ContentValues();
        values.put("email", getCurrentUserEmail());
        values.put("lesson_number", lessonNumber);
        values.put("question_number", questionNumber);
        values.put("user_query", query);
        // The local table gets 1 or 0, while the JSON body below carries a real boolean.
        values.put("is_correct", isCorrect ? 1 : 0); // stored as 1/0
        db.insert("query_attempts", null, values);
        db.close();

        // Also send the attempt to the server
        try {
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
                    .url("https://sql-practice.example/save_attempt")
                    .post(body)
                    .build();

            // OkHttp's execute() blocks until the response arrives, and Android forbids network
            // calls on the main thread, so the request runs on its own thread. Closing the
            // response releases its connection.
            new Thread(() -> {
                try {
                    client.newCall(request).execute().close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }).start();

        } catch (Exception e) {
            // Only errors from building the JSON or the request land here; errors from the send
            // itself are caught inside the thread.
            e.printStackTrace();
        }
    }

    /**
     * Opens the encrypted preferences on each call. The master key is created in the Android
     * Keystore on first use and reused afterwards.
     */
    private String getCurrentUserEmail() {
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences securePrefs = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            return securePrefs.getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            e.printStackTrace();
            // The same placeholder is returned when no email is stored and when the key or the
            // preferences cannot be opened, so attempts are still saved under that value.
            return "unknown@example.com";
        }
    }
}
