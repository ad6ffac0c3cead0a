/*
 * Collects device and OS descriptors, a device identifier and tag lists from text, and wraps
 * org.json conversions so callers get an empty object rather than an exception. Every method is
 * static and stateless except that getDeviceModel reads the public extraInfo string, which callers
 * may set beforehand.
 */
package app.cache;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import app.backup.ErrorLogger;

import app.model.LogTag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONObject;

public class DeviceInfo {

    /**
     * Appended inside the parentheses of getDeviceModel's result, so setting it changes every
     * later model string.
     */
    public static String extraInfo = "";

    public static String getDeviceModel() {
        String device = "N/A";
        try {
            // Produces manufacturer(model:extraInfo); "N/A" is returned only if building the
            // string throws.
            device = Build.MANUFACTURER + "(" + Build.MODEL + ":" + extraInfo + ")";
        } catch (Exception ignored) { }
        return device;
    }

    public static String getOsVersion() {
        String version = "N/A";
        try {
            version = Build.VERSION.SDK_INT + "(" + Build.VERSION.RELEASE + ")";
        } catch (Exception ignored) { }
        return version;
    }

    /**
     * Splits on '#', keeps each piece's leading run of letters, digits and '_', then joins unique
     * runs with ';'. Example: "Hi #Foo_1 bar #foo #x-y" gives "foo_1;foo;x". The duplicate check
     * runs before lowercasing, so "#Tag #tag" yields "tag;tag".
     */
    public static String parseHashtags(String input) {
        HashSet<String> tags = new HashSet<>();
        String[] bits = input.split("#");
        StringBuilder csv = new StringBuilder();

        // Starts at 1 because piece 0 is the text before the first '#', not a tag.
        for (int i = 1; i < bits.length; i++) {
            String str = bits[i];
            int len = str.length();
            for (int j = 0; j < len; j++) {
                char charAt = str.charAt(j);
                if (!Character.isDigit(charAt) && !Character.isLetter(charAt) && charAt != '_') {
                    len = j;
                    break;
                }
            }

            String tmp = str.substring(0, len);

            if (tmp.length() != 0 && !tags.contains(tmp)) {
                tags.add(tmp);
                csv.append(tmp).append(";");
            }
        }

        if (csv.length() > 0) {
            // Drops the trailing ';' left by the last append; skipped when no tag was found.
            csv.deleteCharAt(csv.length() - 1);
        }

        return csv.toString().toLowerCase();
    }

    public static String getDeviceId(Context context) {
        String deviceId;

        try {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (deviceId == null || deviceId.length() == 0) {
                throw new Exception();
            }
        } catch (Exception e) {
            // The fallback is not stored, so each failing call returns a different UUID.
            deviceId = UUID.randomUUID().toString();
        }

        return deviceId;
    }

    public static JSONObject toJsonObject(String json) {
        // Null or empty input returns an empty object without logging; only malformed non-empty
        // text is logged.
        if (json == null || json.length() == 0) return new JSONObject();
        JSONObject obj;

        try {
            obj = new JSONObject(json);
        } catch (Exception e) {
            obj = new JSONObject();
            ErrorLogger.log(LogTag.Other, "Failed to convert string toJSON");
        }

        return obj;
    }

    public static JSONObject mapToJson(HashMap<String, Integer> map) {
        if (map == null || map.size() == 0) return new JSONObject();
        JSONObject obj;

        try {
            obj = new JSONObject(map);
        } catch (Exception e) {
            obj = new JSONObject();
            ErrorLogger.log(LogTag.Other, "Failed to convert string toJSON");
        }

        return obj;
    }

    public static String jsonToString(JSONObject json) {
        return json.toString();
    }

}
