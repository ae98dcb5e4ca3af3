/*
 * Builds a seven-row students table in the PracticeDB SQLite database, shows it as text, and lets
 * the user assemble two queries by tapping word buttons. Each tap appends its word to one of two
 * query views. A check button runs a fixed reference query and the assembled text through execute,
 * which collects rows as column-to-value maps. same then compares the two row lists regardless of
 * row and column order, and the result view turns green or red. The table is dropped and refilled
 * on every onCreate, so checks start from the same seven rows.
 */
package com.example.leansqlapplication.practice;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.example.leansqlapplication.BaseActivity;
import com.example.leansqlapplication.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PracticeLesson2Activity extends BaseActivity {

    private TextView builder1, builder2;
    private TextView result1, result2;
    private TextView studentsTable;
    private Button checkButton1, checkButton2;

    /**
     * Word blocks for the first task, one button each. The reference answer can be built from them
     * as SELECT name , email FROM students WHERE age > 18, and the space before the comma does not
     * affect SQLite parsing.
     */
    private final String[] sqlBlocks1 = {
            "SELECT", "name", "email", ",", "FROM", "students", "WHERE", "age", ">", "<", "=", "18", "19", "20"
    };

    /**
     * Word blocks for the second task. Each quoted LIKE pattern is a single block, so the
     * reference SELECT * FROM students WHERE name LIKE '%j%' can be built in eight taps.
     */
    private final String[] sqlBlocks2 = {
            "SELECT", "*", "FROM", "students", "WHERE", "name", "LIKE", "'%j%'", "'%a%'", "'%e%'"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_lesson2);

        // Runs first so the table is rebuilt before showStudents queries it. The view lookups must
        // come before showStudents and initSqlButtons, which write to those views.
        initializeTestData();

        builder1 = findViewById(R.id.queryBuilder1);
        builder2 = findViewById(R.id.queryBuilder2);
        result1 = findViewById(R.id.result1);
        result2 = findViewById(R.id.result2);
        studentsTable = findViewById(R.id.studentsTable);
        checkButton1 = findViewById(R.id.checkButton1);
        checkButton2 = findViewById(R.id.checkButton2);

        showStudents();
        initSqlButtons();

        checkButton1.setOnClickListener(v -> checkTask1());
        checkButton2.setOnClickListener(v -> checkTask2());
    }

    /**
     * Создаёт базу и таблицу students, добавляет начальные данные
     */
    private void initializeTestData() {
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);
        // Dropping first discards rows left from an earlier start, so the insert below yields
        // exactly these seven students.
        db.execSQL("DROP TABLE IF EXISTS students");
        db.execSQL("CREATE TABLE students (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT," +
                "email TEXT," +
                "age INTEGER);");
        // With this data, age > 18 matches Alice, Rejep, Jas, David and Jax (five rows; Bob at 17
        // and Eva at 18 drop out). LIKE '%j%' matches Rejep, Jas and Jax, because SQLite's LIKE
        // ignores case for ASCII letters.
        db.execSQL("INSERT INTO students (name, email, age) VALUES ('Alice','alice@example.com',20),('Rejep','rejep@example.com',19),('Bob','bob@example.com',17),('Jas','jas@example.com',19),('David','david@example.com',19),('Jax','davd@example.com',19),('Eva','eva@example.com',18);");
        db.close();
    }

    /**
     * Отображает таблицу студентов
     */
    private void showStudents() {
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);
        Cursor c = db.rawQuery("SELECT * FROM students", null);

        StringBuilder sb = new StringBuilder();
        sb.append("ID | NAME | EMAIL | AGE\n\n");

        // Column indices 0 to 3 follow the CREATE TABLE order id, name, email, age, which SELECT *
        // returns.
        while (c.moveToNext()) {
            sb.append(c.getInt(0)).append(" | ")
                    .append(c.getString(1)).append(" | ")
                    .append(c.getString(2)).append(" | ")
                    .append(c.getInt(3)).append("\n");
        }

        studentsTable.setText(sb.toString());
        c.close();
        db.close();
    }

    /**
     * Создаёт кнопки для SQL-конструктора
     */
    private void initSqlButtons() {
        GridLayout g1 = findViewById(R.id.sqlButtonsGrid1);
        GridLayout g2 = findViewById(R.id.sqlButtonsGrid2);

        // Each lambda captures its own block string b, so a tap appends that word plus a trailing
        // space to builder1. The check trims the final space.
        for (String b : sqlBlocks1) {
            Button btn = new Button(this);
            btn.setText(b);
            btn.setOnClickListener(v -> builder1.append(b + " "));
            g1.addView(btn);
        }
        // CLEAR is added after the word buttons so it sits last in the grid, and it empties only
        // the first builder.
        Button clear1 = new Button(this);
        clear1.setText("CLEAR");
        clear1.setOnClickListener(v -> builder1.setText(""));
        g1.addView(clear1);

        for (String b : sqlBlocks2) {
            Button btn = new Button(this);
            btn.setText(b);
            btn.setOnClickListener(v -> builder2.append(b + " "));
            g2.addView(btn);
        }

        Button clear2 = new Button(this);
        clear2.setText("CLEAR");
        clear2.setOnClickListener(v -> builder2.setText(""));
        g2.addView(clear2);
    }

    /**
     * Проверяет первую задачу
     */
    private void checkTask1() {
        String user = builder1.getText().toString().trim();
        String correct = "SELECT name, email FROM students WHERE age > 18";

        // The reference query is rerun on every check instead of using stored rows, so both
        // results come from the table as it is at that moment.
        QueryResult good = execute(correct);
        QueryResult test = execute(user);

        // Only the user's result is tested for failure. SQLite's exception message is shown as is,
        // and rows are not compared in that case.
        if (!test.success) {
            result1.setText("Ошибка SQL: " + test.errorMessage);
            result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            return;
        }

        // Because comparison ignores row and column order, SELECT email , name FROM students WHERE
        // age > 18 also passes. WHERE age = 19 returns only four rows and fails.
        if (same(good.rows, test.rows)) {
            result1.setText("Правильно! ✔");
            result1.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
        } else {
            result1.setText("Неправильно — данные не совпадают.");
            result1.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
        }
    }

    /**
     * Проверяет вторую задачу
     */
    private void checkTask2() {
        String user = builder2.getText().toString().trim();
        String correct = "SELECT * FROM students WHERE name LIKE '%j%'";

        // The reference here returns three full rows with all four columns. A query selecting only
        // name with the same filter therefore fails, because the column keys differ.
        QueryResult good = execute(correct);
        QueryResult test = execute(user);

        if (!test.success) {
            result2.setText("Ошибка SQL: " + test.errorMessage);
            result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            return;
        }

        if (same(good.rows, test.rows)) {
            result2.setText("Правильно! ✔");
            result2.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
        } else {
            result2.setText("Неправильно — данные отличаются.");
            result2.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
        }
    }

    /**
     * Выполняет SQL-запрос и возвращает его результат
     */
    private QueryResult execute(String sql) {
        QueryResult qr = new QueryResult();

        // Any text is passed to rawQuery. Syntax errors and other failures surface as exceptions
        // and are caught below; the database and cursor are closed either way.
        try (SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);
             Cursor c = db.rawQuery(sql, null)) {

            // Rows are keyed by column name, so two result columns with the same name collapse
            // into one entry, with the later value winning. getString returns integers such as age
            // as text, e.g. "19".
            int col = c.getColumnCount();

            while (c.moveToNext()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < col; i++) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
                qr.rows.add(row);
            }

        } catch (Exception e) {
            // Rows collected before the exception stay in the list, but callers check success
            // first.
            qr.success = false;
            qr.errorMessage = e.getMessage();
        }

        return qr;
    }

    /**
     * Сравнивает результаты двух запросов
     */
    private boolean same(List<Map<String, String>> a, List<Map<String, String>> b) {
        // Both lists become sorted lists of strings, so equal results match whatever order the
        // rows or columns arrived in. Duplicate rows still count, because lists rather than sets
        // are compared.
        return normalize(a).equals(normalize(b));
    }

    /**
     * Нормализует данные запроса
     */
    private List<String> normalize(List<Map<String, String>> rows) {
        List<String> out = new ArrayList<>();

        for (Map<String, String> row : rows) {
            List<String> keys = new ArrayList<>(row.keySet());
            Collections.sort(keys);

            StringBuilder sb = new StringBuilder();
            for (String k : keys) {
                sb.append(k).append("=").append(row.get(k)).append("|");
            }

            out.add(sb.toString());
        }

        // Sorting the finished row strings removes any dependence on the order in which the cursor
        // returned rows.
        Collections.sort(out);
        return out;
    }

    /**
     * Класс для хранения результата SQL-запроса
     */
    static class QueryResult {
        /**
         * Starts as a success with no rows. execute turns success off and fills errorMessage only
         * when the query throws.
         */
        boolean success = true;
        String errorMessage = "";
        List<Map<String, String>> rows = new ArrayList<>();
    }
}
