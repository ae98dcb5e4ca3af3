/*
 * Runs a three-exercise SQL practice screen on a local SQLite database named PracticeDB, where
 * each exercise checks the learner's typed statement and shows a Russian verdict in its result
 * view. onCreate rebuilds the Products table with four seed rows, and each check runs the
 * learner's statement against that table before judging it. Every statement first passes a keyword
 * filter, and graded attempts are recorded through saveQueryAttempt. saveQueryAttempt stores a row
 * in the query_attempts table and posts the same fields as JSON from a background thread. The
 * first two checks change Products, so both call setupDatabase in finally to restore the seed
 * state for the exercises that follow.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class PracticeLesson7Activity extends AppCompatActivity {
    private EditText answer1, answer2, answer3;
    private TextView result1, result2, result3;
    private Button checkButton1, checkButton2, checkButton3;
    /**
     * Connection opened in onCreate and closed in onDestroy; setupDatabase, checkAnswer2 and
     * checkAnswer3 all use it, while checkAnswer1 and saveQueryAttempt open their own local
     * connections.
     */
    private SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_lesson7);

        answer1 = findViewById(R.id.answer1);
        answer2 = findViewById(R.id.answer2);
        answer3 = findViewById(R.id.answer3);

        result1 = findViewById(R.id.result1);
        result2 = findViewById(R.id.result2);
        result3 = findViewById(R.id.result3);

        checkButton1 = findViewById(R.id.checkButton1);
        checkButton2 = findViewById(R.id.checkButton2);
        checkButton3 = findViewById(R.id.checkButton3);

        // MODE_PRIVATE keeps the database file in app-private storage, and the file is created on
        // first use.
        db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);
        // Runs on every creation of the activity, so Products is rebuilt with the same four rows
        // each time the screen opens.
        setupDatabase();

        checkButton1.setOnClickListener(v -> checkAnswer1());
        checkButton2.setOnClickListener(v -> checkAnswer2());
        checkButton3.setOnClickListener(v -> checkAnswer3());
    }

    /**
     * Resets Products to a known state by dropping it, recreating it and inserting four rows with
     * auto-assigned ids starting at 1. Two of the rows have quantity > 5 and in_stock = 1 (Laptop1
     * with 10 and Monitor with 7), which is the result the third exercise expects.
     */
    private void setupDatabase() {
        try {
            // Удаляем таблицу, если она существует
            db.execSQL("DROP TABLE IF EXISTS Products");

            // Создаем таблицу
            db.execSQL("CREATE TABLE Products (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name TEXT NOT NULL, " +
                    "price REAL, " +
                    "quantity INTEGER, " +
                    "in_stock BOOLEAN)");

            // Добавляем базовые данные
            db.execSQL("INSERT INTO Products (name, price, quantity, in_stock) VALUES " +
                    "('Laptop1', 999.99, 10, 1), " +
                    "('Phone', 499.99, 3, 1), " +
                    "('Tablet', 299.99, 0, 0), " +
                    "('Monitor', 199.99, 7, 1)");
        } catch (Exception e) {
            // Failures are only logged, so the screen stays open even if Products could not be
            // rebuilt.
            e.printStackTrace();
        }
    }

    /**
     * Grades a CREATE TABLE exercise: the learner's statement must rebuild Products with the five
     * expected columns and a NOT NULL name.
     */
    private void checkAnswer1() {
        String userSql = answer1.getText().toString().trim();
        // This local connection shadows the field, so the execSQL calls and the close in finally
        // act on it and not on the shared field.
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        // Rejected text is graded as a wrong attempt and recorded without ever reaching the
        // database.
        if (!isQuerySafe(userSql)) {
            result1.setText("Неверно. Таблица создана, но структура не совпадает");
            result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(7, 1, userSql, false);
            db.close();
            return;
        }

        // The existing table is dropped first so the learner's CREATE TABLE cannot fail with
        // "table already exists".
        try {
            // Удаляем таблицу перед созданием новой
            db.execSQL("DROP TABLE IF EXISTS Products");

            // Выполняем SQL-запрос пользователя
            db.execSQL(userSql);

            // Проверяем, создалась ли таблица
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='Products' COLLATE NOCASE", null);
            // COLLATE NOCASE in the query above lets a table created as "products" or "PRODUCTS"
            // count as created.
            boolean tableCreated = cursor.getCount() > 0;
            cursor.close();

            // This early return happens before any attempt is saved, but the finally block still
            // closes the connection and restores the table.
            if (!tableCreated) {
                result1.setText("Неверно. Таблица не создана.");
                result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                return;
            }

            // Проверяем структуру таблицы
            Cursor tableInfo = db.rawQuery("PRAGMA table_info(Products)", null);
            boolean structureCorrect = true;

            // Insertion order is kept so the checks run column by column in this order and stop at
            // the first mismatch.
            Map<String, String> expectedColumns = new LinkedHashMap<>();
            expectedColumns.put("id", "INTEGER");
            expectedColumns.put("name", "TEXT");
            expectedColumns.put("price", "REAL");
            expectedColumns.put("quantity", "INTEGER");
            expectedColumns.put("in_stock", "BOOLEAN");

            Map<String, String> actualColumns = new LinkedHashMap<>();
            Map<String, Boolean> notNullColumns = new HashMap<>();

            while (tableInfo.moveToNext()) {
                // Names are lowercased so "Name" matches the "name" key. Types are uppercased, and
                // the comparison below also ignores case.
                String columnName = tableInfo.getString(tableInfo.getColumnIndexOrThrow("name")).toLowerCase();
                String columnType = tableInfo.getString(tableInfo.getColumnIndexOrThrow("type")).toUpperCase();
                int notNull = tableInfo.getInt(tableInfo.getColumnIndexOrThrow("notnull"));

                actualColumns.put(columnName, columnType);
                notNullColumns.put(columnName, notNull == 1);
            }

            tableInfo.close();

            // Проверяем наличие всех необходимых столбцов и их типы
            for (Map.Entry<String, String> entry : expectedColumns.entrySet()) {
                String columnName = entry.getKey();
                String expectedType = entry.getValue();

                // The declared type must match exactly apart from case, so "INT" for id or
                // "VARCHAR" for name fails. Extra columns beyond the five are never examined.
                if (!actualColumns.containsKey(columnName) ||
                        !actualColumns.get(columnName).equalsIgnoreCase(expectedType)) {
                    structureCorrect = false;
                    break;
                }

                // Проверяем, что столбец name имеет ограничение NOT NULL
                if (columnName.equals("name") && !notNullColumns.get("name")) {
                    structureCorrect = false;
                    break;
                }
            }

            // Both branches record the attempt with the computed flag; only the message and its
            // colour differ.
            if (structureCorrect) {
                result1.setText("Правильно! ✔");
                result1.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
                saveQueryAttempt(7, 1, userSql, structureCorrect);
            } else {
                result1.setText("Неверно. Таблица создана, но структура не совпадает");
                result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(7, 1, userSql, structureCorrect);
            }

        } catch (Exception e) {
            result1.setText("Ошибка");
            result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
        } finally {
            // Closing the local connection and then calling setupDatabase, which uses the field
            // connection, puts the seed rows back for the other two exercises.
            db.close();
            // Восстанавливаем базу данных для остальных заданий
            setupDatabase();
        }
    }

    /**
     * Grades an INSERT exercise. The learner's statement runs on the shared connection, and the
     * check then looks for a row named exactly 'Laptop', which the seed row 'Laptop1' does not
     * match.
     */
    private void checkAnswer2() {
        String userSql = answer2.getText().toString().trim();

        if (!isQuerySafe(userSql)) {
            result2.setText("Неверно. Данные добавлены, но значения не совпадают");
            result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(7, 2, userSql, false);
            return;
        }

        // An SQL error from the learner's statement or from reading the row jumps to the catch,
        // which shows "Ошибка" and saves no attempt.
        try {
            // Выполняем SQL-запрос пользователя
            db.execSQL(userSql);

            // Проверяем, добавились ли данные
            Cursor cursor = db.rawQuery("SELECT * FROM Products WHERE name = 'Laptop'", null);

            // With no matching row the method returns without saving, and finally still restores
            // the table.
            if (cursor.getCount() == 0) {
                result2.setText("Неверно. Запись не добавлена");
                result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                cursor.close();
                return;
            }

            // If several 'Laptop' rows exist, only the first one returned is checked.
            cursor.moveToFirst();
            double price = cursor.getDouble(cursor.getColumnIndexOrThrow("price"));
            int quantity = cursor.getInt(cursor.getColumnIndexOrThrow("quantity"));
            boolean inStock = cursor.getInt(cursor.getColumnIndexOrThrow("in_stock")) == 1;
            cursor.close();

            // Проверяем значения
            if (Math.abs(price - 999.99) < 0.01 && quantity == 10 && inStock) {
                result2.setText("Правильно! ✔");
                result2.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
            } else {
                result2.setText("Неверно. Данные добавлены, но значения не совпадают");
                result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            }
            // The price passes within 0.01, so 999.985 is accepted (difference 0.005) but 999.98
            // is not (difference 0.01). in_stock must read back as exactly 1.
            saveQueryAttempt(7, 2, userSql, Math.abs(price - 999.99) < 0.01 && quantity == 10 && inStock);

        } catch (Exception e) {
            result2.setText("Ошибка");
            result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
        } finally {
            // Восстанавливаем базу данных
            setupDatabase();
        }
    }

    /**
     * Grades a SELECT exercise by running the learner's query and a reference query on the shared
     * connection and comparing their rows. On the seed data the reference returns Laptop1 and
     * Monitor with their prices.
     */
    private void checkAnswer3() {
        String userSql = answer3.getText().toString().trim();

        if (!isQuerySafe(userSql)) {
            result3.setText("Неверно. Результат не совпадает с ожидаемым");
            result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(7, 3, userSql, false);
            return;
        }

        // Выполняем SQL-запрос пользователя и ожидаемый SQL-запрос
        String expectedSql = "SELECT name, price FROM Products WHERE quantity > 5 AND in_stock = 1";
        // Try-with-resources closes both cursors even when the comparison throws. Because this
        // check changes nothing, setupDatabase is not called afterwards.
        try (Cursor userCursor = db.rawQuery(userSql, null);
             Cursor expectedCursor = db.rawQuery(expectedSql, null)) {

            // Сравниваем результаты
            boolean isCorrect = compareCursors(userCursor, expectedCursor);

            if (isCorrect) {
                result3.setText("Правильно! ✔");
                result3.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
                saveQueryAttempt(7, 3, userSql, isCorrect);
            } else {
                result3.setText("Неверно. Результат не совпадает с ожидаемым");
                result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(7, 3, userSql, isCorrect);
            }

        } catch (Exception e) {
            result3.setText("Ошибка");
            result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
        }

    }

    /**
     * Screens the learner's text by substring search over the lowercased input. Any listed word
     * anywhere fails the check, even inside a longer identifier or a quoted literal. For example,
     * a query mentioning a column "updated_at" is rejected because it contains "update".
     */
    private boolean isQuerySafe(String sql) {
        // Запрещенные операции
        String[] forbidden = {
                // Изменяющие операции
                "drop",           // DROP TABLE
                "alter",          // ALTER TABLE
                "pragma",         // PRAGMA operations
                "attach",         // ATTACH DATABASE
                "detach",         // DETACH DATABASE
                "update",         // UPDATE
                "delete",         // DELETE
                "replace",        // REPLACE INTO
                "vacuum",         // VACUUM
                "reindex",        // REINDEX
                "grant",          // GRANT
                "revoke",         // REVOKE
                "rollback",       // ROLLBACK
                "commit",         // COMMIT
                "savepoint",      // SAVEPOINT

                // Служебные операции
                "explain",        // EXPLAIN/EXPLAIN QUERY PLAN
                "union",          // UNION/UNION ALL
                "sqlite_",        // Доступ к системным таблицам

                // Комментарии
                "--",             // Однострочные комментарии
                "/*",             // Начало многострочного комментария
                "*/"              // Конец многострочного комментария
        };

        // Lowercasing once lets every lowercase entry in the list match any mix of letter case in
        // the input.
        String sqlLower = sql.toLowerCase();

        for (String keyword : forbidden) {
            if (sqlLower.contains(keyword)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares two result sets without regard to row order: row counts and column counts must
     * match, and each row is flattened into its column values joined with "|".
     */
    private boolean compareCursors(Cursor cursor1, Cursor cursor2) {
        if (cursor1.getCount() != cursor2.getCount()) return false;

        int columnCount = cursor1.getColumnCount();
        if (columnCount != cursor2.getColumnCount()) return false;

        List<String> results1 = new ArrayList<>();
        List<String> results2 = new ArrayList<>();

        while (cursor1.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < columnCount; i++) {
                // Each value is read as a string, so 999.99 stored as REAL and the same text
                // compare by their string forms.
                row.append(cursor1.getString(i)).append("|");
            }
            results1.add(row.toString());
        }

        while (cursor2.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < columnCount; i++) {
                row.append(cursor2.getString(i)).append("|");
            }
            results2.add(row.toString());
        }

        // Containment both ways with equal counts treats the results as equal when they hold the
        // same distinct rows in any order. For example, Monitor then Laptop1 matches Laptop1 then
        // Monitor.
        return results1.containsAll(results2) && results2.containsAll(results1);
    }

    /**
     * Records one graded attempt twice: as a row in query_attempts in the local database and as a
     * JSON POST to the practice server.
     */
    private void saveQueryAttempt(int lessonNumber, int questionNumber, String query, boolean isCorrect) {
        // A separate short-lived connection is opened and closed here, so calling this method does
        // not disturb the field connection.
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);
        ContentValues values = new ContentValues();
        values.put("email", getCurrentUserEmail());
        values.put("lesson_number", lessonNumber);
        values.put("question_number", questionNumber);
        values.put("user_query", query);
        values.put("is_correct", isCorrect ? 1 : 0);

        // Сохраняем в локальную БД
        db.insert("query_attempts", null, values);
        // SQLiteDatabase.insert reports an error by returning -1 rather than throwing, so a failed
        // local insert does not stop the network send below.
        db.close();

        // Отправляем данные на сервер
        try {
            // The outer try covers JSONObject.put and request building, whose exceptions are
            // logged without affecting the on-screen verdict.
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
                    .url("https://practice-server.example/save_attempt")
                    .post(body)
                    .build();

            // The blocking execute call runs on a new thread because Android throws
            // NetworkOnMainThreadException for network use on the UI thread.
            new Thread(() -> {
                try {
                    // The response is closed immediately to release its connection, since its body
                    // is not read.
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
     * Reads the signed-in user's email from the encrypted "user_prefs" preferences. The master key
     * is created in the Android Keystore on first use, or reused if it already exists.
     */
    private String getCurrentUserEmail() {
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

            SharedPreferences sharedPrefs = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

        // A fixed fallback address is returned when the key is absent, and the catch returns the
        // same value if the keystore or preferences cannot be opened.
        return sharedPrefs.getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            e.printStackTrace();
            return "unknown@example.com"; // Fallback в случае ошибки
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before onCreate assigned the field.
        if (db != null) db.close();
    }
}
