/*
 * Stores and reads single app settings in one private SharedPreferences file named after the
 * package plus ".setting". getSetting returns the stored value cast to the caller's type; when the
 * key is missing, it writes the default through setSetting so later reads find it. delSetting
 * removes a key from the same file. Writes go through apply, so they are saved asynchronously.
 */
package moe.zenvezo.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SettingUtils {

    private static Context mContext;
    private static SharedPreferences.Editor mEditor;

    /**
     * The cast to T is unchecked, so a stored Integer read with a String default only fails where
     * the caller assigns the result.
     */
    public static <T> T getSetting(Context context, String name, T defualt){
        mContext = context.getApplicationContext();


        SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName() + ".setting", Context.MODE_PRIVATE);

        Map<String, ?> allSeting = sp.getAll();

        Object obj = allSeting.get(name);

        // The first read of a missing key both persists the default and returns it.
        if(!allSeting.containsKey(name)){
            setSetting(mContext, name, defualt);
        }else{
            return (T)obj;
        }

        return defualt;
    }

    public static <T> void setSetting(Context context, String name, T parObj){
        mContext = context.getApplicationContext();

        SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName() + ".setting", Context.MODE_PRIVATE);
        mEditor = sp.edit();

        // Only these five boxed types are written; any other type, such as Double, leaves the
        // editor empty, and apply saves nothing.
        if(parObj instanceof Integer){
            mEditor.putInt(name, (Integer)parObj);
        }else if(parObj instanceof String){
            mEditor.putString(name, (String)parObj);
        }else if(parObj instanceof Float){
            mEditor.putFloat(name, (Float)parObj);
        }else if(parObj instanceof Long){
            mEditor.putLong(name, (Long)parObj);
        }else if(parObj instanceof Boolean){
            mEditor.putBoolean(name, (Boolean)parObj);
        }
        mEditor.apply();
    }

    public static void delSetting(Context context, String name){
        // Uses the given context directly instead of its application context, but resolves the
        // same file name.
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + ".setting", Context.MODE_PRIVATE);
        mEditor = sp.edit();
        mEditor.remove(name);
        mEditor.apply();
    }
}
