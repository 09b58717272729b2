/*
 * Reads and writes int and boolean values in the app's default shared preferences, looked up again
 * from the application context on every call.
 */
package kr.co.pridera.ringmaker.ringtone;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import kr.co.pridera.ringmaker.UILApplication;

public final class PrefUtil {
    /*
     * Pref Util 조회
     */
    public static int getInt(String key, int defaultValue) {
        // Returns defaultValue when the key has never been stored.
        return getPrefs().getInt(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    /*
     * Pref Util 저장
     */
    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        // apply returns at once and writes to disk in the background.
        editor.apply();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, blocking the calling thread until the write finishes.
        editor.commit();
    }

    /*
    * 그 외
    */
    private static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(UILApplication.getAppContext());
    }

}
