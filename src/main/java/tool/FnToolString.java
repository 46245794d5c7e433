package tool;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class FnToolString {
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

    public static int FnOperationUnread(Context context) {
        SharedPreferences sp = context.getSharedPreferences("MYFARE_MOBILE", Context.MODE_PRIVATE);
        Integer WMS_OpUnread_MISC1 = Integer.valueOf(checkStringData(sp.getString("xno1", "")));  //1
        Integer WMS_OpUnread_MISC3 = Integer.valueOf(checkStringData(sp.getString("xno3", "")));  //3
        Integer WMS_OpUnread_MISC41 = Integer.valueOf(checkStringData(sp.getString("xno41", "")));  //41
        Integer WMS_OpUnread_MISC42 = Integer.valueOf(checkStringData(sp.getString("xno42", "")));  //42
        Integer WMS_OpUnread_MISC6 = Integer.valueOf(checkStringData(sp.getString("xno6", "")));  //6
        Integer WMS_OpUnread_MISC51 = Integer.valueOf(checkStringData(sp.getString("xno51", "")));  //51
        Integer WMS_OpUnread_MISC52 = Integer.valueOf(checkStringData(sp.getString("xno52", "")));  //52
        Integer WMS_OpUnread_MISC53 = Integer.valueOf(checkStringData(sp.getString("xno53", "")));  //53
        Integer WMS_OpUnread_MISC54 = Integer.valueOf(checkStringData(sp.getString("xno54", "")));  //54
        Integer WMS_OpUnread_MISC55 = Integer.valueOf(checkStringData(sp.getString("xno55", "")));  //55
        Integer WMS_OpUnread_MISC56 = Integer.valueOf(checkStringData(sp.getString("xno56", "")));  //56
        Integer WMS_OpUnread_MISC57 = Integer.valueOf(checkStringData(sp.getString("xno57", "")));  //57
        int WMS_TOTLE_Unread = WMS_OpUnread_MISC1 + WMS_OpUnread_MISC3 + WMS_OpUnread_MISC41 + WMS_OpUnread_MISC42 +
                WMS_OpUnread_MISC6 + WMS_OpUnread_MISC51 + WMS_OpUnread_MISC52 + WMS_OpUnread_MISC53 + WMS_OpUnread_MISC54 +
                WMS_OpUnread_MISC55 + WMS_OpUnread_MISC56 + WMS_OpUnread_MISC57;
        return WMS_TOTLE_Unread;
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
        err = value.split(":| ");
        return (err != null) ? err[err.length - 1] : value;
    }

    public static String[] FnSplitTo2WordArray(int rule, String str) {
        if (str.length() == 0 || str.length() % rule != 0) return null;
        String strTemp[] = new String[str.length() / rule];
        for (int i = 0, cnt = 0; i < str.length(); i += rule) {
            strTemp[cnt] = str.substring(i, i + rule);
            cnt++;
        }
        return strTemp;
    }

    public static String FnStringAddZero(String str) {
        if (str != null && str.length() % 2 != 0) {
            str = "0" + str;
        }
        return str;
    }

    public static boolean FnCheckStringArrayZero(String[] data) {
        for (int i = 0; i < data.length; i++) {
            if (!data[i].equals("00")) {
                return true;
            }
        }
        return false;
    }

    public static String FnStringAddZeroNumber(String str, int Number) {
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
        String strHex = null;
        strHex = Integer.toHexString(Value).toUpperCase(Locale.ENGLISH);
        return strHex;
    }

    public static String FnIntegerToStringBig(byte Value) {
        String strHex = null;
        strHex = Integer.toHexString((Value & 0xFF)).toUpperCase(Locale.ENGLISH);
        return strHex;
    }

    public static int FnStringHexToInteger(String value) {
        return Integer.valueOf(value, 16).intValue();
    }

    public static String FnIntToHexString(int Value) {
        return Integer.toHexString(Value);
    }

    public static String[] FnStringToASCIIHex(String Value) {
        if (Value == null || Value.isEmpty()) {
            String[] tmp = {"00"};
            return tmp;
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
                    int k = SourceData.length;
                    break;
                }
                i++;
            } while (true);
        }
        return Value;
    }

    public static String FnHexToAscii(String hexStr) {
        String output = "";
        for (int i = 0; i < hexStr.length() - 1; i += 2) {

            String str = hexStr.substring(i, i + 2);
            if (str.equals("00")) break;
            output += (char) Integer.parseInt(str, 16);
        }
        return output;
    }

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
        if (ch >= 127 || ch < 32)
            return true;
        return " %$&+,/:;=?@<>#%\'\"\\^`{|}".indexOf(ch) >= 0;
    }

    private static char toHex(int ch) {
        return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
    }
}
