/*
 * Static helpers for Android code: a JSON-object check, a launcher badge count summed from shared
 * preferences, zero padding, hex and ASCII conversion on strings and string arrays of byte pairs,
 * and query-string percent-encoding. Several helpers feed each other, such as FnStringUpsideDown
 * using FnStringAddZero and FnSplitTo2WordArray, and FnOperationUnread using checkStringData.
 */
package tool;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class FnToolString {
    /**
     * True only when the text parses as a JSON object; a JSON array or any parse exception gives
     * false.
     */
    public static boolean isJSON(String string) {
        boolean check = false;
        try {
            JSONObject jsonObject = new JSONObject(string);
            check = true;
        } catch (Exception jsonError) {
        }
        return check;
    }

    public static Boolean FnSetShortcutBadger(Context context, int number) {
        System.out.println("unread = " + number);
        return ShortcutBadger.applyCount(context, number);
    }

    /**
     * Sums twelve counters stored as strings in the "MYFARE_MOBILE" preferences; missing or empty
     * keys count as 0 through checkStringData, but a non-numeric stored value makes
     * Integer.valueOf throw NumberFormatException, which is not caught here.
     */
    public static int FnOperationUnread(Context context) {
        SharedPreferences sp = context.getSharedPreferences("MYFARE_MOBILE", Context.MODE_PRIVATE);
        Integer unread1 = Integer.valueOf(checkStringData(sp.getString("xno1", "")));  //1
        Integer unread3 = Integer.valueOf(checkStringData(sp.getString("xno3", "")));  //3
        Integer unread41 = Integer.valueOf(checkStringData(sp.getString("xno41", "")));  //41
        Integer unread42 = Integer.valueOf(checkStringData(sp.getString("xno42", "")));  //42
        Integer unread6 = Integer.valueOf(checkStringData(sp.getString("xno6", "")));  //6
        Integer unread51 = Integer.valueOf(checkStringData(sp.getString("xno51", "")));  //51
        Integer unread52 = Integer.valueOf(checkStringData(sp.getString("xno52", "")));  //52
        Integer unread53 = Integer.valueOf(checkStringData(sp.getString("xno53", "")));  //53
        Integer unread54 = Integer.valueOf(checkStringData(sp.getString("xno54", "")));  //54
        Integer unread55 = Integer.valueOf(checkStringData(sp.getString("xno55", "")));  //55
        Integer unread56 = Integer.valueOf(checkStringData(sp.getString("xno56", "")));  //56
        Integer unread57 = Integer.valueOf(checkStringData(sp.getString("xno57", "")));  //57
        return unread1 + unread3 + unread41 + unread42 +
                unread6 + unread51 + unread52 + unread53 + unread54 +
                unread55 + unread56 + unread57;
    }

    public static String checkStringData(String data) {
        if (data == null || data.equals("")) {
            data = "0";
        }
        return data;
    }

    public static String FnSplitException(String value) {
        FnToolLogger.FnD("FnSplitException", value);
        String[] err;
        // Splits on a colon or a space and keeps the last piece, so "java.io.IOException: timeout"
        // gives "timeout".
        err = value.split(":| ");
        return (err != null) ? err[err.length - 1] : value;
    }

    public static String[] FnSplitTo2WordArray(int rule, String str) {
        // Returns null for empty input or a length not divisible by rule; with rule 2, "0A1B"
        // gives ["0A","1B"].
        if (str.length() == 0 || str.length() % rule != 0) return null;
        String strTemp[] = new String[str.length() / rule];
        for (int i = 0, cnt = 0; i < str.length(); i += rule) {
            strTemp[cnt] = str.substring(i, i + rule);
            cnt++;
        }
        return strTemp;
    }

    public static String FnStringAddZero(String str) {
        // Pads only odd lengths, so each pair can be split as a byte: "ABC" becomes "0ABC".
        if (str != null && str.length() % 2 != 0) {
            str = "0" + str;
        }
        return str;
    }

    public static boolean FnCheckStringArrayZero(String[] data) {
        // True as soon as one element is not "00"; an empty array gives false.
        for (int i = 0; i < data.length; i++) {
            if (!data[i].equals("00")) {
                return true;
            }
        }
        return false;
    }

    public static String FnStringAddZeroNumber(String str, int Number) {
        // Left-pads with zeros to Number characters: ("7",3) gives "007"; strings already that
        // long are returned unchanged.
        if (str != null && str.length() < Number) {
            String Strtmp = "";
            for (int i = 0; i < Number - str.length(); i++) {
                Strtmp += "0";
            }
            str = Strtmp + str;
        }
        return str;
    }

    public static String FnStringAddZeroNumberBefore(String str, int Number) {
        // Same count as FnStringAddZeroNumber but the zeros go after: ("7",3) gives "700".
        if (str != null && str.length() < Number) {
            String Strtmp = "";
            for (int i = 0; i < Number - str.length(); i++) {
                Strtmp += "0";
            }
            str = str + Strtmp;
        }
        return str;
    }

    public static String FnIntegerToStringBig(int Value) {
        // No padding, and negatives print in two's complement: -1 gives "FFFFFFFF".
        return Integer.toHexString(Value).toUpperCase(Locale.ENGLISH);
    }

    public static String FnIntegerToStringBig(byte Value) {
        // Masking turns the signed byte into 0..255, so (byte)-1 gives "FF", while 10 gives "A",
        // not "0A".
        return Integer.toHexString((Value & 0xFF)).toUpperCase(Locale.ENGLISH);
    }

    public static int FnStringHexToInteger(String value) {
        return Integer.valueOf(value, 16).intValue();
    }

    public static String FnIntToHexString(int Value) {
        return Integer.toHexString(Value);
    }

    /**
     * Each char becomes the uppercase hex of its code with no padding: "A1" gives ["41","31"];
     * null or empty input gives ["00"].
     */
    public static String[] FnStringToASCIIHex(String Value) {
        if (Value == null || Value.isEmpty()) {
            return new String[]{"00"};
        }
        String[] Tmp = new String[Value.length()];
        for (int i = 0; i < Value.length(); i++) {
            Tmp[i] = Integer.toHexString(Value.charAt(i)).toUpperCase(Locale.ENGLISH);
        }
        return Tmp;
    }

    public static String FnASCIIHexToString(boolean Type, String[] Value) {
        String Tmp = "";
        for (int i = 0; i < Value.length; i++) {
            if (Type) {
                int Findline = FnStringHexToInteger(Value[i]);
                // With Type true only ASCII digits and letters are kept: ["41","20","42"] gives
                // "AB", and with Type false it gives "A B".
                if (!(Findline >= '0' && Findline <= '9' || Findline >= 'A' && Findline <= 'Z' || Findline >= 'a' && Findline <= 'z'))
                    continue;
                Tmp += new Character((char) Integer.parseInt(Value[i], 16)).toString();
            } else {
                Tmp += new Character((char) Integer.parseInt(Value[i], 16)).toString();
            }
        }
        return Tmp;
    }

    public static String[] FnStringUpsideDown(String strData) {
        // Pads to even length, splits into pairs and reverses their order: "12345" becomes
        // "012345", then ["01","23","45"], returned as ["45","23","01"].
        String[] StrTmp = FnSplitTo2WordArray(2, FnStringAddZero(strData));
        String[] StrReverse = new String[StrTmp.length];
        int i = 0;
        do {
            if (i >= StrReverse.length) {
                return StrReverse;
            }
            StrReverse[i] = StrTmp[(StrReverse.length - i) - 1];
            i++;
        } while (true);
    }

    /**
     * Concatenates until the end or the first null element, whichever comes first; a null array
     * gives "".
     */
    public static String FnStringArrayToString(String[] SourceData) {
        String Value = "";
        int i = 0;
        if (SourceData != null) {
            do {
                if (i >= SourceData.length) {
                    break;
                }
                if (SourceData[i] != null) {
                    Value += SourceData[i];
                } else {
                    break;
                }
                i++;
            } while (true);
        }
        return Value;
    }

    public static String FnHexToAscii(String hexStr) {
        String output = "";
        // Reads pairs until one equals "00"; a trailing odd character is ignored, so "414200" and
        // "41424" both give "AB".
        for (int i = 0; i < hexStr.length() - 1; i += 2) {

            String str = hexStr.substring(i, i + 2);
            if (str.equals("00")) break;
            output += (char) Integer.parseInt(str, 16);
        }
        return output;
    }

    /**
     * Exact match required; a null array throws inside the try and yields false.
     */
    public static boolean FnStringCheckArray(String Value, String[] StrHex) {
        try {
            for (int i = 0; i < StrHex.length; i++) {
                if (StrHex[i].equals(Value)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /*
       function: Encode a string to be used  in query string
    */
    public static String encode(String text) {
        StringBuilder sb = new StringBuilder();
        // Works on UTF-8 bytes masked to 0..255, so "é" (bytes C3 A9) becomes "%C3%A9" and a space
        // becomes "%20", not "+".
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (isUnsafe(c)) {
                sb.append('%');
                sb.append(toHex(c / 16));
                sb.append(toHex(c % 16));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isUnsafe(char ch) {
        // Every non-ASCII byte lands at 128..255 after masking and so is always escaped, as are
        // control codes below 32.
        if (ch >= 127 || ch < 32)
            return true;
        return " %$&+,/:;=?@<>#%\'\"\\^`{|}".indexOf(ch) >= 0;
    }

    private static char toHex(int ch) {
        // Maps 0..9 to '0'..'9' and 10..15 to 'A'..'F'; encode only passes values in 0..15.
        return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
    }
}
