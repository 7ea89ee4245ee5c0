/*
 * Static helpers over the app's default SharedPreferences. Typed getters return the given default
 * when a key is absent. The typed setters use apply, which writes in the background, while
 * setObjectToShare uses commit and returns whether the write succeeded. Objects are stored as
 * Base64 text of their Java serialized form and read back with getObjectFromShare.
 * BluetoothService keeps CONNECT_NAME and ERROR_CODE here.
 */
package com.norlelin.devices.fsrk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PreferenceUtils {

    /**
     * Removes every key at once, including the connected device name and error code used by the
     * Bluetooth service.
     */
    public static void clearPreference(Context ctx) {// 清空所有key
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * 获取对象数据
     */
    public static Object getObjectFromShare(Context mContext, String key) {
        // Returns null for a missing or empty key and also when decoding or deserializing fails,
        // since any exception is printed and swallowed; the caller must cast the result.
        Object obj = null;
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            String wordBase64 = sp.getString(key, "");
            if (wordBase64.equals("")) {
                return null;
            }
            // 将base64格式字符串还原成byte数组
            byte[] objBytes = Base64.decode(wordBase64.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(objBytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            // 将byte数组转换成对象
            obj = ois.readObject();
            bais.close();
            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static boolean getPrefBoolean(Context ctx, String key, boolean preDefValue) {
        // 说明 ：preDefValue 是当没有取到key值的时候，将这个值返回的设定的boolean值
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getBoolean(key, preDefValue);
    }

    public static float getPrefFloat(Context ctx, String key, float defValue) {
        // 说明 ：defValue 是当没有取到key值的时候，将这个值返回的设定的float值
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        return settings.getFloat(key, defValue);
    }

    public static int getPrefInt(Context ctx, String key, int nDefValue) {
        // 说明 ：defValue 是当没有取到key值的时候，将这个值返回的设定的int值
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // rather than returning the default.
        return settings.getInt(key, nDefValue);
    }

    public static long getPrefLong(Context ctx, String key, long lDefValue) {
        // 说明 ：defValue 是当没有取到key值的时候，将这个值返回的设定的long值
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getLong(key, lDefValue);
    }

    public static String getPrefString(Context ctx, String key, String defValue) {
        // 说明 ：defValue 是当没有取到key值的时候，将这个值返回的设定的String值
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        // CONNECT_NAME is read through this, with the first device name as its default.
        return settings.getString(key, defValue);
    }

    /**
     * 是否包含某个key
     */
    public static boolean hasKey(Context ctx, String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.contains(key);
    }

    /**
     * 保存对象到sp文件
     */
    public static boolean setObjectToShare(Context mContext, Object object, String key) {
        // A null object removes the key instead of storing it; otherwise the object must be
        // Serializable, or writeObject throws an IOException and false is returned.
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        if (object == null) {
            return (sp.edit().remove(key).commit());
        }
        // 创建字节输出流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // 创建对象输出流，并封装字节流
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            // 将对象写入字节流
            oos.writeObject(object);
            // 将字节流编码成base64的字符窜
            String objectBase64 = new String(Base64.encode(baos.toByteArray(),
                    Base64.DEFAULT));
            try {
                baos.close();
                oos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // 按照先前指定的key将值保存
            SharedPreferences.Editor editor = sp.edit();
            // getObjectFromShare reverses this by decoding with the same Base64.DEFAULT flag,
            // including the line breaks that flag inserts.
            editor.putString(key, objectBase64);
            // commit writes synchronously, so the return value reflects whether the data reached
            // storage.
            return editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void setPrefBoolean(Context ctx, String key, boolean bValue) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(ctx).edit();
        // apply returns before the write reaches disk, but later reads in this process already see
        // the new value.
        editor.putBoolean(key, bValue).apply();
    }

    public static void setPrefFloat(Context ctx, String key, float lValue) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(ctx).edit();
        editor.putFloat(key, lValue).apply();
    }

    public static void setPrefInt(Context ctx, String key, int nValue) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(ctx).edit();
        editor.putInt(key, nValue).apply();
    }

    /**
     * Takes a boxed Long that putLong unboxes, so it needs a non-null value; setSettingLong does
     * the same with a primitive long.
     */
    public static void setPrefLong(Context ctx, String key, Long lValue) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(ctx).edit();
        editor.putLong(key, lValue).apply();
    }

    public static void setPrefString(Context ctx, final String key, final String lValue) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putString(key, lValue).apply();
    }

    public static void setSettingLong(Context ctx, String key, long nValue) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(ctx).edit();
        editor.putLong(key, nValue).apply();
    }
}
