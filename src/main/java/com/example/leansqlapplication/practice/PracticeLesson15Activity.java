/*
 * Checks three fill-in-the-blank answers for SQL function definitions and records every check.
 * Each button passes its question number, input field, result view, expected keyword, template and
 * reference query to checkAnswer. checkAnswer logs the attempt through saveQueryAttempt before it
 * shows a coloured verdict. saveQueryAttempt writes a row to the local PracticeDB database, then
 * posts the same data as JSON on a background thread. Both records carry the email returned by
 * getCurrentUserEmail. The view fields are assigned only in onCreate and are read afterwards by
 * the click handlers.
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
import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.example.leansqlapplication.R;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class PracticeLesson15Activity extends AppCompatActivity {

    /**
     * Fields ending in the same digit belong to one question, and onCreate hands each such triple
     * to one click handler.
     */
    private EditText answer1, answer2, answer3;
    private TextView result1, result2, result3;
    private Button checkButton1, checkButton2, checkButton3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before the findViewById calls below, which search it;
        // without it they return null and setOnClickListener would throw.
        setContentView(R.layout.activity_practice_lesson15);

        answer1 = findViewById(R.id.answer1);
        answer2 = findViewById(R.id.answer2);
        answer3 = findViewById(R.id.answer3);

        result1 = findViewById(R.id.result1);
        result2 = findViewById(R.id.result2);
        result3 = findViewById(R.id.result3);

        checkButton1 = findViewById(R.id.checkButton1);
        checkButton2 = findViewById(R.id.checkButton2);
        checkButton3 = findViewById(R.id.checkButton3);

        // The getters run on every click, so each check gets fresh template and reference strings;
        // because the input is uppercased, typing "integer" still matches "INTEGER".
        checkButton1.setOnClickListener(v -> checkAnswer(1, answer1, result1, "INTEGER", getTemplate1(), getCorrect1()));
        checkButton2.setOnClickListener(v -> checkAnswer(2, answer2, result2, "BEGIN", getTemplate2(), getCorrect2()));
        checkButton3.setOnClickListener(v -> checkAnswer(3, answer3, result3, "TABLE", getTemplate3(), getCorrect3()));
    }

    /**
     * Gives a verdict in two stages: an exact keyword match first, then a normalized comparison of
     * the filled template against the reference, and a failure at either stage shows "Неверно".
     */
    private void checkAnswer(int questionNumber, EditText inputField, TextView resultView, String expectedWord, String template, String correctQuery) {
        // trim removes only outer whitespace, so " integer " becomes "INTEGER", but any spacing
        // inside the answer has to match exactly.
        String userInput = inputField.getText().toString().trim().toUpperCase();

        boolean isWordMatch = userInput.equals(expectedWord);
        // The attempt is stored before the UI is updated, and it records the uppercased word
        // rather than the assembled query, with the keyword match as its correctness flag.
        saveQueryAttempt(15, questionNumber, userInput, isWordMatch);

        if (isWordMatch) {
            // Вставляем ответ в шаблон и сравниваем собранный запрос с правильным
            String userQuery = template.replace("___", userInput);

            // Both sides pass through normalize, so differences in whitespace, letter case, quote
            // style or a final semicolon do not count against the answer.
            if (normalize(userQuery).equals(normalize(correctQuery))) {
                resultView.setText("Правильно! ✔");
                resultView.setTextColor(ContextCompat.getColor(this, R.color.correct_green));
            } else {
                resultView.setText("Неверно");
                resultView.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
            }
        } else {
            resultView.setText("Неверно");
            resultView.setTextColor(ContextCompat.getColor(this, R.color.incorrect_red));
        }
    }
    /**
     * The blank here is the return type: replacing "___" with "INTEGER" gives exactly the text of
     * getCorrect1.
     */
    private String getTemplate1() {
        return "CREATE OR REPLACE FUNCTION add_numbers_default(a INTEGER DEFAULT 0, b INTEGER DEFAULT 0)\n" +
                "RETURNS ___ AS $$\n" +
                "BEGIN\n" +
                "  RETURN a + b;\n" +
                "END;\n" +
                "$$ LANGUAGE plpgsql;";
    }

    private String getCorrect1() {
        return "CREATE OR REPLACE FUNCTION add_numbers_default(a INTEGER DEFAULT 0, b INTEGER DEFAULT 0)\n" +
                "RETURNS INTEGER AS $$\n" +
                "BEGIN\n" +
                "  RETURN a + b;\n" +
                "END;\n" +
                "$$ LANGUAGE plpgsql;";
    }

    /**
     * In this template the blank sits on its own line between "AS" and the body, so the answer
     * fills the keyword that opens the block.
     */
    private String getTemplate2() {
        return "CREATE OR REPLACE FUNCTION getDate() RETURNS text AS \n___\n" +
                "RETURN CURRENT_TIMESTAMP;\n" +
                "END\n" +
                "$$ LANGUAGE 'plpgsql' ;";
    }

    private String getCorrect2() {
        return "CREATE OR REPLACE FUNCTION getDate() RETURNS text AS \n" +
                "BEGIN\n" +
                "RETURN CURRENT_TIMESTAMP;\n" +
                "END\n" +
                "$$ LANGUAGE 'plpgsql' ;";
    }

    /**
     * The blank comes directly before the column list, so "TABLE" produces "RETURNS TABLE(id INT,
     * model TEXT, price REAL)".
     */
    private String getTemplate3() {
        return "CREATE OR REPLACE FUNCTION filter_by_price(max_price integer)\n" +
                "  RETURNS ___(id INT, model TEXT, price REAL) AS $$\n" +
                "BEGIN\n" +
                " RETURN QUERY\n" +
                " SELECT * FROM mobile where mobile.price <= max_price;\n" +
                "END;\n" +
                "$$ LANGUAGE plpgsql;";
    }

    private String getCorrect3() {
        return "CREATE OR REPLACE FUNCTION filter_by_price(max_price integer)\n" +
                "  RETURNS TABLE(id INT, model TEXT, price REAL) AS $$\n" +
                "BEGIN\n" +
                " RETURN QUERY\n" +
                " SELECT * FROM mobile where mobile.price <= max_price;\n" +
                "END;\n" +
                "$$ LANGUAGE plpgsql;";
    }

    // Функция нормализации SQL-запроса
    private String normalize(String input) {
        // The steps run in this order for a reason. Whitespace runs become single spaces first, so
        // the trailing-semicolon pattern sees at most one space. Lowercasing comes before the
        // type-size rewrites, so "DECIMAL(10,2)" is caught as well. For example, "END;\n$$
        // LANGUAGE plpgsql;" becomes "end; $$ language plpgsql".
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
     * Records one attempt twice: first as a local database row, then as an asynchronous upload.
     * db.insert reports a failed insert by returning -1 rather than throwing, and that value is
     * not checked here, so the upload still runs.
     */
    private void saveQueryAttempt(int lessonNumber, int questionNumber, String query, boolean isCorrect) {
        // The database is opened on each call and closed right after the insert; this method does
        // not create the query_attempts table, so the table must already exist.
        SQLiteDatabase db = openOrCreateDatabase("PracticeDB", MODE_PRIVATE, null);

        // вставка в локальную БД
        ContentValues values = new ContentValues();
        values.put("email", getCurrentUserEmail());
        values.put("lesson_number", lessonNumber);
        values.put("question_number", questionNumber);
        values.put("user_query", query);
        // Locally is_correct is stored as 1 or 0, while the JSON copy below carries it as a
        // boolean.
        values.put("is_correct", isCorrect ? 1 : 0);
        db.insert("query_attempts", null, values);
        db.close();

        // отправка на сервер
        try {
            // JSONObject.put can throw JSONException; the outer catch handles that along with any
            // request-building error, and a failure there only skips the upload.
            OkHttpClient client = new OkHttpClient();
            JSONObject json = new JSONObject();
            // getCurrentUserEmail runs a second time here and opens the encrypted preferences
            // again.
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

            // The call runs on a new thread because Android rejects network I/O on the main
            // thread. The response is closed without being read, and errors are only printed, so
            // the user never sees a failed upload.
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
            // getOrCreate returns the alias of an AES-256-GCM key in the Android Keystore and
            // creates that key on first use.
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
