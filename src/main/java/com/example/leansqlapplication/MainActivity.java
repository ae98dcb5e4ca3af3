/*
 * Builds the start screen. It first creates the practice database, then inflates one clickable row
 * per entry of LESSON_TITLES into the container and wires the profile and settings menu items.
 * Each row opens LessonActivity with a 1-based lesson_id and the numbered title.
 */
package com.example.leansqlapplication;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.leansqlapplication.db.PracticeDatabaseHelper;

/**
 * Start screen: the list of lessons, and the ways to the profile and the settings.
 */
public class MainActivity extends BaseActivity {

    private static final String[] LESSON_TITLES = {
            "Введение в SQL", "SELECT и WHERE", "INSERT", "UPDATE", "DELETE",
            "Создание и изменение таблиц", "Типы данных и ограничения",
            "Ключи и ограничения целостности", "JOIN", "Агрегатные функции и GROUP BY",
            "Подзапросы", "Представления", "Нормализация", "Хранимые процедуры", "Функции",
            "Триггеры", "Транзакции"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // query_attempts, which every practice screen writes to, is created only by this helper.
        new PracticeDatabaseHelper(this).getWritableDatabase().close();

        LinearLayout container = findViewById(R.id.container);
        // Row order follows the array, so child i of the container is lesson i + 1; PracticeTest
        // relies on this when it clicks child lesson - 1.
        for (int i = 0; i < LESSON_TITLES.length; i++) {
            // Declared inside the loop so each click listener captures its own value; for i = 2
            // this gives lesson_id 3 and a title starting with "3. ".
            int lessonId = i + 1;
            String title = lessonId + ". " + LESSON_TITLES[i];
            TextView item = (TextView) getLayoutInflater().inflate(R.layout.item_lesson, container, false);
            item.setText(title);
            item.setOnClickListener(v -> {
                Intent intent = new Intent(this, LessonActivity.class);
                intent.putExtra("lesson_id", lessonId);
                intent.putExtra("lesson_title", title);
                startActivity(intent);
            });
            container.addView(item);
        }

        findViewById(R.id.menu_profile).setOnClickListener(v ->
                startActivity(new Intent(this, ProfileActivity.class)));
        findViewById(R.id.menu_settings).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));
    }
}
