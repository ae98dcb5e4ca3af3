/*
 * Shows one section of a lesson, picked by the "lesson_id" and "section" intent extras, by
 * fetching its HTML text from a remote endpoint and rendering it in a TextView. onCreate reads the
 * stored email and token from encrypted preferences and uses the current role to decide whether
 * the edit and save controls stay visible. It then starts the load, whose network call runs on a
 * background thread and sends results back through runOnUiThread. Admins can switch to a
 * plain-text editor where "<br>" and newlines are swapped, and saving posts the text with a bearer
 * token. If loading fails, theory falls back to bundled string resources, while practice and test
 * hand off to per-lesson activities and close this one.
 */
package com.example.leansqlapplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.example.leansqlapplication.practice.PracticeLesson10Activity;
import com.example.leansqlapplication.practice.PracticeLesson11Activity;
import com.example.leansqlapplication.practice.PracticeLesson12Activity;
import com.example.leansqlapplication.practice.PracticeLesson13Activity;
import com.example.leansqlapplication.practice.PracticeLesson14Activity;
import com.example.leansqlapplication.practice.PracticeLesson15Activity;
import com.example.leansqlapplication.practice.PracticeLesson16Activity;
import com.example.leansqlapplication.practice.PracticeLesson17Activity;
import com.example.leansqlapplication.practice.PracticeLesson2Activity;
import com.example.leansqlapplication.practice.PracticeLesson3Activity;
import com.example.leansqlapplication.practice.PracticeLesson4Activity;
import com.example.leansqlapplication.practice.PracticeLesson5Activity;
import com.example.leansqlapplication.practice.PracticeLesson6Activity;
import com.example.leansqlapplication.practice.PracticeLesson7Activity;
import com.example.leansqlapplication.practice.PracticeLesson8Activity;
import com.example.leansqlapplication.practice.PracticeLesson9Activity;
import com.example.leansqlapplication.tests.TestLesson10Activity;
import com.example.leansqlapplication.tests.TestLesson11Activity;
import com.example.leansqlapplication.tests.TestLesson12Activity;
import com.example.leansqlapplication.tests.TestLesson13Activity;
import com.example.leansqlapplication.tests.TestLesson14Activity;
import com.example.leansqlapplication.tests.TestLesson15Activity;
import com.example.leansqlapplication.tests.TestLesson16Activity;
import com.example.leansqlapplication.tests.TestLesson17Activity;
import com.example.leansqlapplication.tests.TestLesson2Activity;
import com.example.leansqlapplication.tests.TestLesson3Activity;
import com.example.leansqlapplication.tests.TestLesson4Activity;
import com.example.leansqlapplication.tests.TestLesson5Activity;
import com.example.leansqlapplication.tests.TestLesson6Activity;
import com.example.leansqlapplication.tests.TestLesson7Activity;
import com.example.leansqlapplication.tests.TestLesson8Activity;
import com.example.leansqlapplication.tests.TestLesson9Activity;

