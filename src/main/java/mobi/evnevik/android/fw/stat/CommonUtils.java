/*
 * Static helpers shared by the stat and download code: MD5 hex of text and files, lenient long
 * parsing, stream reading and quiet closing, Base64 in both directions, and device facts such as
 * network type, locale tag, installed packages and the channel resource. The methods are
 * independent of one another. Most failures return null, -1 or an empty string rather than
 * throwing; readAll and readStream pass IOException on.
 */
package mobi.evnevik.android.fw.stat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

import mobi.evnevik.android.fw.resource.HitUtils;
import mobi.evnevik.android.fw.resource.IntResourceLookup;

public class CommonUtils {

    /**
     * Lower-case hex md5 of the text's UTF-8 bytes. It is also the local file name of an ad image
     * downloaded from that URL.
     */
    public static String md5(String text) {
        // Any failure, a null text included, gives null rather than an exception.
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hex md5 of a file's content, or null when it cannot be read.
     */
    public static String fileMd5(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // The whole file is read into memory before hashing, and the stream is closed in
            // finally whether or not reading succeeds.
            return toHex(MessageDigest.getInstance("MD5").digest(readAll(in)));
        } catch (Exception e) {
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // b & 0xff turns a negative byte into 0-255 before formatting: e.g. byte -1 gives "ff"
            // and 10 gives "0a", so 16 digest bytes make 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * -1 for a missing or malformed number.
     */
    public static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            // A null string also lands here, and a genuine "-1" cannot be told apart from a
            // failure.
            return -1;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return HitUtils.getPackageInfoSafe(context, packageName) != null;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Reads until end of stream and leaves the stream open; the caller closes it.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static String readStream(InputStream in) throws IOException {
        return new String(readAll(in), "UTF-8");
    }

    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The datastore file's format: Base64 of the JSON text.
     */
    public static String encode(byte[] data) {
        // NO_WRAP keeps the output on one line; decode's DEFAULT also accepts line breaks.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * Type name of the active network, e.g. "WIFI" or "MOBILE"; "" without one.
     */
    public static String getCtype(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // With no active network the info is null, hence the empty string.
        return info == null ? "" : info.getTypeName();
    }

    /**
     * For example "en-us", or "en" without a country.
     */
    public static String formatLocale(Locale locale) {
        // Lower-casing with Locale.US keeps the tag the same whatever the device locale is, e.g.
        // under Turkish rules for i.
        String language = locale.getLanguage().toLowerCase(Locale.US);
        return TextUtils.isEmpty(locale.getCountry()) ? language
                : language + "-" + locale.getCountry().toLowerCase(Locale.US);
    }

    /**
     * The host app's channel: its string resource EVNEVIK_CHANNEL, or null without one.
     */
    public static String getCId(Context context) {
        int id = IntResourceLookup.getStaticInt(context, "string", "EVNEVIK_CHANNEL");
        // An id of -1 from the lookup gives null; any other id is resolved through the context.
        return id == -1 ? null : context.getString(id);
    }
}
