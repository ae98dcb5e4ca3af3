/*
 * Robolectric tests for sign-in, the profile screen and theory editing, run against stub servers
 * started before each test. Each test signs in through LoginActivity or TestSupport.signIn, drives
 * screens by clicking views, and uses TestSupport.await where the app works on background threads.
 * Stored state is read back from the encrypted user_prefs file. The tests check what each role may
 * see and do, what the profile reports after quiz and practice attempts, and that a refused save
 * leaves the text unchanged.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.example.leansqlapplication.practice.PracticeLesson17Activity;
import com.example.leansqlapplication.tests.TestLesson3Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.ServerStub;

/** Sign-in, the profile with logout, and the admin's editing of theory. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp") // the quiz's RecyclerView lays out only the items that fit
public class AccountsTest {
    /**
     * The tests expect the stub to give these two emails different roles: ADMIN signs in as
     * ROLE_ADMIN and USER as ROLE_USER.
     */
    private static final String USER = "student@leansql.example";
    private static final String ADMIN = "admin@leansql.example";

    @Before
    public void setUp() {
        TestSupport.startStubs();
    }

    @Test
    public void signInNeedsBothFieldsThenStoresUserAndRoleAndOpensStart() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etEmail)).setText(USER);
        // Only the email is filled, so the click must stop at the empty-field check: the toast
        // appears, no screen starts and nothing reaches user_prefs.
        login.findViewById(R.id.btnLogin).performClick();
        // Runs pending main-thread work so the click's effects are settled before they are
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Введите email и пароль", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(userPrefs().getString("current_user_email", null));

        ((EditText) login.findViewById(R.id.etPassword)).setText("secret");
        login.findViewById(R.id.btnLogin).performClick();
        // Sign-in posts from a worker thread, so the test waits until the screen finishes, which
        // LoginActivity does only after storing the user.
        TestSupport.await(login::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(USER, userPrefs().getString("current_user_email", null));
        // The stored role is read through AuthUtils, the same path the screens use.
        assertEquals(Role.ROLE_USER, AuthUtils.getCurrentRole(login));
    }

    @Test
    public void profileWhenSignedOutLeadsToSignIn() throws Exception {
        Activity profile = openProfileFromStart();
        // With nobody signed in, the profile shows the sign-in prompt in place of an email and
        // hides logout; its login button leads to LoginActivity.
        assertEquals("Нужно войти", TestSupport.text(profile, R.id.tvUserEmail));
        assertEquals(View.GONE, profile.findViewById(R.id.btnLogout).getVisibility());
        profile.findViewById(R.id.btnLogin).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileShowsPassedQuizAndPracticeStatsAndLogoutSignsOut() throws Exception {
        StartTest.launch(); // the start creates query_attempts
        TestSupport.signIn(USER);

        Activity quiz = Robolectric.buildActivity(TestLesson3Activity.class).setup().get();
        int[] correct = QuizTest.correctIndexes(3);
        QuizTest.check(quiz, correct);
        // Answering every question right gives a score of n out of n in the toast.
        assertEquals("Правильных ответов: " + correct.length + " из " + correct.length,
                ShadowToast.getTextOfLatestToast());

        Activity practice = Robolectric.buildActivity(PracticeLesson17Activity.class).setup().get();
        // Two checks of task 1, one right and one wrong, should give the profile's count of one
        // right and one wrong for lesson 17.
        EditText answer1 = practice.findViewById(R.id.answer1);
        answer1.setText("COMMIT");
        practice.findViewById(R.id.checkButton1).performClick();
        assertEquals("Правильно! ✔", TestSupport.text(practice, R.id.result1));
        answer1.setText("ROLLBACK");
        practice.findViewById(R.id.checkButton1).performClick();
        assertEquals("Неверно", TestSupport.text(practice, R.id.result1));
        TestSupport.await(() -> ServerStub.attempts().size() == 2); // let the posts land before the next test

        Activity profile = openProfileFromStart();
        assertEquals(USER, TestSupport.text(profile, R.id.tvUserEmail));
        String passed = TestSupport.text(profile, R.id.tvCompletedTests);
        // Only passed lessons are listed, so lesson 3 appears and lesson 2, never taken here, does
        // not; the trailing newline stops a number matching the start of a longer one, such as 1
        // within 17.
        assertTrue(passed, passed.contains("✔ Урок 3\n"));
        assertFalse(passed, passed.contains("Урок 2\n"));
        String stats = TestSupport.text(profile, R.id.tvAttemptsStats);
        assertTrue(stats, stats.contains("Урок 17: ✅ 1 / ❌ 1"));
        assertEquals(View.GONE, profile.findViewById(R.id.btnLogin).getVisibility());

        // Logout finishes the profile, starts LoginActivity and removes the stored email, after
        // which getCurrentRole falls back to ROLE_USER.
        profile.findViewById(R.id.btnLogout).performClick();
        assertTrue(profile.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertNull(userPrefs().getString("current_user_email", null));
    }

    @Test
    public void adminEditsTheoryAndTheSavedTextComesBackWithTheBanner() throws Exception {
        TestSupport.signIn(ADMIN);
        // The role is read with the application context, which shows it comes from the shared
        // user_prefs file rather than from any screen.
        assertEquals(Role.ROLE_ADMIN, AuthUtils.getCurrentRole(RuntimeEnvironment.getApplication()));

        Activity theory = openTheory(5);
        // Theory arrives asynchronously, so the edit controls are checked only once the text has
        // landed.
        TestSupport.await(() -> TestSupport.text(theory, R.id.section_content).length() > 0);
        assertEquals(View.VISIBLE, theory.findViewById(R.id.edit_button).getVisibility());
        assertEquals(View.GONE, theory.findViewById(R.id.update_banner).getVisibility());

        theory.findViewById(R.id.edit_button).performClick();
        EditText editor = theory.findViewById(R.id.section_edit);
        assertEquals(View.VISIBLE, editor.getVisibility());
        // The newline shows the editor holds the loaded multi-line text.
        assertTrue(editor.getText().toString().contains("\n"));
        editor.setText("Новый текст\nвторая строка");
        theory.findViewById(R.id.save_button).performClick();
        TestSupport.await(() -> "Изменения сохранены".equals(ShadowToast.getTextOfLatestToast()));
        // After the save succeeds, the displayed text is the edited one, newline included.
        assertEquals("Новый текст\nвторая строка", TestSupport.text(theory, R.id.section_content));

        Activity reopened = openTheory(5);
        // Reopening the section fetches the saved text again, now shown with the update banner
        // that was hidden before the edit.
        TestSupport.await(() -> reopened.findViewById(R.id.update_banner).getVisibility() == View.VISIBLE);
        TestSupport.await(() -> TestSupport.text(reopened, R.id.section_content).equals("Новый текст\nвторая строка"));
    }

    @Test
    public void editWaitsForTheTextAndARefusedSaveIsReported() {
        TestSupport.signIn(ADMIN);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonSectionActivity.class)
                .putExtra("lesson_id", 6).putExtra("section", "theory");
        ActivityController<LessonSectionActivity> controller =
                Robolectric.buildActivity(LessonSectionActivity.class, intent).create();
        Activity theory = controller.get();
        // Clicked after create but before the screen starts, when no text has loaded, the edit
        // button must leave the editor hidden.
        theory.findViewById(R.id.edit_button).performClick(); // before the text has come
        assertEquals(View.GONE, theory.findViewById(R.id.section_edit).getVisibility());
        // Only now does the activity start and resume, which lets the text load.
        controller.start().resume().visible();
        TestSupport.await(() -> TestSupport.text(theory, R.id.section_content).length() > 0);

        ServerStub.reset(); // the server has forgotten the sign-in, so it refuses the save
        theory.findViewById(R.id.edit_button).performClick();
        ((EditText) theory.findViewById(R.id.section_edit)).setText("Чужой текст");
        theory.findViewById(R.id.save_button).performClick();
        TestSupport.await(() -> "Изменения не сохранены".equals(ShadowToast.getTextOfLatestToast()));
        Activity reopened = openTheory(6);
        TestSupport.await(() -> TestSupport.text(reopened, R.id.section_content).length() > 0);
        // The reopened section must not contain the refused text, which shows the server kept its
        // own.
        assertFalse(TestSupport.text(reopened, R.id.section_content).contains("Чужой текст"));
    }

    @Test
    public void regularUserSeesNoEditControls() {
        TestSupport.signIn(USER);
        Activity theory = openTheory(5);
        TestSupport.await(() -> TestSupport.text(theory, R.id.section_content).length() > 0);
        assertEquals(View.GONE, theory.findViewById(R.id.edit_button).getVisibility());
        assertEquals(View.GONE, theory.findViewById(R.id.save_button).getVisibility());
        assertEquals(View.GONE, theory.findViewById(R.id.section_edit).getVisibility());
    }

    /**
     * Opens the profile as the app does, from the start screen's profile menu item, and builds
     * ProfileActivity from the intent that click started.
     */
    private static Activity openProfileFromStart() throws Exception {
        Activity main = StartTest.launch();
        main.findViewById(R.id.menu_profile).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    private static Activity openTheory(int lesson) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonSectionActivity.class)
                .putExtra("lesson_id", lesson).putExtra("section", "theory");
        return Robolectric.buildActivity(LessonSectionActivity.class, intent).setup().get();
    }

    /**
     * Opens user_prefs with the same key alias and encryption schemes as AuthUtils.userPrefs; with
     * different schemes, the values written by sign-in could not be read back.
     */
    private static SharedPreferences userPrefs() throws Exception {
        return EncryptedSharedPreferences.create(
                "user_prefs",
                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                RuntimeEnvironment.getApplication(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }
}
