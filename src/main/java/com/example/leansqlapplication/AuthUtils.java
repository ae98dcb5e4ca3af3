package com.example.leansqlapplication;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class AuthUtils {
    private AuthUtils() {}

    /**
     * The role that sign-in stored for the signed-in user; ROLE_USER when nobody is signed in, no
     * role is stored or the encrypted file cannot be read.
     */
    public static Role getCurrentRole(Context ctx) {
        try {
            SharedPreferences sp = userPrefs(ctx);
            if (sp.getString("current_user_email", null) == null) return Role.ROLE_USER;
            return Role.valueOf(sp.getString("current_user_role", Role.ROLE_USER.name()));
        } catch (Exception e) {
            e.printStackTrace();
            return Role.ROLE_USER;
        }
    }

    /** The encrypted file that holds the signed-in user, opened as the screens open it. */
    static SharedPreferences userPrefs(Context ctx) throws GeneralSecurityException, IOException {
        String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        return EncryptedSharedPreferences.create(
                "user_prefs",
                masterKeyAlias,
                ctx,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }
}
