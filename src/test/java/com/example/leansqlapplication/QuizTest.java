/*
 * Runs once for each lesson from 2 to 17 under Robolectric, walking from LessonActivity through
 * LessonSectionActivity to the quiz activity that the section screen starts. It reads the right
 * answers from the lesson's string array, answers once with exactly one wrong option and once with
 * all right ones, and after each run checks the score toast and the signed-in user's encrypted
 * progress file. The same quiz activity serves both rounds, so the second round's clicks replace
 * the first round's choices. The static helpers carry the navigation, answer lookup and clicking
 * for the test.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Each quiz (lessons 2–17), reached from the lesson screen, counts answers and stores a perfect pass. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp") // the RecyclerView lays out only the items that fit
public class QuizTest {
    /**
     * Used both to sign in and to name the progress file, which is "progress_prefs_" followed by
     * this address.
     */
    static final String EMAIL = "student@leansql.example";
    /**
     * Maps a 0-based answer index to its radio button, so every correct index in the resources
     * must be 0 to 3, or check throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] OPTIONS = {R.id.option1, R.id.option2, R.id.option3, R.id.option4};

    /**
     * The name template labels each run with its lesson number in the test report.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "lesson {0}")
    public static List<Object[]> lessons() {
        List<Object[]> lessons = new ArrayList<>();
        // Sixteen runs, one for each n from 2 to 17.
        for (int n = 2; n <= 17; n++) lessons.add(new Object[]{n});
        return lessons;
    }

    private final int lesson;

    public QuizTest(int lesson) {
        this.lesson = lesson;
    }

    @Before
    public void setUp() {
        // Gives each run running stubs and an empty server, so content seeded by one test cannot
        // reach another.
        TestSupport.startStubs();
    }

    @Test
    public void oneWrongAnswerStoresNothingAndAllRightStoresThePass() throws Exception {
        // Signing in comes first because the progress file is chosen by the signed-in email.
        TestSupport.signIn(EMAIL);
        Activity quiz = openQuizFromLessonScreen(lesson);

        int[] answers = correctIndexes(lesson);
        int total = answers.length;
        // The wrong question moves with the lesson but stays in range: for example, lesson 12 with
        // 10 questions answers question 2 wrongly.
        int wrongAt = lesson % total;
        // Adding 1 modulo 4 always picks a different one of the four options; a correct 3 becomes
        // 0.
        answers[wrongAt] = (answers[wrongAt] + 1) % 4;
        check(quiz, answers);
        assertEquals("Правильных ответов: " + (total - 1) + " из " + total, ShadowToast.getTextOfLatestToast());
        // A score one short of full must not write the pass key at all.
        assertFalse(progress(EMAIL).contains("lesson" + lesson + "_test_passed"));

        check(quiz, correctIndexes(lesson));
        assertEquals("Правильных ответов: " + total + " из " + total, ShadowToast.getTextOfLatestToast());
        // The default false makes a missing key fail the assertion.
        assertTrue(progress(EMAIL).getBoolean("lesson" + lesson + "_test_passed", false));
    }

    /** LessonActivity → test button → LessonSectionActivity (server: not found) → the quiz screen. */
    static Activity openQuizFromLessonScreen(int lesson) {
        Intent toLesson = new Intent(RuntimeEnvironment.getApplication(), LessonActivity.class)
                .putExtra("lesson_id", lesson).putExtra("lesson_title", lesson + ". Title");
        Activity lessonScreen = Robolectric.buildActivity(LessonActivity.class, toLesson).setup().get();
        // Robolectric records the started intent but does not start the activity, so each screen
        // is built by hand from the recorded intent.
        lessonScreen.findViewById(R.id.test_button).performClick();
        Intent toSection = shadowOf(lessonScreen).getNextStartedActivity();
        assertEquals(LessonSectionActivity.class.getName(), toSection.getComponent().getClassName());
        assertEquals(lesson, toSection.getIntExtra("lesson_id", -1));
        assertEquals("test", toSection.getStringExtra("section"));

        Activity section = Robolectric.buildActivity(LessonSectionActivity.class, toSection).setup().get();
        // The section screen finishes itself once it has handed off; await keeps running the main
        // looper until then.
        TestSupport.await(section::isFinishing);
        Intent toQuiz = shadowOf(section).getNextStartedActivity();
        assertNotNull("the section screen started no quiz", toQuiz);
        // The quiz activity class is expected to be named after the lesson number.
        assertEquals("com.example.leansqlapplication.tests.TestLesson" + lesson + "Activity",
                toQuiz.getComponent().getClassName());
        try {
            // The class is only known at run time, so it is loaded by name; a missing class turns
            // into an AssertionError and fails the test.
            Class<? extends Activity> quizClass =
                    Class.forName(toQuiz.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(quizClass, toQuiz).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The 0-based correct option of each question, from lessonN_tests_multiple_choice. */
    static int[] correctIndexes(int lesson) {
        Context ctx = RuntimeEnvironment.getApplication();
        int id = ctx.getResources().getIdentifier("lesson" + lesson + "_tests_multiple_choice", "array", ctx.getPackageName());
        // getIdentifier gives 0 when no such array exists.
        assertNotEquals(0, id);
        String[] data = ctx.getResources().getStringArray(id);
        // Each question takes six strings, and only the sixth, parsed as the 0-based correct
        // option, is read: question 2 reads data[17].
        assertEquals(0, data.length % 6);
        int[] correct = new int[data.length / 6];
        for (int q = 0; q < correct.length; q++) correct[q] = Integer.parseInt(data[q * 6 + 5]);
        return correct;
    }

    /** Clicks the given option of every question, then "check answers". */
    static void check(Activity quiz, int[] answers) {
        RecyclerView list = quiz.findViewById(R.id.testRecyclerView);
        // Idling lets the RecyclerView bind and lay out its items before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(answers.length, list.getAdapter().getItemCount());
        for (int q = 0; q < answers.length; q++) {
            RecyclerView.ViewHolder item = list.findViewHolderForAdapterPosition(q);
            // findViewHolderForAdapterPosition gives null for an item that is not laid out.
            assertNotNull("question " + q + " is not laid out", item);
            RadioButton option = item.itemView.findViewById(OPTIONS[answers[q]]);
            option.performClick();
            assertTrue(option.isChecked());
        }
        quiz.findViewById(R.id.btnCheckAnswers).performClick();
        // Idling runs what the check button posted, so the toast and the stored pass exist before
        // the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The signed-in user's progress file, opened as the app opens it. */
    static SharedPreferences progress(String email) throws Exception {
        // The file name and both encryption schemes must match the app's, or the read would open a
        // different file or fail to decrypt; the master key comes from the key store.
        return EncryptedSharedPreferences.create(
                "progress_prefs_" + email,
                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                RuntimeEnvironment.getApplication(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }
}
