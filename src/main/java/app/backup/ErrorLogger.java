package app.backup;

import android.util.Log;

import app.cache.ChatText;

import app.model.LogTag;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ErrorLogger {
    /**
     * Logs at error level under tag RalvoVel. The prefix is the time on a 12-hour clock without
     * AM/PM, then the category.
     */
    public static void log(LogTag category, String msg) {
        String today = (new SimpleDateFormat("MM/dd/yyyy hh:mm", Locale.getDefault())).format(ChatText.nowMillis());
        Log.e("RalvoVel", String.format("(%s)(%s): %s", today, category.toString(), msg));
    }
}
