/*
 * Shows the signed-in user's profile: their email, the lesson tests they have passed, and
 * per-lesson counts of practice attempts. The email comes from the encrypted "user_prefs" store
 * that LessonSectionActivity also reads. Without an email the screen offers only a login button
 * and stops there. Otherwise it reads per-user progress preferences and aggregates rows from the
 * practice database, which is opened in onCreate and closed in onDestroy. Logging out removes the
 * stored email and clears the task down to the login screen.
 */
package com.example.leansqlapplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.example.leansqlapplication.db.PracticeDatabaseHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class ProfileActivity extends BaseActivity {

    /**
     * Kept as a field so onDestroy can close the database opened in onCreate.
     */
    PracticeDatabaseHelper dbHelper;
    SQLiteDatabase db;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        dbHelper = new PracticeDatabaseHelper(this);
        db = dbHelper.getReadableDatabase();

        TextView tvUserEmail = findViewById(R.id.tvUserEmail);
        Button btnLogout = findViewById(R.id.btnLogout);
        Button btnLogin = findViewById(R.id.btnLogin);

        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences sp = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            String userEmail = sp.getString("current_user_email", null);

            // Если пользователь не авторизован
            if (userEmail == null || userEmail.isEmpty()) {
                tvUserEmail.setText("Нужно войти");
                btnLogout.setVisibility(View.GONE);
                btnLogin.setVisibility(View.VISIBLE);
                btnLogin.setOnClickListener(v -> {
                    startActivity(new Intent(this, LoginActivity.class));
                    // Finishing here means Back from the login screen does not return to this
                    // empty profile.
                    finish();
                });
                return;
            }

            tvUserEmail.setText(userEmail);
            btnLogin.setVisibility(View.GONE);
            btnLogout.setVisibility(View.VISIBLE);

            btnLogout.setOnClickListener(v -> {
                SharedPreferences.Editor ed = sp.edit();
                ed.remove("current_user_email");
                // Removing this one key is enough for this screen to treat the user as signed out
                // on its next start.
                ed.apply();

                startActivity(new Intent(this, LoginActivity.class));
                // finishAffinity closes every activity of this task below this one as well, so
                // Back cannot reach screens opened while signed in.
                finishAffinity();
            });

            TextView tvCompletedTests = findViewById(R.id.tvCompletedTests);
            TextView tvAttemptsStats = findViewById(R.id.tvAttemptsStats);

            // The store name includes the email, so each account on the device keeps separate test
            // progress.
            SharedPreferences progressPrefs = EncryptedSharedPreferences.create(
                    "progress_prefs_" + userEmail,
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            StringBuilder sb = new StringBuilder();
            sb.append("Пройденные тесты:\n");
            // Checks lessons 2 to 17, reading keys such as "lesson5_test_passed". Missing keys
            // count as not passed.
            for (int i = 2; i <= 17; i++) {
                boolean passed = progressPrefs.getBoolean("lesson" + i + "_test_passed", false);
                if (passed) {
                    sb.append("✔ Урок ").append(i).append("\n");
                }
            }

            // If the text still equals the header, no lesson was appended, so a "no data" note is
            // added instead.
            if (sb.toString().equals("Пройденные тесты:\n")) {
                sb.append("Нет данных");
            }

            tvCompletedTests.setText(sb.toString());

            StringBuilder statsBuilder = new StringBuilder();
            statsBuilder.append("Статистика по практическим урокам:\n");

            // Groups this user's attempts by lesson and counts is_correct values of 1 and 0
            // separately, so a row with any other value is counted in neither. For example, three
            // lesson-4 attempts with two correct give "Урок 4: ✅ 2 / ❌ 1".
            Cursor c = db.rawQuery(
                    "SELECT lesson_number, " +
                            "SUM(CASE WHEN is_correct = 1 THEN 1 ELSE 0 END) AS correct_count, " +
                            "SUM(CASE WHEN is_correct = 0 THEN 1 ELSE 0 END) AS incorrect_count " +
                            "FROM query_attempts " +
                            "WHERE email = ? " +
                            "GROUP BY lesson_number " +
                            "ORDER BY lesson_number",
                    new String[]{userEmail}
            );

            // moveToFirst returns false when there are no rows, which leads to the "no attempts"
            // text.
            if (c.moveToFirst()) {
                do {
                    int lessonNumber = c.getInt(c.getColumnIndexOrThrow("lesson_number"));
                    int correctCount = c.getInt(c.getColumnIndexOrThrow("correct_count"));
                    int incorrectCount = c.getInt(c.getColumnIndexOrThrow("incorrect_count"));

                    statsBuilder.append("Урок ").append(lessonNumber)
                            .append(": ✅ ").append(correctCount)
                            .append(" / ❌ ").append(incorrectCount)
                            .append("\n");
                } while (c.moveToNext());
            } else {
                statsBuilder.append("Нет попыток.");
            }

            c.close();

            tvAttemptsStats.setText(statsBuilder.toString());

        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            Log.e("ProfileActivity", "Ошибка работы с EncryptedSharedPreferences", e);
            tvUserEmail.setText("Ошибка загрузки профиля");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the helper also closes the readable database it returned in onCreate.
        dbHelper.close();
    }

}
