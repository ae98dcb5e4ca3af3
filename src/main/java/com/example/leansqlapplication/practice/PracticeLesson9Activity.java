/*
 * Presents three SQL join exercises, checking each answer by running it against a fixed SQLite
 * practice database and comparing its result with a reference query. onCreate rebuilds the tables
 * in PracticeDB, then wires each button to its checker. Each checker screens the typed SQL with
 * isQuerySafe, runs the reference and user queries, and compares them with compareCursors. Graded
 * attempts go to saveQueryAttempt, which stores a row locally and posts the same data as JSON on a
 * background thread. The user email comes from getCurrentUserEmail.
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

public class PracticeLesson9Activity extends AppCompatActivity {
    private EditText answer1, answer2, answer3;
    private TextView result1, result2, result3;
    private Button checkButton1, checkButton2, checkButton3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_lesson9);

        // Инициализация UI
        answer1 = findViewById(R.id.answer1);
        answer2 = findViewById(R.id.answer2);
        answer3 = findViewById(R.id.answer3);
        result1 = findViewById(R.id.result1);
        result2 = findViewById(R.id.result2);
        result3 = findViewById(R.id.result3);
        checkButton1 = findViewById(R.id.checkButton1);
        checkButton2 = findViewById(R.id.checkButton2);
        checkButton3 = findViewById(R.id.checkButton3);

        // Инициализация БД
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);
        initializeDatabase(db);
        db.close();

        // Each checker opens and closes its own connection instead of reusing this one, which is
        // already closed here.
        checkButton1.setOnClickListener(v -> checkAnswer1());
        checkButton2.setOnClickListener(v -> checkAnswer2());
        checkButton3.setOnClickListener(v -> checkAnswer3());
    }

    /**
     * Drops and recreates the three exercise datasets in the given open database. Each part drops
     * its tables first so that CREATE TABLE does not fail on a later launch.
     */
    private void initializeDatabase(SQLiteDatabase db) {
        // Пример 1: связь между заказами, клиентами и товарами
        db.execSQL("DROP TABLE IF EXISTS orders");
        db.execSQL("DROP TABLE IF EXISTS customers");
        db.execSQL("DROP TABLE IF EXISTS products");

        db.execSQL("CREATE TABLE customers (id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE products (id INTEGER PRIMARY KEY, name TEXT)");
        // The orders table has no foreign-key constraints, so the joins in the first exercise
        // depend only on matching id values.
        db.execSQL("CREATE TABLE orders (id INTEGER PRIMARY KEY, customer_id INTEGER, product_id INTEGER, quantity INTEGER)");

        db.execSQL("INSERT INTO customers VALUES (1, 'Алексей'), (2, 'Мария')");
        db.execSQL("INSERT INTO products VALUES (1, 'Ноутбук'), (2, 'Телефон')");
        // Each order row matches one customer and one product, so the reference inner join returns
        // both orders as 2 rows.
        db.execSQL("INSERT INTO orders VALUES (1, 1, 2, 3), (2, 2, 1, 1)");

        // Пример 2: студенты и группы
        db.execSQL("DROP TABLE IF EXISTS students");
        db.execSQL("DROP TABLE IF EXISTS students_groups");

        db.execSQL("CREATE TABLE students_groups (id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE students (id INTEGER PRIMARY KEY, name TEXT, group_id INTEGER)");

        db.execSQL("INSERT INTO students_groups VALUES (1, 'Группа A'), (2, 'Группа B')");
        // Both students have a group that exists, so the left join in the second exercise returns
        // 2 rows with no null group names.
        db.execSQL("INSERT INTO students VALUES (1, 'Иван', 1), (2, 'Елена', 2)");

        // Пример 3: перекрёстное соединение сотрудников и отделов
        db.execSQL("DROP TABLE IF EXISTS employees");
        db.execSQL("DROP TABLE IF EXISTS departments");

        db.execSQL("CREATE TABLE employees (id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE departments (id INTEGER PRIMARY KEY, name TEXT)");

        // Two employees and two departments give a cross join of 2 × 2 = 4 rows.
        db.execSQL("INSERT INTO employees VALUES (1, 'Сергей'), (2, 'Анна')");
        db.execSQL("INSERT INTO departments VALUES (1, 'Отдел продаж'), (2, 'IT отдел')");
    }

    /**
     * Grades the first exercise, an inner join of orders with customers and products. The second
     * and third checkers follow the same flow and differ only in their views and reference query.
     */
    private void checkAnswer1() {
        String userSql = answer1.getText().toString().trim();
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        try {
            String referenceSql = "SELECT orders.id, customers.name, products.name, orders.quantity " +
                    "FROM orders " +
                    "INNER JOIN customers ON orders.customer_id = customers.id " +
                    "INNER JOIN products ON orders.product_id = products.id";

            // The screen runs before any user SQL reaches rawQuery. A rejected query is recorded
            // as a wrong attempt without being executed.
            if (!isQuerySafe(userSql)) {
                result1.setText("Неверно");
                result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(9, 1, userSql, false);
                return;
            }

            // Try-with-resources closes both cursors before the finally block closes the database,
            // including on the early return above.
            try (Cursor referenceCursor = db.rawQuery(referenceSql, null);
                 Cursor userCursor = db.rawQuery(userSql, null)) {

                boolean isCorrect = compareCursors(referenceCursor, userCursor);

                if (isCorrect) {
                    result1.setText("Правильно! ✔");
                    result1.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
                    saveQueryAttempt(9, 1, userSql, true);
                } else {
                    result1.setText("Неверно");
                    result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                    saveQueryAttempt(9, 1, userSql, false);
                }
            }
        } catch (Exception e) {
            // Any SQL or runtime error is shown with its message. No attempt is saved on this
            // path.
            result1.setText("Ошибка выполнения запроса: " + e.getMessage());
            result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
        } finally {
            db.close();
        }
    }

    /**
     * Grades the second exercise. A left join keeps every student even if the group id has no
     * match.
     */
    private void checkAnswer2() {
        String userSql = answer2.getText().toString().trim();
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        try {
            String referenceSql = "SELECT students.name, students_groups.name " +
                    "FROM students " +
                    "LEFT JOIN students_groups ON students.group_id = students_groups.id";

            if (!isQuerySafe(userSql)) {
                result2.setText("Неверно");
                result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(9, 2, userSql, false);
                return;
            }

            try (Cursor referenceCursor = db.rawQuery(referenceSql, null);
                 Cursor userCursor = db.rawQuery(userSql, null)) {

                boolean isCorrect = compareCursors(referenceCursor, userCursor);

                if (isCorrect) {
                    result2.setText("Правильно! ✔");
                    result2.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
                    saveQueryAttempt(9, 2, userSql, true);
                } else {
                    result2.setText("Неверно");
                    result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                    saveQueryAttempt(9, 2, userSql, false);
                }
            }
        } catch (Exception e) {
            result2.setText("Ошибка выполнения запроса: " + e.getMessage());
            result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
        } finally {
            db.close();
        }
    }

    /**
     * Grades the third exercise, which expects every pairing of employees and departments.
     */
    private void checkAnswer3() {
        String userSql = answer3.getText().toString().trim();
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        try {
            String referenceSql = "SELECT e.name, d.name FROM employees e CROSS JOIN departments d";

            if (!isQuerySafe(userSql)) {
                result3.setText("Неверно");
                result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(9, 3, userSql, false);
                return;
            }

            try (Cursor referenceCursor = db.rawQuery(referenceSql, null);
                 Cursor userCursor = db.rawQuery(userSql, null)) {

                boolean isCorrect = compareCursors(referenceCursor, userCursor);

                if (isCorrect) {
                    result3.setText("Правильно! ✔");
                    result3.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
                    saveQueryAttempt(9, 3, userSql, true);
                } else {
                    result3.setText("Неверно");
                    result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                    saveQueryAttempt(9, 3, userSql, false);
                }
            }
        } catch (Exception e) {
            result3.setText("Ошибка выполнения запроса: " + e.getMessage());
            result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
        } finally {
            db.close();
        }
    }

    /**
     * Rejects a query if its lower-cased text contains any listed fragment anywhere, including
     * inside identifiers or string literals. For example, a column named updated_at would be
     * rejected because it contains "update". Comment markers are listed alongside the keywords.
     */
    private boolean isQuerySafe(String sql) {
        String lowerSql = sql.toLowerCase();
        String[] forbiddenKeywords = {
                "drop", "alter", "pragma", "attach", "detach",
                "insert", "update", "delete", "replace", "create",
                "vacuum", "reindex", "grant", "revoke",
                "rollback", "commit", "savepoint", "explain",
                "union", "sqlite_", "--", "/*", "*/"
        };

        for (String keyword : forbiddenKeywords) {
            if (lowerSql.contains(keyword)) return false;
        }
        return true;
    }

    /**
     * Treats two results as equal only if they have the same column count, the same column names
     * ignoring case, the same row count, and equal string values in the same row order. Because
     * rows are compared position by position, a correct query whose rows come back in a different
     * order fails.
     */
    private boolean compareCursors(Cursor c1, Cursor c2) {
        if (c1.getColumnCount() != c2.getColumnCount()) return false;
        for (int i = 0; i < c1.getColumnCount(); i++) {
            if (!c1.getColumnName(i).equalsIgnoreCase(c2.getColumnName(i))) return false;
        }
        // Cursor.getCount runs each query to completion, so a row-count mismatch is found before
        // any values are read.
        if (c1.getCount() != c2.getCount()) return false;

        // Both cursors start before the first row. The row counts are already equal, so the loop
        // advances both in lockstep through every row.
        while (c1.moveToNext() && c2.moveToNext()) {
            for (int i = 0; i < c1.getColumnCount(); i++) {
                // Values are compared as text from getString. For example, an integer 3 and the
                // text "3" both read as "3" and count as equal.
                if (!c1.getString(i).equals(c2.getString(i))) return false;
            }
        }
        return true;
    }

    /**
     * Records one graded attempt in two places. First it inserts a row into query_attempts in
     * PracticeDB, with the correct flag stored as 1 or 0. Then it sends the same fields as JSON,
     * where the flag is a boolean.
     */
    private void saveQueryAttempt(int lessonNumber, int questionNumber, String query, boolean isCorrect) {
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);
        ContentValues values = new ContentValues();
        values.put("email", getCurrentUserEmail());
        values.put("lesson_number", lessonNumber);
        values.put("question_number", questionNumber);
        values.put("user_query", query);
        values.put("is_correct", isCorrect ? 1 : 0);
        // The insert result is not checked. If the table cannot take the row, the network send
        // below still happens.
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

            RequestBody body = RequestBody.create(
                    json.toString(),
                    MediaType.get("application/json; charset=utf-8")
            );
            Request request = new Request.Builder()
                    .url("https://practice-api.example/save_attempt")
                    .post(body)
                    .build();

            // The blocking execute call runs on a new thread because Android forbids network calls
            // on the main thread. Failures are only printed, and the response body is closed
            // without being read.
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

    /**
     * Reads the current user's email from encrypted shared preferences under a master key from the
     * Android keystore. If the key is absent, or if creating the key or the preferences throws, it
     * returns a fixed fallback value, so it never returns null.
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
