package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.example.leansqlapplication.db.PracticeDatabaseHelper;
import com.example.leansqlapplication.practice.PracticeLesson10Activity;
import com.example.leansqlapplication.practice.PracticeLesson13Activity;
import com.example.leansqlapplication.practice.PracticeLesson14Activity;
import com.example.leansqlapplication.practice.PracticeLesson15Activity;
import com.example.leansqlapplication.practice.PracticeLesson16Activity;
import com.example.leansqlapplication.practice.PracticeLesson17Activity;
import com.example.leansqlapplication.practice.PracticeLesson3Activity;
import com.example.leansqlapplication.practice.PracticeLesson4Activity;
import com.example.leansqlapplication.practice.PracticeLesson7Activity;
import com.example.leansqlapplication.practice.PracticeLesson9Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The practice screens' finer rules: tables seeded anew whatever an earlier lesson left, each
 * task's own number in its attempt, lesson 3's filter, lesson 7's restored rows, lesson 15's colour.
 */
@RunWith(RobolectricTestRunner.class)
public class PracticeSlipsTest {

    private static final String RIGHT = "Правильно! ✔";
    private static final int[] ANSWERS = {R.id.answer1, R.id.answer2, R.id.answer3};
    private static final int[] BUTTONS = {R.id.checkButton1, R.id.checkButton2, R.id.checkButton3};
    private static final int[] RESULTS = {R.id.result1, R.id.result2, R.id.result3};

    @Before
    public void setUp() {
        TestSupport.startStubs();
        // As the start screen does: query_attempts exists before any practice screen writes.
        new PracticeDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().close();
    }

    /** Lessons 7 and 9 leave a Products of other columns; lessons 4 and 3 still work after them. */
    @Test
    public void productsLessonsWorkAfterLessonsThatReshapeProducts() {
        open(PracticeLesson9Activity.class);
        Activity lesson4 = open(PracticeLesson4Activity.class);
        assertEquals(RIGHT, check(lesson4, 1, "UPDATE Products SET price = 42000 WHERE product_name = 'ноутбук'"));

        open(PracticeLesson7Activity.class);
        Activity lesson3 = open(PracticeLesson3Activity.class);
        assertEquals(RIGHT, check(lesson3, 1,
                "INSERT INTO Products (product_name, price, category) VALUES ('Ноутбук', 45000, 'Электроника');"));
    }

    /** Lesson 9 leaves an orders table without amount; lesson 10 task 2 still tells wrong from right. */
    @Test
    public void lessonTenJudgesTaskTwoAfterLessonNine() {
        open(PracticeLesson9Activity.class);
        Activity lesson10 = open(PracticeLesson10Activity.class);
        assertEquals(RIGHT, check(lesson10, 2, "SELECT customer_id, SUM(amount) FROM Orders GROUP BY customer_id;"));
        assertEquals("Неверно", check(lesson10, 2, "SELECT nothing FROM nowhere"));
    }

    /** Lessons 13–17 record each task under its own question number. */
    @Test
    public void eachTaskIsRecordedUnderItsOwnNumber() {
        Activity lesson13 = open(PracticeLesson13Activity.class);
        for (int task = 1; task <= 3; task++) {
            Spinner spinner = lesson13.findViewById(ANSWERS[task - 1]);
            // Two choices, as each spinner ignores its first callback.
            for (int position : new int[]{3, 2}) {
                spinner.setSelection(position, false);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            }
            assertEquals("lesson 13 task " + task, task, lastQuestion(13));
        }
        Class<?>[] typed = {PracticeLesson14Activity.class, PracticeLesson15Activity.class,
                PracticeLesson16Activity.class, PracticeLesson17Activity.class};
        for (int i = 0; i < typed.length; i++) {
            int lesson = 14 + i;
            Activity activity = open(typed[i].asSubclass(Activity.class));
            for (int task = 1; task <= (lesson == 17 ? 2 : 3); task++) {
                check(activity, task, "word");
                assertEquals("lesson " + lesson + " task " + task, task, lastQuestion(lesson));
            }
        }
    }

    /** Lesson 3 runs no statement that its filter blocks, so a DROP neither runs nor breaks later checks. */
    @Test
    public void lessonThreeRejectsBlockedStatementsAndGoesOn() {
        Activity lesson3 = open(PracticeLesson3Activity.class);
        assertEquals("Это задание на INSERT. Используйте оператор INSERT.", check(lesson3, 1, "DROP TABLE Products"));
        assertEquals(RIGHT, check(lesson3, 1,
                "INSERT INTO Products (product_name, price, category) VALUES ('Ноутбук', 45000, 'Электроника');"));
    }

    /** Lesson 7: checking task 1 brings the seed rows back, so task 3 still tells wrong from right. */
    @Test
    public void lessonSevenTaskThreeAfterTaskOne() {
        Activity lesson7 = open(PracticeLesson7Activity.class);
        assertEquals(RIGHT, check(lesson7, 1, "CREATE TABLE Products (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT NOT NULL, price REAL, quantity INTEGER, in_stock BOOLEAN)"));
        assertEquals("Неверно. Результат не совпадает с ожидаемым", check(lesson7, 3, "SELECT name, price FROM Products"));
        assertEquals(RIGHT, check(lesson7, 3, "SELECT name, price FROM Products WHERE quantity > 5 AND in_stock = 1"));
    }

    /** Lesson 15: a right answer after a wrong one shows in green, not in the red left by the wrong one. */
    @Test
    public void lessonFifteenShowsRightAfterWrongInGreen() {
        Activity lesson15 = open(PracticeLesson15Activity.class);
        check(lesson15, 1, "TEXT");
        assertEquals(RIGHT, check(lesson15, 1, "INTEGER"));
        assertEquals(ContextCompat.getColor(lesson15, R.color.correct_green),
                ((TextView) lesson15.findViewById(R.id.result1)).getCurrentTextColor());
    }

    private static Activity open(Class<? extends Activity> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Types the answer into task N, presses its check button and returns the verdict. */
    private static String check(Activity activity, int task, String answer) {
        ((EditText) activity.findViewById(ANSWERS[task - 1])).setText(answer);
        activity.findViewById(BUTTONS[task - 1]).performClick();
        return TestSupport.text(activity, RESULTS[task - 1]);
    }

    private static int lastQuestion(int lesson) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication()
                .openOrCreateDatabase("PracticeDB", Activity.MODE_PRIVATE, null);
        try (Cursor c = db.rawQuery("SELECT question_number FROM query_attempts WHERE lesson_number = ?"
                + " ORDER BY id DESC LIMIT 1", new String[]{String.valueOf(lesson)})) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}
