/*
 * Typed read and write wrappers over SharedPreferences: most use the file "setting", the face-file
 * flag uses prefsFileName, and the string methods take the file name from the caller. Every write
 * calls commit(), which writes to disk synchronously and returns whether it succeeded, so each
 * call blocks its thread. The save count kept here is what FeedbackPrompter compares with its
 * thresholds.
 */
package com.lorrelio.manly_pro.utils;

public class PrefsUtils {

    /**
     * Public and non-final: changing it moves where the face-file flag is read and written, and a
     * flag stored in the old file is no longer seen.
     */
    public static String prefsFileName = "sp_manly";

    public static boolean putString2(String prefs, String key, String value) {
        return AppContext.getPrefs(prefs).edit().putString(key, value).commit();
    }

    public static String getString3(String prefs, String key) {
        // A missing key yields an empty string rather than null, so callers cannot tell an unset
        // key from a stored "".
        return AppContext.getPrefs(prefs).getString(key, "");
    }

    public static boolean getBoolean2(String key, boolean defVal) {
        return AppContext.getPrefs("setting").getBoolean(key, defVal);
    }

    public static boolean putBoolean2(String key, boolean value) {
        return AppContext.getPrefs("setting").edit().putBoolean(key, value).commit();
    }

    public static boolean putInt2(String key, int value) {
        return AppContext.getPrefs("setting").edit().putInt(key, value).commit();
    }
    public static int getInt2(String key, int defaultValue) {
        return AppContext.getPrefs("setting").getInt(key, defaultValue);
    }
    public static boolean putLong2(String key, long value) {
        return AppContext.getPrefs("setting").edit().putLong(key, value).commit();
    }
    public static long getLong2(String key, long defaultValue) {
        return AppContext.getPrefs("setting").getLong(key, defaultValue);
    }
    /**
     * Overwrites the stored count; counting up is left to the caller, which reads getOpenCount,
     * adds one and writes it back.
     */
    public static boolean setOpenCount(int count) {
        return AppContext.getPrefs("setting").edit().putInt("key_count_open", count).commit();
    }
    public static int getOpenCount() {
        return AppContext.getPrefs("setting").getInt("key_count_open", 0);
    }
    public static boolean setSaveCount(int saveCount) {
        return AppContext.getPrefs("setting").edit().putInt("key_count_save", saveCount).commit();
    }
    /**
     * Returns 0 until setSaveCount has been called.
     */
    public static int getSaveCount() {
        return AppContext.getPrefs("setting").getInt("key_count_save", 0);
    }

    public static boolean setOpenAppTime(long time) {
        return AppContext.getPrefs("setting").edit().putLong("key_open_app_time", time).commit();
    }

    public static long getOpenAppTime() {
        return AppContext.getPrefs("setting").getLong("key_open_app_time", 0);
    }

    public static boolean setFeedbackLastShowTime(long time) {
        return AppContext.getPrefs("setting").edit().putLong("key_feedback_last_show_time", time).commit();
    }

    /**
     * 人脸资源文件是否已经copy成功
     */
    public static boolean isFaceFileCopied() {
        return AppContext.getPrefs(prefsFileName).getBoolean("sp_face_file_copy_successed", false);
    }

    public static boolean setFaceFileCopied(boolean value) {
        return AppContext.getPrefs(prefsFileName).edit().putBoolean("sp_face_file_copy_successed", value).commit();
    }
}
