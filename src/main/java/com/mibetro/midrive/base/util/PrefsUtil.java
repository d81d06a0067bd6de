/*
 * Reads and writes single values in one private SharedPreferences file, midriveapp_shared, picking
 * the typed accessor from the simple class name of the value or default passed in. Only Integer,
 * Boolean, String, Float and Long are handled.
 */
package com.mibetro.midrive.base.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {

    /**
     * @param value   (Integer, Boolean, String, Float, Long)
     */
    public static void putValue(Context context, String key, Object value) {
        // value must be non-null, since its class is read first; a value of any other type writes
        // nothing, though commit still runs.
        String className = value.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences("midriveapp_shared", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        if ("Integer".equals(className)) {
            editor.putInt(key, (Integer) value);
        } else if ("Boolean".equals(className)) {
            editor.putBoolean(key, (Boolean) value);
        } else if ("String".equals(className)) {
            editor.putString(key, (String) value);
        } else if ("Float".equals(className)) {
            editor.putFloat(key, (Float) value);
        } else if ("Long".equals(className)) {
            editor.putLong(key, (Long) value);
        }
        // commit writes to storage synchronously before returning.
        editor.commit();
    }

    /**
     * @return Object (Integer, Boolean, String, Float, Long)
     */
    public static Object getValue(Context context, String key, Object defaultObj) {
        // The default's type picks the getter: getValue(ctx, key, 0) reads with getInt and returns
        // an Integer, while a default of an unhandled type returns null.
        String className = defaultObj.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences("midriveapp_shared", Context.MODE_PRIVATE);

        if ("Integer".equals(className)) {
            return sp.getInt(key, (Integer) defaultObj);
        } else if ("Boolean".equals(className)) {
            return sp.getBoolean(key, (Boolean) defaultObj);
        } else if ("String".equals(className)) {
            return sp.getString(key, (String) defaultObj);
        } else if ("Float".equals(className)) {
            return sp.getFloat(key, (Float) defaultObj);
        } else if ("Long".equals(className)) {
            return sp.getLong(key, (Long) defaultObj);
        } else {
            return null;
        }
    }

    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences("midriveapp_shared", Context.MODE_PRIVATE);
        // Removes every key in this file, not only those written through putValue.
        sp.edit().clear().commit();
    }
}
