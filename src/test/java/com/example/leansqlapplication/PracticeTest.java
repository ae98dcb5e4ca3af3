/*
 * Runs one parameterized Robolectric test per practice lesson. Each row of tasks() names the views
 * to use, the right and wrong answers with their expected verdicts, and the query text expected in
 * storage. The test starts the stubs, signs in, walks from the start screen through LessonActivity
 * and LessonSectionActivity to the practice screen, enters the right answer and then the wrong one
 * with enter(), and compares verdicts. It then checks the last two rows of query_attempts in
 * PracticeDB and waits for the same two attempts to reach the stub server; attempt() formats both
 * sides into comparable strings.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import stubs.ServerStub;

/**
 * From the app's start, each practice screen (lessons 2–17) judges one right and one
 * wrong answer on one of its tasks, records both attempts in query_attempts and posts them to
 * save_attempt.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PracticeTest {

    private static final String EMAIL = "learner@example.com";
    private static final String RIGHT = "Правильно! ✔";
    private static final String WRONG = "Неверно";

    /**
     * The runner builds one test instance per row and passes its eleven values to the constructor
     * in order; the name pattern labels each run by lesson number.
     */
    @Parameters(name = "lesson {0}")
    public static Collection<Object[]> tasks() {
        // lesson, input view, check button (0: judged on selection), result view, question number
        // saved, right input, its verdict, wrong input, its verdict, and the user_query saved for
        // the right and the wrong input when it is not the input itself.
        // Lesson 2's input is the blocks to tap, separated by spaces; lesson 13's a spinner position.
        return Arrays.asList(new Object[][]{
                {2, R.id.sqlButtonsGrid1, R.id.checkButton1, R.id.result1, 0,
                        "SELECT name , email FROM students WHERE age > 18", RIGHT,
                        "SELECT name FROM students WHERE age > 18", "Неправильно — данные не совпадают.",
                        null, null},
                {3, R.id.answer2, R.id.checkButton2, R.id.result2, 2,
                        "INSERT INTO Products (product_name, price, category) VALUES ('Ноутбук', 45000, 'Электроника'), ('Книга', 500, 'Литература'), ('Мышь', 1200, 'Электроника');", RIGHT,
                        "INSERT INTO Products (product_name, price, category) VALUES ('Книга', 500, 'Литература'), ('Ноутбук', 45000, 'Электроника'), ('Мышь', 1200, 'Электроника');", "Запрос выполнен, но данные неверные",
                        null, null},
                {4, R.id.answer1, R.id.checkButton1, R.id.result1, 1,
                        "UPDATE Products SET price = 42000 WHERE product_name = 'ноутбук'", RIGHT,
                        "UPDATE Products SET price = 42000 WHERE product_name LIKE 'ноутбук%'", WRONG,
                        null, null},
                {5, R.id.answer1, R.id.checkButton1, R.id.result1, 1,
                        "DELETE FROM Products WHERE product_name = 'Мышь'", RIGHT,
                        "DELETE FROM Products WHERE product_name LIKE 'Мыш%'", WRONG,
                        null, null},
                {6, R.id.answer2, R.id.checkButton2, R.id.result2, 2,
                        "ALTER TABLE Employees ADD COLUMN department TEXT", RIGHT,
                        "ALTER TABLE Employees ADD COLUMN dept TEXT", "Неверно. Колонка department не найдена.",
                        null, null},
                {7, R.id.answer2, R.id.checkButton2, R.id.result2, 2,
                        "INSERT INTO Products (name, price, quantity, in_stock) VALUES ('Laptop', 999.99, 10, 1)", RIGHT,
                        "INSERT INTO Products (name, price, quantity, in_stock) VALUES ('Laptop', 999.99, 5, 1)", "Неверно. Данные добавлены, но значения не совпадают",
                        null, null},
                // The second task of lesson 8 sits in answer3/checkButton3/result3.
                {8, R.id.answer3, R.id.checkButton3, R.id.result3, 2,
                        "CREATE TABLE Orders (id INTEGER PRIMARY KEY, product_id INTEGER NOT NULL, quantity INTEGER DEFAULT 1, order_date TEXT DEFAULT CURRENT_DATE, FOREIGN KEY (product_id) REFERENCES products(id))", RIGHT,
                        "CREATE TABLE Orders (id INTEGER PRIMARY KEY, product_id INTEGER NOT NULL, quantity INTEGER, order_date TEXT DEFAULT CURRENT_DATE, FOREIGN KEY (product_id) REFERENCES products(id))", "Неверно. Проблемы:\n- Нет DEFAULT 1 для quantity",
                        null, null},
                {9, R.id.answer3, R.id.checkButton3, R.id.result3, 3,
                        "SELECT e.name, d.name FROM employees e CROSS JOIN departments d", RIGHT,
                        "SELECT e.name, d.name FROM departments d CROSS JOIN employees e", WRONG,
                        null, null},
                {10, R.id.answer2, R.id.checkButton2, R.id.result2, 2,
                        "SELECT customer_id, SUM(amount)\n FROM Orders GROUP BY customer_id;", RIGHT,
                        "SELECT customer_id, COUNT(*) FROM Orders GROUP BY customer_id", WRONG,
                        "select customer_id, sum(amount) from orders group by customer_id",
                        "select customer_id, count(*) from orders group by customer_id"},
                {11, R.id.input1_part1, R.id.checkButton1, R.id.result1, 1,
                        " Employees ", RIGHT, "departments", WRONG, "employees", null},
                {12, R.id.input3_part1, R.id.checkButton3, R.id.result3, 3,
                        "80 000", RIGHT, "80,000", WRONG, "80000", null},
                {13, R.id.answer2, 0, R.id.result2, 2, "2", RIGHT, "1", WRONG, null, null},
                {14, R.id.answer1, R.id.checkButton1, R.id.result1, 1, "in", RIGHT, "OUT", WRONG,
                        "create procedure get_employee_by_id(in emp_id integer) begin select * from employees where id = emp_id; end",
                        "create procedure get_employee_by_id(out emp_id integer) begin select * from employees where id = emp_id; end"},
                {15, R.id.answer3, R.id.checkButton3, R.id.result3, 3, " table ", RIGHT, "SETOF", WRONG, "TABLE", null},
                {16, R.id.answer3, R.id.checkButton3, R.id.result3, 3, "instead of", RIGHT, "INSTEAD  OF", WRONG, "INSTEAD OF", null},
                {17, R.id.answer2, R.id.checkButton2, R.id.result2, 2, "ROLLBACK", RIGHT, "COMMIT;", WRONG, null, null},
        });
    }

    /**
     * question is the question_number expected in both the row and the post; it is 0 for lesson 2,
     * which records nothing. button is 0 where the spinner judges on selection.
     */
    private final int lesson, input, button, result, question;
    private final String right, rightVerdict, wrong, wrongVerdict, savedRight, savedWrong;

    public PracticeTest(int lesson, int input, int button, int result, int question,
                        String right, String rightVerdict, String wrong, String wrongVerdict,
                        String savedRight, String savedWrong) {
        this.lesson = lesson;
        this.input = input;
        this.button = button;
        this.result = result;
        this.question = question;
        this.right = right;
        this.rightVerdict = rightVerdict;
        this.wrong = wrong;
        this.wrongVerdict = wrongVerdict;
        // A null saved column means the screen stores the input as typed. Otherwise the row gives
        // the stored form: for example, lesson 12 stores 80000 for the right input 80 000, and
        // lesson 10 stores its right query lowercased on one line without the semicolon.
        this.savedRight = savedRight != null ? savedRight : right;
        // The two can differ within a row: lesson 11 stores its right input trimmed and
        // lowercased, while its wrong input is already in stored form, so its column is null.
        this.savedWrong = savedWrong != null ? savedWrong : wrong;
    }

    @Test
    public void judgesAndRecordsFromTheStart() throws Exception {
        // The class has no @Before, so each run starts the stubs and signs in itself; the attempts
        // are saved under EMAIL.
        TestSupport.startStubs();
        TestSupport.signIn(EMAIL);
        Activity practice = openPractice();

        // With a spinner, as in lesson 13, the extra wrong choice uses up the callback the spinner
        // ignores, so the right choice that follows is judged.
        if (practice.findViewById(input) instanceof Spinner) {
            // Each spinner ignores its first callback: spend it on a wrong choice first.
            enter(practice, wrong);
        }
        // The right answer goes first and the wrong one second; the table rows are expected in
        // that order, the server posts in any order.
        enter(practice, right);
        assertEquals(rightVerdict, TestSupport.text(practice, result));
        enter(practice, wrong);
        assertEquals(wrongVerdict, TestSupport.text(practice, result));

        if (lesson == 2) return; // lesson 2 records no attempt

        // The last two rows (a spinner may have recorded the choice that primed it).
        List<String> rows = rows(practice);
        // At least two rows must exist before the sublist is taken; fewer would mean an attempt
        // was not recorded.
        assertTrue(rows.toString(), rows.size() >= 2);
        // Rows store is_correct as an integer, so the expected row ends in 1 or 0, while the posts
        // below expect true or false.
        assertEquals(rows.toString(), Arrays.asList(
                attempt(EMAIL, lesson, question, savedRight, 1),
                attempt(EMAIL, lesson, question, savedWrong, 0)), rows.subList(rows.size() - 2, rows.size()));

        // Each attempt is posted on its own thread, so they may arrive in either order.
        List<String> posts = Arrays.asList(
                attempt(EMAIL, lesson, question, savedRight, true),
                attempt(EMAIL, lesson, question, savedWrong, false));
        // containsAll ignores order and any other posts, so the check passes once both attempts
        // have arrived, whatever their order.
        TestSupport.await(() -> posted().containsAll(posts));
    }

    /** Start screen → lesson N → practice → the screen LessonSectionActivity starts for it. */
    private Activity openPractice() throws Exception {
        // StartTest.launch returns the start screen; opening it also creates query_attempts, which
        // the practice screen writes to.
        Activity main = StartTest.launch();
        ((LinearLayout) main.findViewById(R.id.container)).getChildAt(lesson - 1).performClick();
        // Each screen is built from the intent its predecessor started, so extras such as
        // lesson_id pass along as in the app.
        Activity lessonScreen = Robolectric.buildActivity(LessonActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        lessonScreen.findViewById(R.id.practice_button).performClick();
        Activity section = Robolectric.buildActivity(LessonSectionActivity.class,
                shadowOf(lessonScreen).getNextStartedActivity()).setup().get();
        // The lessons server has no "lesson_N_practice", so the section opens the practice screen.
        TestSupport.await(section::isFinishing);
        Intent next = shadowOf(section).getNextStartedActivity();
        // The class name is checked before Class.forName loads it, so a wrong target fails with a
        // clear message rather than a load error.
        assertEquals("com.example.leansqlapplication.practice.PracticeLesson" + lesson + "Activity",
                next.getComponent().getClassName());
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }

    /** Types, taps blocks or selects, as the input view asks, then presses the check button. */
    private void enter(Activity activity, String answer) {
        View view = activity.findViewById(input);
        if (view instanceof GridLayout) {
            // CLEAR is tapped first so blocks from the previous answer do not carry over. The
            // answer is then split on single spaces, so in lesson 2 the comma in "name , email" is
            // a block of its own.
            tap((GridLayout) view, "CLEAR");
            for (String block : answer.split(" ")) tap((GridLayout) view, block);
        } else if (view instanceof Spinner) {
            // As a tap in the drop-down does: the selection is reported after the layout pass, which
            // the main looper runs. (Robolectric's setSelection(int) also calls the listener at once.)
            ((Spinner) view).setSelection(Integer.parseInt(answer), false);
            // 200 ms of simulated time is enough for the looper to deliver that report.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        } else {
            ((EditText) view).setText(answer);
        }
        // A zero button id marks tasks judged on selection, which have no button to press.
        if (button != 0) activity.findViewById(button).performClick();
    }

    /**
     * Clicks the first child whose text equals block exactly; every child is cast to Button, and a
     * missing block fails the test at once with its name.
     */
    private static void tap(GridLayout grid, String block) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            Button b = (Button) grid.getChildAt(i);
            if (b.getText().toString().equals(block)) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no block " + block);
    }

    /**
     * The Object parameters let both sides print alike: attempt(e, 4, 1, q, 1) gives "e | 4 | 1 |
     * q | 1", so an Integer from the cursor and a number from JSON match as text.
     */
    private static String attempt(String email, Object lesson, Object question, String query, Object correct) {
        return email + " | " + lesson + " | " + question + " | " + query + " | " + correct;
    }

    private static List<String> rows(Activity activity) {
        List<String> out = new ArrayList<>();
        // Opens the same PracticeDB file the screens write and lists every attempt by ascending
        // id.
        SQLiteDatabase db = activity.openOrCreateDatabase("PracticeDB", Activity.MODE_PRIVATE, null);
        try (Cursor c = db.rawQuery("SELECT email, lesson_number, question_number, user_query, is_correct"
                + " FROM query_attempts ORDER BY id", null)) {
            while (c.moveToNext()) {
                out.add(attempt(c.getString(0), c.getInt(1), c.getInt(2), c.getString(3), c.getInt(4)));
            }
        }
        return out;
    }

    private static List<String> posted() {
        List<String> out = new ArrayList<>();
        for (JSONObject a : ServerStub.attempts()) {
            // opt returns the stored JSON value as it is, so a boolean is_correct prints as true
            // or false, and a missing key prints as null and never matches an expected post.
            out.add(attempt(a.optString("email"), a.opt("lesson_number"), a.opt("question_number"),
                    a.optString("user_query"), a.opt("is_correct")));
        }
        return out;
    }
}
