/*
 * Creates the schema of the local PracticeDB database through SQLiteOpenHelper: a students table
 * and a query_attempts table that logs each submitted answer with its user email, lesson,
 * question, query text and correctness.
 */
package com.example.leansqlapplication.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PracticeDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "PracticeDB";
    private static final int DB_VERSION = 1;

    public PracticeDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS students (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "email TEXT, " +
                "age INTEGER);");

        // SQLite fills timestamp with the insert time in UTC when a row leaves it out.
        db.execSQL("CREATE TABLE IF NOT EXISTS query_attempts (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "email TEXT, " +
                "lesson_number INTEGER, " +
                "question_number INTEGER, " +
                "user_query TEXT, " +
                "is_correct INTEGER, " +
                "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP" +
                ");");
    }



    /**
     * With DB_VERSION at 1 this has no work to do; a higher version would run this empty body and
     * leave the existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
