/*
 * Shows the menu for one lesson, using the lesson id and title passed in the launching intent.
 * Each of the three buttons opens LessonSectionActivity with that id and a section name. lessonId
 * is set in onCreate before any click can arrive, and openSection forwards it unchanged, including
 * -1 when the id extra is absent.
 */
package com.example.leansqlapplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class LessonActivity extends BaseActivity {
    private int lessonId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson);
        TextView lessonTitle = findViewById(R.id.lesson_title);
        Button theoryButton = findViewById(R.id.theory_button);
        Button practiceButton = findViewById(R.id.practice_button);
        Button testButton = findViewById(R.id.test_button);

        lessonId = getIntent().getIntExtra("lesson_id", -1);
        // Drops the first three characters of the menu label, so "1. Intro" becomes "Intro".
        String lessonTitleFromMenu = getIntent().getStringExtra("lesson_title").substring(3);

        if (lessonId != -1) {
            lessonTitle.setText("Урок " + lessonId + ": " + lessonTitleFromMenu);
            if (lessonId == 1) {
                // Lesson 1 offers only theory; GONE also removes the buttons' space from the
                // layout.
                practiceButton.setVisibility(View.GONE);
                testButton.setVisibility(View.GONE);
            }
        } else {
            lessonTitle.setText("Ошибка загрузки урока.");
        }

        theoryButton.setOnClickListener(v -> openSection("theory"));
        practiceButton.setOnClickListener(v -> openSection("practice"));
        testButton.setOnClickListener(v -> openSection("test"));
    }

    /**
     * Passes the section as the "section" extra; this screen only sends "theory", "practice" or
     * "test".
     */
    private void openSection(String section) {
        Intent intent = new Intent(LessonActivity.this, LessonSectionActivity.class);
        intent.putExtra("lesson_id", lessonId);
        intent.putExtra("section", section);
        startActivity(intent);
    }
}
