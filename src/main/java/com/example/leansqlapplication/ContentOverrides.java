/*
 * Keeps JSON strings for each lesson's practice and test sections, keyed by a section prefix plus
 * the lesson id. Every getter and setter opens the store through sp, so each call looks up the
 * master key and builds a new preferences instance. Any exception is printed, and then a read
 * returns null or a write is dropped.
 */
package com.example.leansqlapplication;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

/**
 * Хранение зашифрованных оверрайдов JSON в EncryptedSharedPreferences.
 */
public final class ContentOverrides {
    private static final String PREFS = "LessonOverrides";
    private ContentOverrides() {}

    /**
     * Gets the AES256-GCM master key alias, creating the key on first use; preference names are
     * encrypted with AES256-SIV and values with AES256-GCM.
     */
    private static SharedPreferences sp(Context ctx) throws Exception {
        String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        return EncryptedSharedPreferences.create(
                PREFS,
                masterKeyAlias,
                ctx,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    /**
     * For lesson 3 this reads "practice_3"; null means nothing is stored or the store could not be
     * opened.
     */
    public static String getPracticeJson(Context ctx, int lessonId) {
        try { return sp(ctx).getString("practice_" + lessonId, null); }
        catch (Exception e) { e.printStackTrace(); return null; }
    }
    /**
     * apply() commits in the background, so a read right after may race the disk write but sees
     * the in-memory value.
     */
    public static void setPracticeJson(Context ctx, int lessonId, String json) {
        try { sp(ctx).edit().putString("practice_" + lessonId, json).apply(); }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The "test_" prefix keeps a lesson's test JSON separate from its practice JSON under the same
     * id.
     */
    public static String getTestJson(Context ctx, int lessonId) {
        try { return sp(ctx).getString("test_" + lessonId, null); }
        catch (Exception e) { e.printStackTrace(); return null; }
    }
    public static void setTestJson(Context ctx, int lessonId, String json) {
        try { sp(ctx).edit().putString("test_" + lessonId, json).apply(); }
        catch (Exception e) { e.printStackTrace(); }
    }
}
