/*
 * Stores the user's initials, a code and the number of years to display in private shared
 * preferences, mirrored in static fields. init loads them, using the current field values as
 * defaults. Each setter writes the preference first, then the field.
 */
package com.zalmetix.mmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.zalmetix.utils.Utils;

import java.util.Date;

public abstract class Config {

    private static final String MY_PREFS_NAME = "MMDSettings";
    /**
     * Null until init runs, and setKey needs it to be set.
     */
    static SharedPreferences prefs;
    /**
     * "ZZ" marks that no initials have been chosen; ActivitySplash asks for them in that case.
     */
    public static String user = "ZZ";

    public static void init() {
        prefs = InitApp.appContext.getApplicationContext().getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        user = prefs.getString("user", user);
        code = prefs.getString("code", code);
        nbAnneesAff = prefs.getInt("nbAnneesAff", nbAnneesAff);
        Utils.debugInfo("user %s / %d années", user, nbAnneesAff);
    }

    static void setKey(String key, String value) {
        Utils.debugInfo("setkey : %s=%s", key, value);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // apply writes asynchronously; the caller updates the static field right after.
        editor.apply();
    }

    static void setKey(String key, int value) {
        Utils.debugInfo("setkey : %s=%d", key, value);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setUser(String user) {
        setKey("user", user);
        Config.user = user;
    }

    public static String code = "12345";

    public static void setCode(String code) {
        setKey("code", code);
        Config.code = code;
    }

    private static int nbAnneesAff = 5;

    public static void setNbAnneesAff(int nbAnneesAff) {
        setKey("nbAnneesAff", nbAnneesAff);
        Config.nbAnneesAff = nbAnneesAff;
    }

    public static int getAffYear() {
        // getYear counts from 1900, so this gives the current calendar year minus nbAnneesAff;
        // with the default 5 it is five years back.
        return new Date().getYear() + 1900 - nbAnneesAff;
    }

    public static String getStatus() {
        return String.format("version : %s (%d)\nandroid : %d\nuser : %s\nnb annees aff : %d\n",
                BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE,
                Build.VERSION.SDK_INT, user, nbAnneesAff);
    }
}