import java.io.IOException;
import java.security.GeneralSecurityException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LessonSectionActivity extends BaseActivity {

    /**
     * Defaults to -1 when the extra is missing. It is part of the key "lesson_<id>_<section>", so
     * lesson 3 theory gives "lesson_3_theory".
     */
    private int lessonId;
    private String subjectEmail;   // текущий авторизованный пользователь
    private String authToken;      // выдан сервером при входе
    /**
     * HTML text currently shown, with line breaks stored as "<br>". It stays null until the load
     * or the fallback finishes, which the edit button checks. It is written from the background
     * thread and from UI-thread runnables.
     */
    private String sectionContent;
    private TextView content;
    private EditText editContent;
    private Button editButton, saveButton;
    private String section;
    /**
     * Set once in onCreate. Each click handler checks it again, so the handlers do nothing for
     * non-admins even though the buttons are only hidden.
     */
    private boolean canEdit = false;

    /**
     * Both endpoints take a JSON POST body with a "key" field naming the lesson section.
     */
    private static final String API_GET = "https://lessons.example/get_lesson";
    private static final String API_UPDATE = "https://lessons.example/update_lesson";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_section);

        TextView title = findViewById(R.id.section_title);
        content = findViewById(R.id.section_content);
        editContent = findViewById(R.id.section_edit);
        editButton = findViewById(R.id.edit_button);
        saveButton = findViewById(R.id.save_button);

        lessonId = getIntent().getIntExtra("lesson_id", -1);
        section = getIntent().getStringExtra("section");

        // Same string as the key built again for the load and save calls. Here it serves as the
        // prefix of the local version entry in "LessonPrefs".
        String lessonKey = "lesson_" + lessonId + "_" + section;

        SharedPreferences sp;
        try {
            // Same store name and schemes as ProfileActivity, so both screens read the same
            // encrypted values. A key or I/O failure is rethrown unchecked, which aborts onCreate.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            sp = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException(e);
        }

        subjectEmail = sp.getString("current_user_email", null); // текущий авторизованный пользователь
        authToken = sp.getString("current_user_token", null);
        // Only ROLE_ADMIN may edit, and the result decides which controls are hidden just below.
        canEdit = AuthUtils.getCurrentRole(this) == Role.ROLE_ADMIN; // только админ имеет право редактировать уроки

        // Если не админ, скрываем кнопки редактирования
        if (!canEdit) {
            editButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            editContent.setVisibility(View.GONE);
        }

        // Кнопка редактирования
        editButton.setOnClickListener(v -> {
            // A click before the text has loaded is ignored, because there would be nothing to put
            // into the editor.
            if (!canEdit || sectionContent == null) return; // текст урока ещё не загружен
            content.setVisibility(View.GONE);
            editContent.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);
            // The editor shows real newlines instead of tags, so "a<br>b" appears as two lines.
            // Other HTML tags are shown as typed.
            editContent.setText(sectionContent.replace("<br>", "\n"));
        });

        // Кнопка сохранения
        saveButton.setOnClickListener(v -> {
            if (!canEdit) return;
            // Reverses the editor conversion, so two typed lines "a" and "b" become "a<br>b".
            sectionContent = editContent.getText().toString().replace("\n", "<br>");
            // The save runs asynchronously, and the view is updated right away below whatever the
            // server answers. The outcome is reported only by a toast.
            saveLessonToServer("lesson_" + lessonId + "_" + section, sectionContent);
            content.setText(fromHtml(sectionContent));
            content.setVisibility(View.VISIBLE);
            editContent.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
        });

        // Загружаем урок с сервера
        loadLessonFromServer("lesson_" + lessonId + "_" + section, lessonKey, title, section);
    }

    /**
     * lessonKey is the value sent to the server, and localKey prefixes the stored version entry.
     * The request is built on the calling thread, but execute() blocks, so the call runs on a new
     * Thread. Every UI change goes back through runOnUiThread.
     */
    private void loadLessonFromServer(String lessonKey, String localKey, TextView title, String section) {
        OkHttpClient client = new OkHttpClient();

        try {
            JSONObject json = new JSONObject();
            json.put("key", lessonKey);

            RequestBody body = RequestBody.create(json.toString(), MediaType.get("application/json; charset=utf-8"));

            Request request = new Request.Builder()
                    .url(API_GET)
                    .post(body)
                    .build();

            new Thread(() -> {
                try {
                    Response response = client.newCall(request).execute();
                    String resp = response.body().string();
                    JSONObject obj = new JSONObject(resp);

                    // Any status other than "ok" falls back to loadDefaultContent. In that path
                    // the title is left untouched.
                    if (!obj.getString("status").equals("ok")) {
                        runOnUiThread(() -> {
                            sectionContent = loadDefaultContent();
                            content.setText(fromHtml(sectionContent));
                        });
                        return;
                    }

                    sectionContent = obj.getString("text");
                    // getString and getLong throw if a field is missing, which lands in the catch
                    // below and uses the fallback content.
                    long remoteVersion = obj.getLong("version");

                    SharedPreferences prefs = getSharedPreferences("LessonPrefs", MODE_PRIVATE);
                    // An unknown key reads as 0. So with remote version 2, the first visit shows
                    // the banner (2 > 0), and later visits read 2 and show nothing until the
                    // server version rises.
                    long localVersion = prefs.getLong(localKey + "_version", 0);

                    if (remoteVersion > localVersion) {
                        runOnUiThread(() -> showUpdateBanner(section, lessonId));
                    }

                    // Stored whether or not the banner was shown, so each version increase
                    // announces itself only once.
                    prefs.edit().putLong(localKey + "_version", remoteVersion).apply();

                    runOnUiThread(() -> {
                        // Capitalises the first letter of the section, so "theory" with lesson 3
                        // gives "Theory — Урок 3". The section must have at least one character
                        // for substring(0, 1).
                        title.setText(section.substring(0, 1).toUpperCase() + section.substring(1) + " — Урок " + lessonId);
                        content.setText(fromHtml(sectionContent));
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        sectionContent = loadDefaultContent();
                        content.setText(fromHtml(sectionContent));
                    });
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the edited HTML with the token read in onCreate as a Bearer header, then reports the
     * result on the UI thread with a toast.
     */
    private void saveLessonToServer(String lessonKey, String htmlText) {
        OkHttpClient client = new OkHttpClient();

        try {
            JSONObject json = new JSONObject();
            json.put("key", lessonKey);
            json.put("text", htmlText);

            RequestBody body = RequestBody.create(json.toString(), MediaType.get("application/json; charset=utf-8"));

            Request request = new Request.Builder()
                    .url(API_UPDATE)
                    .header("Authorization", "Bearer " + authToken)
                    .post(body)
                    .build();

            new Thread(() -> {
                // try-with-resources closes the response, and with it the body, whatever the
                // outcome.
                try (Response response = client.newCall(request).execute()) {
                    // Both an HTTP 2xx and a JSON status "ok" are needed. Thanks to && the body is
                    // not parsed when the HTTP status already failed.
                    boolean saved = response.isSuccessful()
                            && new JSONObject(response.body().string()).getString("status").equals("ok");
                    runOnUiThread(() ->
                            Toast.makeText(this, saved ? "Изменения сохранены" : "Изменения не сохранены", Toast.LENGTH_SHORT).show()
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() ->
                            Toast.makeText(this, "Изменения не сохранены", Toast.LENGTH_SHORT).show()
                    );
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For "theory", lessons 1 to 17 map to bundled string resources, and any other id returns "".
     * For "practice" and "test" it launches the matching activity and finishes this one. The
     * caller still displays the returned "" briefly.
     */
    private String loadDefaultContent() {
        if (section.equals("theory")) {
            switch (lessonId) {
                case 1: return getString(R.string.lesson1_theory);
                case 2: return getString(R.string.lesson2_theory);
                case 3: return getString(R.string.lesson3_theory);
                case 4: return getString(R.string.lesson4_theory);
                case 5: return getString(R.string.lesson5_theory);
                case 6: return getString(R.string.lesson6_theory);
                case 7: return getString(R.string.lesson7_theory);
                case 8: return getString(R.string.lesson8_theory);
                case 9: return getString(R.string.lesson9_theory);
                case 10: return getString(R.string.lesson10_theory);
                case 11: return getString(R.string.lesson11_theory);
                case 12: return getString(R.string.lesson12_theory);
                case 13: return getString(R.string.lesson13_theory);
                case 14: return getString(R.string.lesson14_theory);
                case 15: return getString(R.string.lesson15_theory);
                case 16: return getString(R.string.lesson16_theory);
                case 17: return getString(R.string.lesson17_theory);
            }
        }
        // This activity finishes even when openPractice or openTest finds no activity, for example
        // lesson 1, so the user simply returns to the previous screen.
        if (section.equals("practice")){ openPractice(lessonId); finish();}
        if (section.equals("test")){openTest(lessonId); finish();}
        return "";
    }

    /**
     * Shows the hidden banner view with the section name and lesson number. It is called only when
     * the server version is newer than the stored one.
     */
    private void showUpdateBanner(String sectionName, int lessonId) {
        TextView banner = findViewById(R.id.update_banner);
        banner.setVisibility(View.VISIBLE);
        banner.setText("Обновлён раздел " + sectionName + " урока " + lessonId);
    }

    /**
     * On API 24 and above it uses the flag-taking overload in legacy mode. Older devices use the
     * single-argument form, which behaves the same way.
     */
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Only lessons 2 to 17 have practice activities. Any other id leaves i null, so nothing is
     * started.
     */
    private void openPractice(int lessonId) {
        Intent i = null;

        switch (lessonId) {
            case 2: i = new Intent(this, PracticeLesson2Activity.class); break;
            case 3: i = new Intent(this, PracticeLesson3Activity.class); break;
            case 4: i = new Intent(this, PracticeLesson4Activity.class); break;
            case 5: i = new Intent(this, PracticeLesson5Activity.class); break;
            case 6: i = new Intent(this, PracticeLesson6Activity.class); break;
            case 7: i = new Intent(this, PracticeLesson7Activity.class); break;
            case 8: i = new Intent(this, PracticeLesson8Activity.class); break;
            case 9: i = new Intent(this, PracticeLesson9Activity.class); break;
            case 10: i = new Intent(this, PracticeLesson10Activity.class); break;
            case 11: i = new Intent(this, PracticeLesson11Activity.class); break;
            case 12: i = new Intent(this, PracticeLesson12Activity.class); break;
            case 13: i = new Intent(this, PracticeLesson13Activity.class); break;
            case 14: i = new Intent(this, PracticeLesson14Activity.class); break;
            case 15: i = new Intent(this, PracticeLesson15Activity.class); break;
            case 16: i = new Intent(this, PracticeLesson16Activity.class); break;
            case 17: i = new Intent(this, PracticeLesson17Activity.class); break;
        }

        if (i != null) startActivity(i);
    }

    /**
     * Same mapping as openPractice, but for test activities. Ids outside 2 to 17 start nothing.
     */
    private void openTest(int lessonId) {
        Intent i = null;

        switch (lessonId) {
            case 2: i = new Intent(this, TestLesson2Activity.class); break;
            case 3: i = new Intent(this, TestLesson3Activity.class); break;
            case 4: i = new Intent(this, TestLesson4Activity.class); break;
            case 5: i = new Intent(this, TestLesson5Activity.class); break;
            case 6: i = new Intent(this, TestLesson6Activity.class); break;
            case 7: i = new Intent(this, TestLesson7Activity.class); break;
            case 8: i = new Intent(this, TestLesson8Activity.class); break;
            case 9: i = new Intent(this, TestLesson9Activity.class); break;
            case 10: i = new Intent(this, TestLesson10Activity.class); break;
            case 11: i = new Intent(this, TestLesson11Activity.class); break;
            case 12: i = new Intent(this, TestLesson12Activity.class); break;
            case 13: i = new Intent(this, TestLesson13Activity.class); break;
            case 14: i = new Intent(this, TestLesson14Activity.class); break;
            case 15: i = new Intent(this, TestLesson15Activity.class); break;
            case 16: i = new Intent(this, TestLesson16Activity.class); break;
            case 17: i = new Intent(this, TestLesson17Activity.class); break;
        }

        if (i != null) startActivity(i);
    }

}
