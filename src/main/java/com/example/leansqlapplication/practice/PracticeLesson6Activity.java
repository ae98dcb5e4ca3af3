/*
 * Grades three SQL exercises for one lesson. Each exercise runs the learner's statement against a
 * local practice database and then inspects the schema to decide whether the answer is right. Each
 * check button runs its own checker on the main thread. A checker filters the typed SQL, resets or
 * prepares the shared Employees table, executes the statement, and shows a coloured verdict. Every
 * outcome, including rejected and failed input, goes through saveQueryAttempt. That method stores
 * the attempt in the local query_attempts table and also posts it to a remote endpoint.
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

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class PracticeLesson6Activity extends BaseActivity {

    /**
     * Input, verdict and button views for the three exercises. They are bound once in onCreate,
     * and the click handlers read and write them afterwards.
     */
    private EditText answer1, answer2, answer3;
    private TextView result1, result2, result3;
    private Button checkButton1, checkButton2, checkButton3;

    /**
     * Connects each check button to its matching checker. The views must be bound before the
     * listeners fire, because each checker reads its answer field directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_lesson6);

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
     * Passes only if the learner's statement creates Employees with id INTEGER, name TEXT NOT
     * NULL, position TEXT, salary REAL and hire_date TEXT.
     */
    private void checkAnswer1() {
        String userSql = answer1.getText().toString().trim();
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        // Rejected input never reaches the database. Because this path returns before the
        // try/finally, it closes the handle itself.
        if (!isQuerySafe(userSql)) {
            result1.setText("Ошибка");
            result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(6, 1, userSql, false);
            db.close();
            return;
        }

        try {
            // Dropping the table first means a pass can only come from the learner's own
            // statement, not from an Employees table left behind by another exercise.
            db.execSQL("DROP TABLE IF EXISTS Employees");
            db.execSQL(userSql);

            // COLLATE NOCASE makes a table created as "employees" or "EMPLOYEES" count as found.
            Cursor tableCheck = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='Employees' COLLATE NOCASE", null);
            boolean tableExists = tableCheck.getCount() > 0;
            tableCheck.close();

            if (!tableExists) {
                result1.setText("Неверно. Таблица не создана.");
                result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(6, 1, userSql, false);
                // Returning inside the try still runs the finally block, so the database is closed
                // on this path too.
                return;
            }

            Cursor cursor = db.rawQuery("PRAGMA table_info(Employees)", null);
            Map<String, String> expectedColumns = new LinkedHashMap<>();
            expectedColumns.put("id", "INTEGER");
            expectedColumns.put("name", "TEXT");
            expectedColumns.put("position", "TEXT");
            expectedColumns.put("salary", "REAL");
            expectedColumns.put("hire_date", "TEXT");

            Map<String, String> actualColumns = new LinkedHashMap<>();
            Map<String, Boolean> notNullMap = new HashMap<>();

            while (cursor.moveToNext()) {
                String columnName = cursor.getString(cursor.getColumnIndexOrThrow("name")).toLowerCase();
                String columnType = cursor.getString(cursor.getColumnIndexOrThrow("type")).toUpperCase();
                int notNull = cursor.getInt(cursor.getColumnIndexOrThrow("notnull"));

                actualColumns.put(columnName, columnType);
                notNullMap.put(columnName, notNull == 1);
            }
            cursor.close();

            boolean isValid = true;
            // Only the five expected columns are checked, so extra columns still pass. A column
            // declared "name VARCHAR(50)" fails because its declared type is compared as text. Of
            // the five, only name must also be NOT NULL.
            for (Map.Entry<String, String> entry : expectedColumns.entrySet()) {
                String colName = entry.getKey();
                String expectedType = entry.getValue();

                if (!actualColumns.containsKey(colName) || !expectedType.equalsIgnoreCase(actualColumns.get(colName))) {
                    isValid = false;
                    break;
                }

                if ("name".equals(colName)) {
                    if (!Boolean.TRUE.equals(notNullMap.get("name"))) {
                        isValid = false;
                        break;
                    }
                }
            }

            if (isValid) {
                result1.setText("Правильно! ✔");
                result1.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
                saveQueryAttempt(6, 1, userSql, isValid);
            } else {
                result1.setText("Неверно. Таблица создана, но структура не совпадает");
                result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(6, 1, userSql, isValid);
            }

        } catch (Exception e) {
            result1.setText("Ошибка");
            result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(6, 1, userSql, false);
        } finally {
            db.close();
        }
    }

    /**
     * Passes if the learner's statement adds a department column to a freshly built two-column
     * Employees table.
     */
    private void checkAnswer2() {
        String userSql = answer2.getText().toString().trim();
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        if (!isQuerySafe(userSql)) {
            result2.setText("Неверно");
            result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(6, 2, userSql, false);
            db.close();
            return;
        }

        try {
            db.execSQL("DROP TABLE IF EXISTS Employees");
            // Rebuilding a known starting table means the department column cannot already be
            // present before the learner's statement runs.
            db.execSQL("CREATE TABLE Employees (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL)");
            db.execSQL(userSql);

            Cursor cursor = db.rawQuery("PRAGMA table_info(Employees)", null);
            boolean altered = false;
            // Any declared type is accepted for department. Only the column name is compared,
            // ignoring case.
            while (cursor.moveToNext()) {
                String columnName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                if ("department".equalsIgnoreCase(columnName)) {
                    altered = true;
                    break;
                }
            }
            cursor.close();

            if (altered) {
                result2.setText("Правильно! ✔");
                result2.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
                saveQueryAttempt(6, 2, userSql, altered);
            } else {
                result2.setText("Неверно. Колонка department не найдена.");
                result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(6, 2, userSql, altered);
            }

        } catch (Exception e) {
            result2.setText("Ошибка");
            result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(6, 2, userSql, false);
        } finally {
            db.close();
        }
    }

    /**
     * Rejects a statement when its lowercased text contains any listed keyword or comment marker
     * anywhere, even inside an identifier or a string literal. For example, a column named
     * "selected" or "updated_at" fails because it contains "select" or "update". The filter also
     * rules out CREATE TABLE ... AS SELECT and any reference to sqlite_ tables.
     */
    private boolean isQuerySafe(String query) {
        String lower = query.toLowerCase();
        return !lower.contains("update") &&
                !lower.contains("pragma") &&
                !lower.contains("attach") &&
                !lower.contains("detach") &&
                !lower.contains("select") &&
                !lower.contains("replace") &&
                !lower.contains("delete") &&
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
     * Passes if, after the learner's statement runs, no Employees table remains.
     */
    private void checkAnswer3() {
        String userSql = answer3.getText().toString().trim();
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        if (!isQuerySafe(userSql)) {
            result3.setText("Неверно");
            result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(6, 3, userSql, false);
            db.close();
            return;
        }

        try {
            // IF NOT EXISTS keeps whatever Employees table the other exercises left, and otherwise
            // creates a minimal one. Either way, a DROP statement has a table to remove instead of
            // failing for a missing table.
            db.execSQL("CREATE TABLE IF NOT EXISTS Employees (id INTEGER)");
            db.execSQL(userSql);

            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='Employees' COLLATE NOCASE", null);
            boolean tableExists = cursor.getCount() > 0;
            cursor.close();

            // The answer is correct when the user's query dropped the table
            if (!tableExists) {
                result3.setText("Правильно! ✔");
                result3.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
                saveQueryAttempt(6, 3, userSql, !tableExists);
            } else {
                result3.setText("Неверно");
                result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
                saveQueryAttempt(6, 3, userSql, !tableExists);
            }

        } catch (Exception e) {
            result3.setText("Ошибка!");
            result3.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            saveQueryAttempt(6, 3, userSql, false);
        } finally {
            db.close();
        }
    }

    /**
     * Records one attempt in two places: a row in the local query_attempts table, and a JSON POST
     * sent in the background. The learner's email is looked up separately for each.
     */
    private void saveQueryAttempt(int lessonNumber, int questionNumber, String userQuery, boolean isCorrect) {
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        ContentValues values = new ContentValues();
        values.put("email", getCurrentUserEmail());
        values.put("lesson_number", lessonNumber);
        values.put("question_number", questionNumber);
        values.put("user_query", userQuery);
        // SQLite has no boolean column type here, so correctness is stored as 1 or 0.
        values.put("is_correct", isCorrect ? 1 : 0);

        // The row id returned by insert is ignored. A failed local insert therefore does not stop
        // the upload below.
        db.insert("query_attempts", null, values);
        db.close();

        try {
            OkHttpClient client = new OkHttpClient();
            JSONObject json = new JSONObject();
            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", lessonNumber);
            json.put("question_number", questionNumber);
            json.put("user_query", userQuery);
            // The JSON payload carries is_correct as a true/false value, unlike the 1/0 stored
            // locally.
            json.put("is_correct", isCorrect);

            RequestBody body = RequestBody.create(
                    json.toString(),
                    MediaType.get("application/json; charset=utf-8")
            );

            Request request = new Request.Builder()
                    .url("https://practice-server.example/save_attempt")
                    .post(body)
                    .build();

            // execute() blocks until the server replies, so the call runs on a new thread rather
            // than the UI thread. The response is closed without its status being read, and
            // failures are only printed.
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
     * Opens the encrypted user_prefs store, creating or fetching the AES-256-GCM master key on
     * each call. It returns the stored email, or the placeholder address when the key is absent or
     * any step throws.
     */
    private String getCurrentUserEmail() {
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            return sharedPreferences.getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            e.printStackTrace();
            return "unknown@example.com";
        }
    }
}
