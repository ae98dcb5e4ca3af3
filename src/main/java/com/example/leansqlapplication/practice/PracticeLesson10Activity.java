/*
 * Seeds Products and Orders in PracticeDB with fixed rows when the screen is created, then lets
 * three check buttons grade typed SQL. Each check normalizes the text and refuses it if
 * isQuerySafe finds a listed keyword. Otherwise it runs a fixed reference query and the user's
 * query through executeQuery against the same tables, and compareResults matches the two row
 * lists. The verdict is shown in green or red, and saveQueryAttempt stores it in query_attempts
 * and posts it as JSON to a remote endpoint. Each method that touches the database opens and
 * closes its own handle, so no connection is kept between calls.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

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

public class PracticeLesson10Activity extends AppCompatActivity {

    /**
     * Index N in each trio serves question N: checkAnswerN reads answerN and writes its verdict to
     * resultN.
     */
    private EditText answer1, answer2, answer3;
    private TextView result1, result2, result3;
    private Button checkButton1, checkButton2, checkButton3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_lesson10);

        // Runs before the views are bound and on every onCreate, including recreation after
        // rotation, so the sample tables are reset to the rows below each time.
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
     * Rebuilds the sample data that both the reference query and the user's query read. It opens
     * PracticeDB by the same name the helper uses, so it writes to that same database file.
     */
    private void initializeTestData() {
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        // Products and Orders are dropped and recreated, so both hold exactly the rows below each
        // time the activity is created, whatever columns other lessons left them. The expected
        // answers depend on these values.
        db.execSQL("DROP TABLE IF EXISTS Products;");
        db.execSQL("DROP TABLE IF EXISTS Orders;");
        db.execSQL("CREATE TABLE IF NOT EXISTS Products (product_name TEXT, price INTEGER, category TEXT);");
        // price is INTEGER, so avg(price) yields a real number whose text form carries a decimal,
        // e.g. 185.0.
        db.execSQL("CREATE TABLE IF NOT EXISTS Orders (order_id INTEGER, customer_id INTEGER, product_name TEXT, amount INTEGER);");

        db.execSQL("DELETE FROM Products;");
        db.execSQL("DELETE FROM Orders;");

        // Category averages from these prices: Electronics (1200+800)/2 = 1000.0, Furniture
        // (250+120)/2 = 185.0, Office (5+2)/2 = 3.5.
        db.execSQL("INSERT INTO Products VALUES ('Laptop', 1200, 'Electronics');");
        db.execSQL("INSERT INTO Products VALUES ('Smartphone', 800, 'Electronics');");
        db.execSQL("INSERT INTO Products VALUES ('Desk', 250, 'Furniture');");
        db.execSQL("INSERT INTO Products VALUES ('Chair', 120, 'Furniture');");
        db.execSQL("INSERT INTO Products VALUES ('Notebook', 5, 'Office');");
        db.execSQL("INSERT INTO Products VALUES ('Pen', 2, 'Office');");

        // Seven orders; amount totals per customer are 101: 1+1+1 = 3, 102: 2+10 = 12, 103: 4+20 =
        // 24.
        db.execSQL("INSERT INTO Orders VALUES (1, 101, 'Laptop', 1);");
        db.execSQL("INSERT INTO Orders VALUES (2, 102, 'Smartphone', 2);");
        db.execSQL("INSERT INTO Orders VALUES (3, 101, 'Desk', 1);");
        db.execSQL("INSERT INTO Orders VALUES (4, 103, 'Chair', 4);");
        db.execSQL("INSERT INTO Orders VALUES (5, 102, 'Notebook', 10);");
        db.execSQL("INSERT INTO Orders VALUES (6, 103, 'Pen', 20);");
        db.execSQL("INSERT INTO Orders VALUES (7, 101, 'Smartphone', 1);");
        db.close();
    }

    /**
     * Question 1 expects one row with the single column count(*) holding 7. SQLite names an
     * unaliased column after its text, so an alias such as AS total fails the column-name check.
     */
    private void checkAnswer1() {
        String userAnswer = normalize(answer1.getText().toString());
        String correctAnswer = "select count(*) from Orders;";

        // A rejected query is logged as incorrect without being run.
        if (isQuerySafe(userAnswer)) {
            List<Map<String, String>> expectedResult = executeQuery(correctAnswer);
            // A query that fails to compile or run yields an empty list, which cannot match the
            // one-row reference.
            List<Map<String, String>> userResult = executeQuery(userAnswer);

            if (compareResults(expectedResult, userResult)) {
                result1.setText("Правильно! ✔");
                result1.setTextColor(ContextCompat.getColor(this, R.color.correct_green));// Правильно
                saveQueryAttempt(10, 1, userAnswer, true); // Урок 10, Вопрос 1
            } else {
                result1.setText("Неверно");
                result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(10, 1, userAnswer, false); // Урок 10, Вопрос 1
            }
        } else {
            result1.setText("Неверно");
            result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));// Ошибка
            saveQueryAttempt(10, 1, userAnswer, false); // Урок 10, Вопрос 1
        }
    }

    /**
     * Question 2 expects three rows with columns customer_id and sum(amount): 101/3, 102/12,
     * 103/24, compared in the order SQLite returns them.
     */
    private void checkAnswer2() {
        String userAnswer = normalize(answer2.getText().toString());
        String correctAnswer = "select customer_id, sum(amount) from Orders group by customer_id";

        if (isQuerySafe(userAnswer)) {
            List<Map<String, String>> expectedResult = executeQuery(correctAnswer);
            List<Map<String, String>> userResult = executeQuery(userAnswer);

            if (compareResults(expectedResult, userResult)) {
                result2.setText("Правильно! ✔");
                result2.setTextColor(ContextCompat.getColor(this, R.color.correct_green)); // Правильно
                saveQueryAttempt(10, 2, userAnswer, true); // Урок 10, Вопрос 2
            } else {
                result2.setText("Неверно");
                result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red)); // Неверно
                saveQueryAttempt(10, 2, userAnswer, false); // Урок 10, Вопрос 2
            }
        } else {
            result2.setText("Неверно");
            result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red)); // Ошибка
            saveQueryAttempt(10, 2, userAnswer, false); // Урок 10, Вопрос 2
        }
    }

    /**
     * Question 3 expects columns category and avg(price) with text values 1000.0, 185.0 and 3.5
     * for Electronics, Furniture and Office. An integer-valued result such as 185 would not match
     * 185.0.
     */
    private void checkAnswer3() {
        String userAnswer = normalize(answer3.getText().toString());
        String correctAnswer = "select category, avg(price) from Products group by category";

        if (isQuerySafe(userAnswer)) {
            List<Map<String, String>> expectedResult = executeQuery(correctAnswer);
            List<Map<String, String>> userResult = executeQuery(userAnswer);

            if (compareResults(expectedResult, userResult)) {
                result3.setText("Правильно! ✔");
                result3.setTextColor(ContextCompat.getColor(this, R.color.correct_green)); // Правильно
                saveQueryAttempt(10, 3, userAnswer, true); // Урок 10, Вопрос 3
            } else {
                result3.setText("Неверно");
                result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red)); // Неверно
                saveQueryAttempt(10, 3, userAnswer, false); // Урок 10, Вопрос 3
            }
        } else {
            result3.setText("Неверно");
            result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red)); // Ошибка
            saveQueryAttempt(10, 3, userAnswer, false); // Урок 10, Вопрос 3
        }
    }

    /**
     * Returns false when the lowered text contains any listed keyword or comment marker. Matching
     * is by plain substring, so a word is rejected anywhere, including inside an identifier or
     * string literal, e.g. a column named created_at.
     */
    private boolean isQuerySafe(String sql) {
        String lowerSql = sql.toLowerCase();
        return !(lowerSql.contains("drop") || lowerSql.contains("alter") ||
                lowerSql.contains("pragma") || lowerSql.contains("attach") ||
                lowerSql.contains("detach") || lowerSql.contains("insert") ||
                lowerSql.contains("update") || lowerSql.contains("delete") ||
                lowerSql.contains("replace") || lowerSql.contains("create") ||
                lowerSql.contains("vacuum") || lowerSql.contains("reindex") ||
                lowerSql.contains("grant") || lowerSql.contains("revoke") ||
                lowerSql.contains("rollback") || lowerSql.contains("commit") ||
                lowerSql.contains("savepoint") || lowerSql.contains("explain") ||
                lowerSql.contains("union") || lowerSql.contains("sqlite_") ||
                lowerSql.contains("--") || lowerSql.contains("/*") ||
                lowerSql.contains("*/")
        );
    }

    /**
     * Runs one query on a fresh connection and returns each row as a map from column name to text
     * value, in cursor order.
     */
    private List<Map<String, String>> executeQuery(String query) {
        List<Map<String, String>> result = new ArrayList<>();

        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);
        // Try-with-resources closes the cursor even when reading fails; the database itself is
        // closed after the catch.
        try (Cursor cursor = db.rawQuery(query, null)) {
            int columnCount = cursor.getColumnCount();

            while (cursor.moveToNext()) {
                Map<String, String> row = new LinkedHashMap<>(); // LinkedHashMap для сохранения порядка столбцов

                for (int i = 0; i < columnCount; i++) {
                    String columnName = cursor.getColumnName(i);
                    // Values are read as text, so results compare by their printed form: 3 and 3.0
                    // differ.
                    String value = cursor.getString(i); // Разрешаем null
                    // If two columns share a name, the later one overwrites the earlier in the
                    // map.
                    row.put(columnName, value);
                }

                result.add(row);
            }
        } catch (Exception e) {
            // Errors are only logged; the method still returns whatever rows were read so far,
            // usually none.
            Log.e("SQL_ERROR", "Ошибка выполнения запроса: " + query, e);
        }
        db.close();

        return result;
    }

    /**
     * Reports a match only when both lists hold the same rows in the same order. Each row must
     * have the same set of column names and equal text values, nulls included, but column order
     * within a row is not checked.
     */
    private boolean compareResults(List<Map<String, String>> expected, List<Map<String, String>> actual) {
        if (expected.size() != actual.size()) {
            return false;
        }

        // With the sizes already equal, two empty results count as a match.
        if (expected.isEmpty()) {
            return actual.isEmpty();
        }

        for (int i = 0; i < expected.size(); i++) {
            Map<String, String> rowExpected = expected.get(i);
            Map<String, String> rowActual = actual.get(i);

            // Проверяем, совпадают ли имена столбцов
            if (!rowExpected.keySet().equals(rowActual.keySet())) {
                return false;
            }

            // Проверяем значения в каждом столбце
            for (String column : rowExpected.keySet()) {
                String valExpected = rowExpected.get(column);
                String valActual = rowActual.get(column);

                // Проверяем, не отличаются ли значения (с учетом null)
                if (!Objects.equals(valExpected, valActual)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Collapses whitespace runs to one space, turns double quotes into single quotes, lowercases
     * everything including literals, drops a trailing semicolon and trims. Example: '  SELECT
     * COUNT(*) FROM Orders;  ' becomes 'select count(*) from orders'.
     */
    private String normalize(String input) {
        return input
                .replaceAll("\\s+", " ")
                .replace("\"", "'")
                .toLowerCase()
                .replaceAll(";\\s*$", "")
                .replaceAll("^\\s*", "")
                .replaceAll("\\s*$", "");
    }

    /**
     * Records one attempt twice: first as a row in the local query_attempts table, then as a JSON
     * POST sent on a background thread. A failed send leaves the local row in place.
     */
    private void saveQueryAttempt(int lessonNumber, int questionNumber, String query, boolean isCorrect) {
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        // Сохранение в локальную базу данных
        ContentValues values = new ContentValues();
        // The email is read from encrypted preferences here and again for the JSON body below.
        values.put("email", getCurrentUserEmail());
        values.put("lesson_number", lessonNumber);
        values.put("question_number", questionNumber);
        values.put("user_query", query);
        // Stored as 1 or 0 locally, while the JSON body below carries a boolean.
        values.put("is_correct", isCorrect ? 1 : 0);
        // insert reports failure by returning -1 rather than throwing, so a failed write does not
        // stop the network send below.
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
                    // execute blocks until the server answers, which is why it runs off the main
                    // thread, where Android forbids network calls. Closing the response frees the
                    // connection.
                    client.newCall(request).execute().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        } catch (Exception e) {
            // Catches failures while building the JSON or the request; nothing is retried.
            e.printStackTrace();
        }
    }
    /**
     * Reads current_user_email from the encrypted user_prefs file, which is keyed by a master key
     * from the Android Keystore.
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
            // Any failure to open the encrypted preferences yields the same placeholder used when
            // no email is stored.
            return "unknown@example.com";
        }
    }
}
