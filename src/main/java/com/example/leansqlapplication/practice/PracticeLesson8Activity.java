package com.example.leansqlapplication.practice;

import android.content.ContentValues;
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

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class PracticeLesson8Activity extends AppCompatActivity {

    /**
     * The suffix 3 fields belong to the second exercise, which is recorded as question 2 when
     * saved.
     */
    private EditText answer1, answer3;
    private TextView result1, result3;
    private Button checkButton1, checkButton3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_lesson8);

        answer1 = findViewById(R.id.answer1);
        answer3 = findViewById(R.id.answer3);
        result1 = findViewById(R.id.result1);
        result3 = findViewById(R.id.result3);
        checkButton1 = findViewById(R.id.checkButton1);
        checkButton3 = findViewById(R.id.checkButton3);

        // Each listener runs its checker on the UI thread, so all database work for a check
        // happens synchronously on a click.
        checkButton1.setOnClickListener(v -> checkAnswer1());
        checkButton3.setOnClickListener(v -> checkAnswer3());
    }

    /**
     * Grades a CREATE TABLE Students statement; passing needs all seven schema checks below, and a
     * failure lists every check that did not hold.
     */
    private void checkAnswer1() {
        String userSql = answer1.getText().toString().trim();
        // A fresh handle per check; every exit path below closes it, either directly or through
        // the finally block.
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        // Filtered text is reported as wrong and recorded as a failed attempt without touching the
        // schema.
        if (!isQuerySafe(userSql)) {
            result1.setText("Неверно");
            result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(8, 1, userSql, false);
            db.close();
            return;
        }

        try {
            // Removes any Students table left by an earlier try, so the learner's CREATE TABLE
            // does not fail on an existing table and the checks read only the new definition.
            db.execSQL("DROP TABLE IF EXISTS Students");
            // Any SQL error from the learner's text throws here and ends in the generic error
            // message, with no attempt saved.
            db.execSQL(userSql);

            // Проверка на существование таблицы
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='Students' COLLATE NOCASE", null);
            boolean exists = cursor.getCount() > 0;
            cursor.close();

            // Reached when the statement ran but created a differently named table; this return
            // saves no attempt, and the finally block still closes the database.
            if (!exists) {
                result1.setText("Неверно. Таблица не создана.");
                result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                return;
            }

            // Получаем информацию о структуре таблицы
            Cursor info = db.rawQuery("PRAGMA table_info(Students)", null);
            // Insertion order fixes the order of comparison; only these five columns are checked,
            // so extra columns neither pass nor fail anything.
            Map<String, String> expectedColumns = new LinkedHashMap<>();
            expectedColumns.put("id", "INTEGER");
            expectedColumns.put("name", "TEXT");
            expectedColumns.put("age", "INTEGER");
            expectedColumns.put("email", "TEXT");
            expectedColumns.put("group_id", "INTEGER");

            Map<String, String> actualColumns = new LinkedHashMap<>();
            Map<String, Boolean> notNullMap = new HashMap<>();
            boolean idIsPK = false;
            boolean idIsAutoincrement = false;

            while (info.moveToNext()) {
                String name = info.getString(info.getColumnIndexOrThrow("name"));
                String type = info.getString(info.getColumnIndexOrThrow("type"));
                int notnull = info.getInt(info.getColumnIndexOrThrow("notnull"));
                int pk = info.getInt(info.getColumnIndexOrThrow("pk"));

                // Keys are lowercased and declared types uppercased, so a column declared as Name
                // integer is stored as name to INTEGER and still compares equal.
                actualColumns.put(name.toLowerCase(), type.toUpperCase());
                notNullMap.put(name.toLowerCase(), notnull == 1);

                // The pk field of table_info is nonzero for each column in the primary key, so id
                // also counts when it is part of a composite key.
                if (name.equalsIgnoreCase("id") && pk > 0) {
                    idIsPK = true;

                    // Проверяем AUTOINCREMENT через sqlite_master
                    Cursor autoincCursor = db.rawQuery(
                            "SELECT sql FROM sqlite_master WHERE type='table' AND name='Students' COLLATE NOCASE", null);
                    if (autoincCursor.moveToFirst()) {
                        String createSql = autoincCursor.getString(0).toLowerCase();
                        idIsAutoincrement = createSql.contains("autoincrement");
                    }
                    autoincCursor.close();
                }
            }
            info.close();

            // Проверка CHECK (age >= 16)
            boolean hasAgeCheck = false;
            Cursor checkCursor = db.rawQuery("SELECT sql FROM sqlite_master WHERE type='table' AND name='Students' COLLATE NOCASE", null);
            if (checkCursor.moveToFirst()) {
                String createSql = checkCursor.getString(0).toLowerCase();
                hasAgeCheck = createSql.contains("check(age >= 16)") || createSql.contains("check (age >= 16)");
            }
            checkCursor.close();

            // Проверка UNIQUE для email
            boolean emailIsUnique = false;
            Cursor tableCursor = db.rawQuery("SELECT sql FROM sqlite_master WHERE type='table' AND name='Students' COLLATE NOCASE", null);
            if (tableCursor.moveToFirst()) {
                String createSql = tableCursor.getString(0).toLowerCase();
                // (?s) lets the dot cross line breaks, so a CREATE statement written over several
                // lines still matches; this covers email TEXT UNIQUE and a table-level
                // UNIQUE(email).
                emailIsUnique = createSql.matches("(?s).*email\\s+text\\s+unique.*") ||
                        createSql.matches("(?s).*unique\\s*\\(\\s*email\\s*\\).*");
            }
            tableCursor.close();

            // Fallback for other forms: SQLite backs each UNIQUE constraint with an automatic
            // index, so a unique index on email also satisfies the check.
            if (!emailIsUnique) {
                Cursor indexCursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='index' AND tbl_name='Students' COLLATE NOCASE", null);
                while (indexCursor.moveToNext() && !emailIsUnique) {
                    String indexName = indexCursor.getString(0);
                    // index_info lists the columns of one index, while index_list supplies its
                    // unique flag in column 2, matched by name in column 1.
                    Cursor indexInfo = db.rawQuery("PRAGMA index_info(" + indexName + ")", null);
                    while (indexInfo.moveToNext()) {
                        String colName = indexInfo.getString(indexInfo.getColumnIndexOrThrow("name"));
                        if (colName.equalsIgnoreCase("email")) {
                            Cursor indexList = db.rawQuery("PRAGMA index_list('Students')", null);
                            while (indexList.moveToNext()) {
                                if (indexList.getString(1).equals(indexName) && indexList.getInt(2) == 1) {
                                    emailIsUnique = true;
                                    break;
                                }
                            }
                            indexList.close();
                        }
                    }
                    indexInfo.close();
                }
                indexCursor.close();
            }

            // Проверка FOREIGN KEY (group_id REFERENCES groups(id))
            boolean hasForeignKey = false;
            // Each row of foreign_key_list describes one referencing column: from is the local
            // column, table and to the referenced table and column.
            Cursor fkCursor = db.rawQuery("PRAGMA foreign_key_list(Students)", null);
            while (fkCursor.moveToNext()) {
                String from = fkCursor.getString(fkCursor.getColumnIndexOrThrow("from"));
                String to = fkCursor.getString(fkCursor.getColumnIndexOrThrow("to"));
                String table = fkCursor.getString(fkCursor.getColumnIndexOrThrow("table"));
                if (from.equalsIgnoreCase("group_id") && to.equalsIgnoreCase("id") &&
                        table.equalsIgnoreCase("groups")) {
                    hasForeignKey = true;
                    break;
                }
            }
            fkCursor.close();

            // Проверка всех колонок
            boolean columnsMatch = true;
            // A missing column gives null from the map, and equalsIgnoreCase(null) is false, so an
            // absent column counts as a type mismatch just like VARCHAR in place of TEXT.
            for (Map.Entry<String, String> entry : expectedColumns.entrySet()) {
                String column = entry.getKey();
                String expectedType = entry.getValue();
                String actualType = actualColumns.get(column);
                if (!expectedType.equalsIgnoreCase(actualType)) {
                    columnsMatch = false;
                    break;
                }
            }

            // Boolean.TRUE.equals keeps an absent name column from throwing on unboxing; it simply
            // fails the check.
            boolean nameIsNotNull = Boolean.TRUE.equals(notNullMap.get("name"));

            if (columnsMatch && idIsPK && idIsAutoincrement && nameIsNotNull &&
                    hasAgeCheck && emailIsUnique && hasForeignKey) {
                result1.setText("Правильно! ✔");
                result1.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
                saveQueryAttempt(8, 1, userSql, true);
            } else {
                saveQueryAttempt(8, 1, userSql, false);
                // The message is built only from failed checks, one line each, in the same order
                // as the checks.
                StringBuilder errorMsg = new StringBuilder("Неверно. Проблемы:");
                if (!columnsMatch) errorMsg.append("\n- Неправильные типы столбцов");
                if (!idIsPK) errorMsg.append("\n- id не PRIMARY KEY");
                if (!idIsAutoincrement) errorMsg.append("\n- id не AUTOINCREMENT");
                if (!nameIsNotNull) errorMsg.append("\n- name не NOT NULL");
                if (!hasAgeCheck) errorMsg.append("\n- Нет CHECK(age >= 16)");
                if (!emailIsUnique) errorMsg.append("\n- email не UNIQUE");
                if (!hasForeignKey) errorMsg.append("\n- Нет FOREIGN KEY (group_id REFERENCES groups(id))");

                result1.setText(errorMsg.toString());
                result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            }

        } catch (Exception e) {
            // Any exception in the block, including a syntax error in the learner's statement,
            // lands here without saving an attempt.
            result1.setText("Ошибка");
            result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
        } finally {
            db.close();
        }
    }

    /**
     * Grades a CREATE TABLE Orders statement; it follows the same drop, execute and inspect
     * sequence as the first checker, but tests defaults instead of CHECK, UNIQUE and
     * AUTOINCREMENT.
     */
    private void checkAnswer3() {
        String userSql = answer3.getText().toString().trim();
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        if (!isQuerySafe(userSql)) {
            result3.setText("Неверно");
            result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            // This exercise is stored as question 2 even though its views use the suffix 3.
            saveQueryAttempt(8, 2, userSql, false);
            db.close();
            return;
        }

        try {
            // Dropping first lets the same statement be checked repeatedly; without it a second
            // try would fail with table already exists.
            db.execSQL("DROP TABLE IF EXISTS Orders");
            db.execSQL(userSql);

            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='Orders' COLLATE NOCASE", null);
            boolean exists = cursor.getCount() > 0;
            cursor.close();

            if (!exists) {
                result3.setText("Неверно. Таблица не создана.");
                result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                return;
            }

            Cursor info = db.rawQuery("PRAGMA table_info(Orders)", null);

            // Only these four columns are compared, each against its exact declared type.
            Map<String, String> expectedColumns = new LinkedHashMap<>();
            expectedColumns.put("id", "INTEGER");
            expectedColumns.put("product_id", "INTEGER");
            expectedColumns.put("quantity", "INTEGER");
            expectedColumns.put("order_date", "TEXT");

            Map<String, String> actualColumns = new LinkedHashMap<>();
            Map<String, Boolean> notNullMap = new HashMap<>();
            Map<String, String> defaultsMap = new HashMap<>();
            boolean idIsPK = false;

            while (info.moveToNext()) {
                String name = info.getString(info.getColumnIndexOrThrow("name"));
                String type = info.getString(info.getColumnIndexOrThrow("type")).toUpperCase();
                int notnull = info.getInt(info.getColumnIndexOrThrow("notnull"));
                // dflt_value is null when a column has no DEFAULT, so only columns that declare
                // one enter the defaults map.
                String dflt = info.getString(info.getColumnIndexOrThrow("dflt_value"));
                int pk = info.getInt(info.getColumnIndexOrThrow("pk"));

                actualColumns.put(name.toLowerCase(), type);
                notNullMap.put(name.toLowerCase(), notnull == 1);
                if (dflt != null) {
                    defaultsMap.put(name.toLowerCase(), dflt.toLowerCase());
                }

                if (name.equalsIgnoreCase("id") && pk > 0) {
                    idIsPK = true;
                }
            }
            info.close();

            // table_info returns the default as written, so DEFAULT 1 gives 1 and DEFAULT (1)
            // gives (1); both are accepted, while DEFAULT '1' is not.
            boolean quantityDefaultOK = defaultsMap.containsKey("quantity") &&
                    (defaultsMap.get("quantity").equals("1") || defaultsMap.get("quantity").equals("(1)"));
            // Lowercasing makes DEFAULT CURRENT_DATE match, and a default written as (date('now'))
            // also passes because contains is used rather than equals.
            boolean dateDefaultOK = defaultsMap.containsKey("order_date") &&
                    (defaultsMap.get("order_date").contains("current_date") || defaultsMap.get("order_date").contains("date('now')"));

            // A product_id without NOT NULL, or no product_id at all, fails this check instead of
            // throwing.
            boolean productIdNotNull = Boolean.TRUE.equals(notNullMap.get("product_id"));

            boolean hasForeignKey = false;
            Cursor fkCursor = db.rawQuery("PRAGMA foreign_key_list(Orders)", null);
            while (fkCursor.moveToNext()) {
                String from = fkCursor.getString(fkCursor.getColumnIndexOrThrow("from"));
                String to = fkCursor.getString(fkCursor.getColumnIndexOrThrow("to"));
                String table = fkCursor.getString(fkCursor.getColumnIndexOrThrow("table"));
                // The key must go from product_id to the id column of a table named products,
                // compared without regard to case.
                if (from.equalsIgnoreCase("product_id") && to.equalsIgnoreCase("id") && table.equalsIgnoreCase("products")) {
                    hasForeignKey = true;
                    break;
                }
            }
            fkCursor.close();

            boolean columnsMatch = true;
            for (Map.Entry<String, String> entry : expectedColumns.entrySet()) {
                String column = entry.getKey();
                String expectedType = entry.getValue();
                String actualType = actualColumns.get(column);

                if (!expectedType.equalsIgnoreCase(actualType)) {
                    columnsMatch = false;
                    break;
                }
            }

            // All six checks must hold; the message in the else branch names each one that failed.
            if (columnsMatch && idIsPK && productIdNotNull && quantityDefaultOK && dateDefaultOK && hasForeignKey) {
                result3.setText("Правильно! ✔");
                result3.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
                saveQueryAttempt(8, 2, userSql, true);
            } else {
                StringBuilder errorMsg = new StringBuilder("Неверно. Проблемы:");
                if (!columnsMatch) errorMsg.append("\n- Неправильные типы столбцов");
                if (!idIsPK) errorMsg.append("\n- id не PRIMARY KEY");
                if (!productIdNotNull) errorMsg.append("\n- product_id не NOT NULL");
                if (!quantityDefaultOK) errorMsg.append("\n- Нет DEFAULT 1 для quantity");
                if (!dateDefaultOK) errorMsg.append("\n- Нет DEFAULT current_date для order_date");
                if (!hasForeignKey) errorMsg.append("\n- Нет FOREIGN KEY (product_id REFERENCES products(id))");

                result3.setText(errorMsg.toString());
                result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(8, 2, userSql, false);
            }

        } catch (Exception e) {
            result3.setText("Ошибка");
            result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
        } finally {
            db.close();
        }
    }

    /**
     * Accepts the text only when none of the listed words or comment markers occurs anywhere in
     * it, as a plain substring; for example a column named updated_at contains update and is
     * rejected.
     */
    private boolean isQuerySafe(String sql) {
        // Lowercasing first makes the test case-insensitive, so DROP and Drop are caught alike.
        String lower = sql.toLowerCase();
        return !lower.contains("drop") &&
                !lower.contains("alter") &&
                !lower.contains("pragma") &&
                !lower.contains("attach") &&
                !lower.contains("detach") &&
                !lower.contains("insert") &&
                !lower.contains("update") &&
                !lower.contains("delete") &&
                !lower.contains("replace") &&
                !lower.contains("select") &&
                !lower.contains("vacuum") &&
                !lower.contains("reindex") &&
                !lower.contains("grant") &&
                !lower.contains("revoke") &&
                !lower.contains("rollback") &&
                !lower.contains("commit") &&
                !lower.contains("savepoint") &&
                !lower.contains("explain") &&
                !lower.contains("union") &&
                !lower.contains("sqlite_") &&
                !lower.contains("--") &&
                !lower.contains("/*") &&
                !lower.contains("*/");
    }

    /**
     * Stores one attempt row locally, then sends the same fields to a remote endpoint; the upload
     * does not affect the local insert or the caller.
     */
    private void saveQueryAttempt(int lessonNumber, int questionNumber, String query, boolean isCorrect) {
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);
        ContentValues values = new ContentValues();
        // The email lookup runs twice per call, once here and once for the JSON body.
        values.put("email", getCurrentUserEmail());
        values.put("lesson_number", lessonNumber);
        values.put("question_number", questionNumber);
        values.put("user_query", query);
        values.put("is_correct", isCorrect ? 1 : 0);

        // SQLiteDatabase.insert reports a failure by returning -1 rather than throwing, and the
        // result is not checked here.
        db.insert("query_attempts", null, values);
        db.close();

        // Отправка на сервер
        try {
            // is_correct is stored as 1 or 0 in the table but sent as a JSON boolean.
            OkHttpClient client = new OkHttpClient();
            JSONObject json = new JSONObject();
            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", lessonNumber);
            json.put("question_number", questionNumber);
            json.put("user_query", query);
            json.put("is_correct", isCorrect);

            RequestBody body = RequestBody.create(json.toString(),
                    MediaType.get("application/json; charset=utf-8"));

            Request request = new Request.Builder()
                    .url("https://practice-server.example/save_attempt")
                    .post(body)
                    .build();

            // Android forbids network calls on the main thread, so the blocking execute runs on a
            // new thread; the caller returns at once, before the upload completes.
            new Thread(() -> {
                try {
                    // Closing the response frees its connection; the response content is never
                    // read.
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
     * Reads the signed-in user's email from encrypted preferences, returning a fixed fallback
     * string when the key is missing or the store cannot be opened.
     */
    private String getCurrentUserEmail() {
        try {
            // Returns the alias of an AES-256-GCM master key held in the Android Keystore,
            // creating the key on first use.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            // Opens the user_prefs file with encrypted keys and values.
            return EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            ).getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to create or open the encrypted store yields the same fallback as a
            // missing entry, so callers never get null.
            return "unknown@example.com";
        }
    }
}
