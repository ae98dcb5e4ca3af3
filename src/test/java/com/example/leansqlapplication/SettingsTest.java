/*
 * Covers three parts of settings: the dark-theme switch is saved in SettingsActivity's preferences
 * and drives the night mode of a fresh launch, the instruction button opens a dialog built from
 * the instruction strings, and ContentOverrides keeps practice and test JSON apart for each
 * lesson. The theme test resets the process-wide night mode before and after the launch, so only
 * the stored setting can account for the result and no later test inherits it.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void darkThemeIsStoredAndAppliedAtTheNextStart() throws Exception {
        // setup takes the screen through create, start and resume, so the switch listener is live
        // before the switch is changed.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((Switch) settings.get().findViewById(R.id.theme_switch)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle(); // AppCompat recreates the screen in the new mode
        // Destroying the screen before reading shows that the choice outlives the screen that made
        // it.
        settings.pause().stop().destroy();
        assertTrue(settings.get().getSharedPreferences(SettingsActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(SettingsActivity.THEME_KEY, false));

        // A fresh start of the app: nothing but the stored setting remembers the choice.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        // The launcher is started through the manifest, as on a real start.
        Activity main = StartTest.launch();
        int uiMode = main.getResources().getConfiguration().uiMode;
        main.finish();
        // The default night mode is static in AppCompatDelegate, so it is cleared again before
        // asserting, and other tests in the same JVM start from unspecified.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        // The mask keeps only the night bits of uiMode and drops the others.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void instructionButtonShowsTheInstructions() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.instruction_button).performClick();

        // ShadowAlertDialog records the dialog most recently shown, which here is the one the
        // click opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.instruction_title), shadowOf(dialog).getTitle().toString());
        assertEquals(settings.getString(R.string.instruction_message), shadowOf(dialog).getMessage().toString());
        assertEquals(settings.getString(R.string.instruction_button),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void contentOverridesKeepEachLessonAndKindApart() {
        TestSupport.startStubs();
        Context ctx = RuntimeEnvironment.getApplication();
        ContentOverrides.setPracticeJson(ctx, 3, "{\"practice\":3}");
        ContentOverrides.setTestJson(ctx, 3, "{\"test\":3}");

        // Lesson 3's practice and test values come back separately, so the two kinds do not share
        // a slot.
        assertEquals("{\"practice\":3}", ContentOverrides.getPracticeJson(ctx, 3));
        assertEquals("{\"test\":3}", ContentOverrides.getTestJson(ctx, 3));
        // Lesson 4 was never set, so both kinds give null rather than lesson 3's values.
        assertNull(ContentOverrides.getPracticeJson(ctx, 4));
        assertNull(ContentOverrides.getTestJson(ctx, 4));
    }
}
