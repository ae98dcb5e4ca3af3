/*
 * Grades three one-word answers that complete SQL trigger definitions and logs each attempt. The
 * click handlers set up in onCreate call checkAnswer with the question number, expected timing
 * keyword, template and reference text. checkAnswer saves the attempt through saveQueryAttempt and
 * then writes a text-only verdict into that question's result view. saveQueryAttempt stores a row
 * in the local query_attempts table and posts a JSON copy from a background thread. Both records
 * carry the email from getCurrentUserEmail.
 */
package com.example.leansqlapplication.practice;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.example.leansqlapplication.R;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class PracticeLesson16Activity extends AppCompatActivity {

    private EditText answer1, answer2, answer3;
    private TextView result1, result2, result3;
    private Button checkButton1, checkButton2, checkButton3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById lookups that follow, or they return
        // null.
        setContentView(R.layout.activity_practice_lesson16);

        answer1 = findViewById(R.id.answer1);
        answer2 = findViewById(R.id.answer2);
        answer3 = findViewById(R.id.answer3);

        result1 = findViewById(R.id.result1);
        result2 = findViewById(R.id.result2);
        result3 = findViewById(R.id.result3);

        checkButton1 = findViewById(R.id.checkButton1);
        checkButton2 = findViewById(R.id.checkButton2);
        checkButton3 = findViewById(R.id.checkButton3);

        checkButton1.setOnClickListener(v -> checkAnswer(1, answer1, result1, "BEFORE", getTemplate1(), getCorrect1()));
        checkButton2.setOnClickListener(v -> checkAnswer(2, answer2, result2, "AFTER", getTemplate2(), getCorrect2()));
        // The third answer has two words. Since the input is only trimmed and uppercased, "instead
        // of" passes, but "INSTEAD  OF" with two inner spaces does not.
        checkButton3.setOnClickListener(v -> checkAnswer(3, answer3, result3, "INSTEAD OF", getTemplate3(), getCorrect3()));

    }

    /**
     * Requires the keyword to match exactly and then checks the filled template against the
     * reference after normalize; unlike a colour-coded verdict, only the text of resultView
     * changes.
     */
    private void checkAnswer(int questionNumber, EditText inputField, TextView resultView, String expectedWord, String template, String correctQuery) {
        // Uppercasing makes "before" equal to "BEFORE"; empty input becomes "", which matches none
        // of the keywords but is still logged.
        String userInput = inputField.getText().toString().trim().toUpperCase();

        boolean isWordMatch = userInput.equals(expectedWord);
        // The attempt is logged under lesson 16 before any verdict appears, and it stores the bare
        // uppercased word.
        saveQueryAttempt(16, questionNumber, userInput, isWordMatch);

        if (isWordMatch) {
            // replace substitutes every "___", and each template here contains exactly one.
            String userQuery = template.replace("___", userInput);
            if (normalize(userQuery).equals(normalize(correctQuery))) {
                resultView.setText("Правильно! ✔");
            } else {
                resultView.setText("Неверно");
            }
        } else {
            resultView.setText("Неверно");
        }
    }


    /**
     * The blank is the trigger timing in front of "UPDATE ON accounts"; filling "BEFORE"
     * reproduces getCorrect1.
     */
    private String getTemplate1() {
        return "CREATE TRIGGER check_update\n" +
                "    ___ UPDATE ON accounts\n" +
                "    FOR EACH ROW\n" +
                "    EXECUTE FUNCTION check_account_update();";
    }

    private String getCorrect1() {
        return "CREATE TRIGGER check_update\n" +
                "    BEFORE UPDATE ON accounts\n" +
                "    FOR EACH ROW\n" +
                "    EXECUTE FUNCTION check_account_update();";
    }

    /**
     * This template also has a WHEN clause, which normalize leaves alone apart from case, so
     * filling "AFTER" matches getCorrect2.
     */
    private String getTemplate2() {
        return "CREATE TRIGGER log_update\n" +
                "    ___ UPDATE ON accounts\n" +
                "    FOR EACH ROW\n" +
                "    WHEN (OLD.* IS DISTINCT FROM NEW.*)\n" +
                "    EXECUTE FUNCTION log_account_update();";
    }

    private String getCorrect2() {
        return "CREATE TRIGGER log_update\n" +
                "    AFTER UPDATE ON accounts\n" +
                "    FOR EACH ROW\n" +
                "    WHEN (OLD.* IS DISTINCT FROM NEW.*)\n" +
                "    EXECUTE FUNCTION log_account_update();";
    }

    /**
     * Here the blank comes before an INSERT on a view and is answered by the two-word "INSTEAD
     * OF".
     */
    private String getTemplate3() {
        return "CREATE TRIGGER view_insert\n" +
                "    ___ INSERT ON my_view\n" +
                "    FOR EACH ROW\n" +
                "    EXECUTE FUNCTION view_insert_row();";
    }

    private String getCorrect3() {
        return "CREATE TRIGGER view_insert\n" +
                "    INSTEAD OF INSERT ON my_view\n" +
                "    FOR EACH ROW\n" +
                "    EXECUTE FUNCTION view_insert_row();";
    }


    // Функция нормализации SQL-запроса
    private String normalize(String input) {
        // For example, "    EXECUTE FUNCTION check_account_update();" becomes "execute function
        // check_account_update()". Whitespace is folded and case is lowered before the trailing
        // semicolon is stripped. The decimal and varchar rewrites match nothing in these trigger
        // texts.
        return input
                .replaceAll("\\s+", " ")
                .replace("\"", "'")
                .toLowerCase()
                .replaceAll(";\\s*$", "")
                .replace("decimal(10,2)", "decimal")
                .replace("varchar(20)", "varchar")
                .trim();
    }
    /**
     * Writes the attempt to the local table first and only then starts the upload, so an upload
     * failure cannot remove the local row.
     */
    private void saveQueryAttempt(int lessonNumber, int questionNumber, String query, boolean isCorrect) {
        // The database is opened on each call and closed after the insert; query_attempts is not
        // created here.
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        // вставка в локальную БД
        ContentValues values = new ContentValues();
        values.put("email", getCurrentUserEmail());
        values.put("lesson_number", lessonNumber);
        values.put("question_number", questionNumber);
        values.put("user_query", query);
        // The local row stores the flag as 1 or 0, while the JSON below sends it as a boolean.
        values.put("is_correct", isCorrect ? 1 : 0);
        db.insert("query_attempts", null, values);
        db.close();

        // отправка на сервер
        try {
            // A new client is built on each call; a JSONException from put lands in the outer
            // catch and only skips the upload.
            OkHttpClient client = new OkHttpClient();
            JSONObject json = new JSONObject();
            json.put("email", getCurrentUserEmail());
            json.put("lesson_number", lessonNumber);
            json.put("question_number", questionNumber);
            json.put("user_query", query);
            json.put("is_correct", isCorrect);

            RequestBody body = RequestBody.create(
                    json.toString(),
                    MediaType.get("application/json; charset=utf-8")
            );

            Request request = new Request.Builder()
                    .url("https://practice-host.example/save_attempt")
                    .post(body)
                    .build();

            // Network I/O is kept off the main thread. The response is closed unread, and any
            // failure is only printed.
            new Thread(() -> {
                try {
                    client.newCall(request).execute().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getCurrentUserEmail() {
        try {
            // The Keystore key behind this alias is created the first time it is needed and reused
            // after that.
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences securedPreferences = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            return securedPreferences.getString("current_user_email", "unknown@example.com");
        } catch (Exception e) {
            e.printStackTrace();
            return "unknown@example.com";
        }
    }

}
