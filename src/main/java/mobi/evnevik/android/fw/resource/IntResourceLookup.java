/*
 * Resolves a named integer id by reflection, reading the public static field of the class named by
 * the package name plus rPostfix. If that gives -1, it asks Resources.getIdentifier with rPostfix
 * as the resource type. Null or empty arguments, and a name neither lookup finds, give -1, since
 * getIdentifier's 0 is turned into -1.
 */
package mobi.evnevik.android.fw.resource;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Field;

public class IntResourceLookup {
    public static int getStaticInt(Context context, String rPostfix,
            String field) {
        Class<?> clz;
        int res = -1;
        if (context != null && !TextUtils.isEmpty(rPostfix)
                && !TextUtils.isEmpty(field)) {
            try {
                clz = Class.forName(new StringBuilder(String.valueOf(context.getPackageName()))
                        .append("").append(rPostfix).toString());
                Field f = clz.getField(field);
                res = f.getInt(clz);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (res == -1) {
                res = context.getResources().getIdentifier(field, rPostfix, context.getPackageName());
                res = res == 0 ? -1 : res;
            }
        }
        return res;
    }
}
