/*
 * Signs a user in. login() checks both fields on the main thread, then posts them as JSON from a
 * worker thread. On an ok status it writes email, role and token into the encrypted user_prefs
 * file through AuthUtils.userPrefs, starts MainActivity and finishes. Every failure after the
 * request is sent shows a toast on the UI thread and stores nothing.
 */
package com.example.leansqlapplication;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Sign-in: sends email and password to the server and, when it accepts them, stores the user, the
 * role and the token it answers in user_prefs, then opens the start screen.
 */
public class LoginActivity extends BaseActivity {

    private static final String API_LOGIN = "https://lessons.example/login";

    private EditText etEmail, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        Button btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(v -> login());
    }

    private void login() {
        // Surrounding spaces are removed from the email only; the password is sent exactly as
        // typed, so one made of spaces passes the empty check.
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Введите email и пароль", Toast.LENGTH_SHORT).show();
            return;
        }

        OkHttpClient client = new OkHttpClient();
        try {
            JSONObject json = new JSONObject();
            json.put("email", email);
            json.put("password", password);

            RequestBody body = RequestBody.create(json.toString(), MediaType.get("application/json; charset=utf-8"));
            Request request = new Request.Builder()
                    .url(API_LOGIN)
                    .post(body)
                    .build();

            // The call runs on its own thread because Android refuses network work on the main
            // thread, and every view change goes back through runOnUiThread.
            new Thread(() -> {
                try {
                    Response response = client.newCall(request).execute();
                    JSONObject obj = new JSONObject(response.body().string());
                    if (!obj.getString("status").equals("ok")) {
                        runOnUiThread(() ->
                                Toast.makeText(this, "Неверный email или пароль", Toast.LENGTH_SHORT).show());
                        return;
                    }

                    // A missing role or token key throws before anything is written, which gives
                    // the error toast. The role string is stored as sent, and an unknown value
                    // later makes AuthUtils.getCurrentRole fall back to ROLE_USER. commit writes
                    // synchronously, so the values are in place before the start screen opens.
                    AuthUtils.userPrefs(this).edit()
                            .putString("current_user_email", email)
                            .putString("current_user_role", obj.getString("role"))
                            .putString("current_user_token", obj.getString("token"))
                            .commit();

                    runOnUiThread(() -> {
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() ->
                            Toast.makeText(this, "Ошибка входа", Toast.LENGTH_SHORT).show());
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
