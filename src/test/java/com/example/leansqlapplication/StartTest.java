/*
 * Starts the app the way a home screen would, by resolving the manifest's launcher intent, and
 * checks that the first screen lists all 17 lessons, opens the tapped lesson and creates the
 * practice attempts table. A second test checks that lesson 1 shows only its theory button. launch
 * is also used by SettingsTest to simulate a fresh start.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the manifest's launcher activity, as the phone's home screen would. */
    static Activity launch() throws Exception {
        // getLaunchIntentForPackage resolves the manifest's launcher activity; with none it gives
        // null and the next line fails.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, so its lesson list is built
        // before it is returned.
        return Robolectric.buildActivity(start, launch).setup().get();
    }

    @Test
    public void launcherListsTheLessonsAndOpensTheTappedOne() throws Exception {
        Activity main = launch();
        // The application object comes from the manifest, so this confirms MyApp is the declared
        // application class.
        assertTrue(main.getApplication() instanceof MyApp);

        LinearLayout list = main.findViewById(R.id.container);
        assertEquals(17, list.getChildCount());
        assertEquals("1. Введение в SQL", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("17. Транзакции", ((TextView) list.getChildAt(16)).getText().toString());

        // Child 1 is the second row, so the intent must carry lesson_id 2.
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(2, opened.getIntExtra("lesson_id", -1));
        // The lesson screen is built from the recorded intent, because Robolectric only records
        // started activities.
        Activity lesson = Robolectric.buildActivity(LessonActivity.class, opened).setup().get();
        assertEquals("Урок 2: SELECT и WHERE",
                ((TextView) lesson.findViewById(R.id.lesson_title)).getText().toString());

        // The practice screens write attempts into a table that only the start creates.
        SQLiteDatabase db = main.openOrCreateDatabase("PracticeDB", Activity.MODE_PRIVATE, null);
        // A table exists exactly when sqlite_master has a row with its name, so a count of 1
        // proves it was created.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE name = 'query_attempts'", null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void lessonOneOffersTheoryOnly() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonActivity.class)
                .putExtra("lesson_id", 1).putExtra("lesson_title", "1. Введение в SQL");
        // Lesson 1 is opened directly, without the launcher, since only its buttons are checked.
        Activity lesson = Robolectric.buildActivity(LessonActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, lesson.findViewById(R.id.theory_button).getVisibility());
        assertEquals(View.GONE, lesson.findViewById(R.id.practice_button).getVisibility());
        assertEquals(View.GONE, lesson.findViewById(R.id.test_button).getVisibility());
    }
}
