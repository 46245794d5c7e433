/*
 * Wraps android.util.Log with four public static switches, one per level, that callers can turn
 * off at runtime. Each public FnX method forwards to a private method that logs only while its
 * switch is true. Debug messages alone get a "hh:mm" timestamp and the StrSplit separator in
 * front.
 */
package tool;

import android.text.format.DateFormat;
import android.util.Log;

import java.util.Date;

public class FnToolLogger {
    public static boolean boolEnableDebug = true;               // D
    public static boolean boolEnableInfo = true;                // I
    public static boolean boolEnableWarn = true;                // W
    public static boolean boolEnableError = true;               // E

    /**
     * Public and mutable; a change affects only debug messages logged afterwards.
     */
    public static String StrSplit = "^";

    /* Common Method */
    private static void Debug(String Tag, String Msg) {
        if (boolEnableDebug) {
            // Android's "hh" is a 12-hour field without AM/PM, so 14:05 with message "x" logs
            // "02:05^x".
            CharSequence timestampDSPT = DateFormat.format("hh:mm", new Date());
            Msg = timestampDSPT.toString() + StrSplit + Msg;
            Log.d(Tag, Msg);
        }
    }

    public static void FnD(String Tag, String Msg) {
        Debug(Tag, Msg);
    }

    private static void Information(String Tag, String Msg) {
        if (boolEnableInfo) {
            Log.i(Tag, Msg);
        }
    }

    public static void FnI(String Tag, String Msg) {
        Information(Tag, Msg);
    }

    private static void Warn(String Tag, String Msg) {
        if (boolEnableWarn) {
            Log.w(Tag, Msg);
        }
    }

    public static void FnW(String Tag, String Msg) {
        Warn(Tag, Msg);
    }

    private static void Error(String Tag, String Msg) {
        if (boolEnableError) {
            Log.e(Tag, Msg);
        }
    }

    public static void FnE(String Tag, String Msg) {
        Error(Tag, Msg);
    }
}
