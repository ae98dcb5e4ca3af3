/*
 * Drives the app against the stub lessons server, sign-in and key store, which setUp starts and
 * empties before each test. The theory tests open LessonSectionActivity on its theory section and
 * wait for the background load: server text wins and its version is recorded in LessonPrefs, with
 * a banner only when the server version is newer than the stored one, while a lesson the server
 * lacks shows the built-in string. The sign-in test reads the raw preferences file to show that
 * neither the email nor its key name is stored in plain text.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ServerStub;

/** The app against the stand-ins of stubs/: the lessons server, sign-in and the key store. */
@RunWith(RobolectricTestRunner.class)
public class StubsTest {
    /**
     * The application context, shared by the helpers and the tests.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.startStubs();
    }

    private Activity openTheory(int lesson) {
        Intent intent = new Intent(app, LessonSectionActivity.class)
                .putExtra("lesson_id", lesson).putExtra("section", "theory");
        return Robolectric.buildActivity(LessonSectionActivity.class, intent).setup().get();
    }

    private SharedPreferences lessonPrefs() {
        // The stored version per lesson and section lives here, under keys such as
        // "lesson_3_theory_version".
        return app.getSharedPreferences("LessonPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void theoryComesFromTheServerWithABannerWhenNewer() {
        // The server holds lesson 3's theory at version 2, as HTML.
        ServerStub.seedLesson("lesson_3_theory", "Серверный <b>текст</b><br>INSERT", 2);

        // commit writes synchronously, so the screen finds version 1 already stored when it
        // starts.
        lessonPrefs().edit().putLong("lesson_3_theory_version", 1).commit();
        Activity older = openTheory(3);
        // The HTML is rendered: the bold tags drop out and the line break becomes a newline.
        TestSupport.await(() -> TestSupport.text(older, R.id.section_content).equals("Серверный текст\nINSERT"));
        assertEquals(View.VISIBLE, older.findViewById(R.id.update_banner).getVisibility());
        // After showing the newer text, the screen stores its version, 2.
        assertEquals(2, lessonPrefs().getLong("lesson_3_theory_version", 0));

        // The stored 2 now equals the server's 2, so the second open shows the text without a
        // banner.
        Activity same = openTheory(3);
        TestSupport.await(() -> TestSupport.text(same, R.id.section_content).equals("Серверный текст\nINSERT"));
        assertTrue(same.findViewById(R.id.update_banner).getVisibility() != View.VISIBLE);
    }

    @Test
    public void theoryFallsBackToTheBuiltInTextWhenTheServerHasNone() {
        Activity theory = openTheory(5);
        // The expected text goes through the same fromHtml conversion as the screen, and must not
        // be empty, or an empty view would match it.
        String builtIn = LessonSectionActivity.fromHtml(app.getString(R.string.lesson5_theory)).toString();
        assertFalse(builtIn.isEmpty());
        TestSupport.await(() -> TestSupport.text(theory, R.id.section_content).equals(builtIn));
        assertTrue(theory.findViewById(R.id.update_banner).getVisibility() != View.VISIBLE);
    }

    @Test
    public void signedInUserIsStoredEncrypted() throws Exception {
        TestSupport.signIn("reader@leansql.example");

        // The preferences file as it lies on disk, read without decryption.
        File raw = new File(app.getDataDir(), "shared_prefs/user_prefs.xml");
        String xml = new String(Files.readAllBytes(raw.toPath()), StandardCharsets.UTF_8);
        assertFalse(xml.contains("reader@leansql.example"));
        // Both the value and the key name are absent, so keys as well as values are encrypted.
        assertFalse(xml.contains("current_user_email"));

        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The profile screen decrypts the same file and shows the stored address.
        assertEquals("reader@leansql.example", TestSupport.text(profile, R.id.tvUserEmail));
    }
}
