/*
 * Static helpers with no state of their own, grouped by topic: bitmaps and screen density, number
 * formatting and lenient parsing, text padding and wrapping, the Portuguese taxpayer number check,
 * date strings and calendar arithmetic, Bluetooth state, and file copies. The date helpers share
 * FMT_DATAHORA, so the text written by string_getCurrentDateTime is exactly what int_DateDiff
 * reads back. Lenient parsing is chained: int_dr tries an integer first, then double_dr, which
 * tries double_Parse and falls back to 0.
 */
package pt.elsif.verbapad;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Funções de uso geral: formatação, conversões, datas, imagens, Bluetooth e ficheiros.
 */
public class Funcoes {

    /**
     * Shape of the stored date-times. Parsing with it is strict, so a value written in any other
     * shape reads back as null.
     */
    private static final String FMT_DATAHORA = "yyyy-MM-dd HH:mm:ss";

    // ------------------------------------------------------------------ imagens / ecrã

    public static Bitmap bitmap_drawableToBitmap(Context ctx, int drawableRes) {
        return bitmap_drawableToBitmap(ctx.getResources().getDrawable(drawableRes, ctx.getTheme()));
    }

    public static Bitmap bitmap_drawableToBitmap(Drawable d) {
        // A BitmapDrawable's own bitmap is returned as it is, and no copy is made here.
        if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
            return ((BitmapDrawable) d).getBitmap();
        // Drawables with no intrinsic size report -1 (colours, for example) and are drawn into a
        // 1×1 bitmap, since Math.max stops createBitmap from receiving a zero or negative size.
        int w = Math.max(1, d.getIntrinsicWidth());
        int h = Math.max(1, d.getIntrinsicHeight());
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return bmp;
    }

    public static Bitmap bitmap_toGrayscale(Bitmap b) {
        Bitmap gray = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 turns each pixel into a grey of its luminance while keeping its alpha.
        cm.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(gray).drawBitmap(b, 0, 0, paint);
        return gray;
    }

    public static Drawable drawable_bitmap2Drawable(Context ctx, Bitmap b) {
        return new BitmapDrawable(ctx.getResources(), b);
    }

    public static DisplayMetrics GetDisplayMetrics(Activity a) {
        DisplayMetrics dm = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    public static DisplayMetrics displaymetrics_GetDisplayMetrics(Activity a) {
        return GetDisplayMetrics(a);
    }

    public static int getPixelFromDip(Context ctx, int dip) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5 +
        // 0.5 = 5.0, so 5.
        return (int) (dip * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Windows/VB colour (0x00BBGGRR) to an Android colour. */
    public static int VBColorConvert(int vbColor) {
        // The byte order is swapped because red is the low byte. For example, 0x0000FF gives
        // Color.rgb(255, 0, 0), which is red, and 0xFF0000 gives blue. The top byte is ignored,
        // and the result is always opaque.
        return Color.rgb(vbColor & 0xFF, (vbColor >> 8) & 0xFF, (vbColor >> 16) & 0xFF);
    }

    // ------------------------------------------------------------------ base de dados

    /** Closes the company database; called from onPause/onDestroy, also when it was never opened. */
    public static void DbEmp_Close(DB_Empresa db) {
        // A null db and an exception from close are both ignored, so this can be called on any
        // teardown path.
        if (db == null)
            return;
        try {
            db.close();
        } catch (Exception e) {
            // não estava aberta
        }
    }

    // ------------------------------------------------------------------ números e texto

    /** Number to show and print: grouping and decimal separator of the locale, fixed decimals. */
    public static String string_FDNum(double v, int decimals) {
        // Uses the default locale, so 1234.5 with 2 decimals gives "1,234.50" in English and
        // "1.234,50" in Portuguese. Grouped text like this cannot be read back by double_Parse.
        return String.format("%,." + decimals + "f", v);
    }

    /** Number sent to the web service: "." as decimal separator, no grouping, up to n decimals. */
    public static String string_FDNumHash(double v, int decimals) {
        // Builds "0.##" for 2 decimals: there is always one integer digit, and trailing decimal
        // zeros are dropped, so 2.5 gives "2.5" and 2.0 gives "2". A value of 0 decimals gives
        // "0", which means no decimal part.
        StringBuilder pattern = new StringBuilder("0");
        if (decimals > 0) {
            pattern.append('.');
            for (int i = 0; i < decimals; i++)
                pattern.append('#');
        }
        // Locale.US symbols make '.' the separator whatever the device locale is, and the pattern
        // has no grouping.
        DecimalFormat df = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US));
        // DecimalFormat rounds HALF_EVEN by default. With HALF_UP, 1.125 at 2 decimals gives
        // "1.13" instead of "1.12".
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(v);
    }

    /** Lenient integer: 0 when the text is not a number. */
    public static int int_dr(String s) {
        try {
            // "3,7" and "3.7" fail here, fall to double_dr, and the cast truncates them to 3. Text
            // that is too large for an int is clamped to Integer.MAX_VALUE by the cast. Null ends
            // as 0 through both catches.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return (int) double_dr(s);
        }
    }

    public static int int_Parse(String s) {
        // Strict version: text that is not an integer throws NumberFormatException, and null
        // throws NullPointerException.
        return Integer.parseInt(s.trim());
    }

    /** Lenient number: 0 when the text is not a number. */
    public static double double_dr(String s) {
        try {
            return double_Parse(s);
        } catch (Exception e) {
            return 0;
        }
    }

    public static double double_Parse(String s) {
        // Accepts either ',' or '.' as the decimal mark. Grouped text such as "1.234,5" becomes
        // "1.234.5" and fails to parse.
        return Double.parseDouble(s.trim().replace(',', '.'));
    }

    public static int int_BoolToInt(boolean b) {
        return b ? 1 : 0;
    }

    /** 0 is false, anything else true. */
    public static boolean boolean_IntToBool(int i) {
        return i != 0;
    }

    public static String string_Zerar(String s, int len) {
        return string_Zerar(s, len, "0");
    }

    /** Left-pads s with padChar up to len characters. */
    public static String string_Zerar(String s, int len, String padChar) {
        // Nothing is ever cut, so an s that already has len or more characters comes back
        // unchanged. A multi-character padChar may go past len: ("7", 4, "ab") gives "abab7".
        StringBuilder sb = new StringBuilder();
        while (sb.length() + s.length() < len)
            sb.append(padChar);
        return sb.append(s).toString();
    }

    public static String string_getString(String ch, int n) {
        StringBuilder sb = new StringBuilder();
        // n of 0 or less gives "".
        for (int i = 0; i < n; i++)
            sb.append(ch);
        return sb.toString();
    }

    /** Splits text on sep into lines of at most width characters; longer words are cut. */
    public static ArrayList<String> CortaPalavras(String text, int width, String sep) {
        ArrayList<String> linhas = new ArrayList<String>();
        StringBuilder linha = new StringBuilder();
        // Pattern.quote makes sep a literal, so a separator such as "." is not read as a regex.
        for (String palavra : text.split(java.util.regex.Pattern.quote(sep))) {
            // A word longer than width first flushes the current line and is then cut into
            // width-sized lines. The remainder continues as an ordinary word: with width 4,
            // "abcdefghij" gives the lines "abcd" and "efgh", and "ij" carries on.
            while (palavra.length() > width) {
                if (linha.length() > 0) {
                    linhas.add(linha.toString());
                    linha.setLength(0);
                }
                linhas.add(palavra.substring(0, width));
                palavra = palavra.substring(width);
            }
            // A new line starts when adding sep and the word would pass width. With width 10 and "
            // " as the separator, "ab cd" (5) plus " efghij" (7) makes 12, so the result is "ab
            // cd" followed by "efghij".
            if (linha.length() > 0 && linha.length() + sep.length() + palavra.length() > width) {
                linhas.add(linha.toString());
                linha.setLength(0);
            }
            // The separator goes only between words on the same line, never at the start of a
            // line.
            if (linha.length() > 0)
                linha.append(sep);
            linha.append(palavra);
        }
        if (linha.length() > 0)
            linhas.add(linha.toString());
        return linhas;
    }

    /**
     * Portuguese taxpayer number (NIF) check for country PT (or no country): "" when valid,
     * otherwise the reason. Numbers of other countries are not checked.
     */
    public static String ValidaContribuinte(String pais, String nif) {
        // An empty country counts as Portugal, and any other country is accepted without a check.
        String p = pais.trim().toUpperCase(Locale.ROOT);
        if (!p.equals("") && !p.equals("PT"))
            return "";
        String n = nif.trim();
        if (!n.matches("[0-9]{9}"))
            return "O número de contribuinte deve ter 9 dígitos.";
        int soma = 0;
        // The first eight digits are weighted 9 down to 2. The check digit is 11 − (sum mod 11),
        // or 0 when the remainder is 0 or 1. For 123456789: 9+16+21+24+25+24+21+16 = 156, 156 mod
        // 11 = 2, and 11 − 2 = 9 matches the last digit, so the number is valid.
        for (int i = 0; i < 8; i++)
            soma += (n.charAt(i) - '0') * (9 - i);
        int resto = soma % 11;
        int digito = resto < 2 ? 0 : 11 - resto;
        if (digito != n.charAt(8) - '0')
            return "O dígito de controlo não está correto.";
        return "";
    }

    // ------------------------------------------------------------------ datas

    /** "yyyy-MM-dd..." to "dd-MM-yyyy". */
    public static String string_gData(String date) {
        // Null or shorter input is returned as it is. Characters 8–9 become the day, 5–6 the month
        // and 0–3 the year, and anything past the tenth character, such as a time, is dropped.
        if (date == null || date.length() < 10)
            return date;
        return date.substring(8, 10) + "-" + date.substring(5, 7) + "-" + date.substring(0, 4);
    }

    public static String string_getCurrentDateAMD() {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String string_getCurrentTime() {
        return string_getCurrentTime("HH:mm:ss");
    }

    public static String string_getCurrentTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /** Now, as written in Configura.LastDateImporta. */
    public static String string_getCurrentDateTime() {
        return new SimpleDateFormat(FMT_DATAHORA, Locale.US).format(new Date());
    }

    /**
     * d2 - d1 (both "yyyy-MM-dd HH:mm:ss") in interval units: "d" days between the two dates,
     * "h" hours, "n" minutes, "s" seconds. 0 when a date can't be read.
     */
    public static int int_DateDiff(String interval, String d1, String d2) {
        // Both dates must match FMT_DATAHORA exactly; otherwise the result is 0, the same as for
        // equal times.
        GregorianCalendar c1 = gregoriancalendar_getDateFromDateTime(d1, FMT_DATAHORA);
        GregorianCalendar c2 = gregoriancalendar_getDateFromDateTime(d2, FMT_DATAHORA);
        if (c1 == null || c2 == null)
            return 0;
        long unidade;
        if (interval.equals("h"))
            unidade = 3600000L;
        else if (interval.equals("n"))
            unidade = 60000L;
        else if (interval.equals("s"))
            unidade = 1000L;
        else {
            // For days, both times move to noon so that calendar days are counted: 23:00 to 01:00
            // on the next day gives 1, not 0. Starting from noon, a one-hour daylight-saving shift
            // never crosses midnight, and Math.round absorbs the 23- or 25-hour day. Any interval
            // other than h, n or s counts as days.
            for (GregorianCalendar c : new GregorianCalendar[]{c1, c2}) {
                c.set(Calendar.HOUR_OF_DAY, 12);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
            }
            unidade = 86400000L;
        }
        // Rounded to the nearest unit rather than truncated, so 90 seconds in "n" gives 2. The
        // result is negative when d2 comes before d1.
        return (int) Math.round((double) (c2.getTimeInMillis() - c1.getTimeInMillis()) / unidade);
    }

    /** null when s doesn't match the pattern. */
    public static GregorianCalendar gregoriancalendar_getDateFromDateTime(String s, String pattern) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient, so an out-of-range field such as month 13 fails instead of rolling
            // over. The RuntimeException catch covers a null s or pattern.
            f.setLenient(false);
            GregorianCalendar c = new GregorianCalendar();
            c.setTime(f.parse(s));
            return c;
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    /** Today at the given "HH:mm:ss". */
    public static GregorianCalendar gregoriancalendar_FromTime(String hhmmss) {
        GregorianCalendar c = new GregorianCalendar();
        // Missing minutes or seconds become 0, and int_dr turns unreadable parts into 0, so "8"
        // gives 08:00:00. The date is today in the default time zone.
        String[] p = hhmmss.split(":");
        c.set(Calendar.HOUR_OF_DAY, int_dr(p[0]));
        c.set(Calendar.MINUTE, p.length > 1 ? int_dr(p[1]) : 0);
        c.set(Calendar.SECOND, p.length > 2 ? int_dr(p[2]) : 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** A copy of c plus n units of interval ("s", "n", "h", "d"). */
    public static GregorianCalendar gregoriancalendar_DateAdd(String interval, int n, GregorianCalendar c) {
        // Cloned so that the caller's calendar is left unchanged.
        GregorianCalendar r = (GregorianCalendar) c.clone();
        // Any interval other than s, n or h adds days, the same default that int_DateDiff uses.
        // add carries into the larger fields, so adding 90 "n" moves the time on by 1 h 30 min.
        int campo = Calendar.DAY_OF_MONTH;
        if (interval.equals("s"))
            campo = Calendar.SECOND;
        else if (interval.equals("n"))
            campo = Calendar.MINUTE;
        else if (interval.equals("h"))
            campo = Calendar.HOUR_OF_DAY;
        r.add(campo, n);
        return r;
    }

    public static String string_getCalendarDate(GregorianCalendar c, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }

    // ------------------------------------------------------------------ Bluetooth

    public static boolean CheckBluetoothEnabled(Activity a) {
        BluetoothManager bm = (BluetoothManager) a.getSystemService(Context.BLUETOOTH_SERVICE);
        // Having no Bluetooth service or no adapter counts as disabled.
        BluetoothAdapter ba = bm == null ? null : bm.getAdapter();
        return ba != null && ba.isEnabled();
    }

    /** Toast asking to turn Bluetooth on; msg null gives the default text. */
    public static void TostaBluetooth(Context ctx, String msg) {
        if (msg == null)
            msg = "Por favor ligue o Bluetooth para usar a impressora!";
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

    // ------------------------------------------------------------------ ficheiros / definições

    /** Copies databases/dbName into the folder of the external storage (SD card). */
    public static void void_CopiaDBToSDCard(Context ctx, String dbName, String folder) {
        try {
            // A failure in mkdirs or in the copy only reaches the IOException catch and is
            // printed; the caller gets no result back.
            File dir = new File(Environment.getExternalStorageDirectory(), folder);
            dir.mkdirs();
            fileCopy(ctx.getDatabasePath(dbName), new File(dir, dbName));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void void_SaveSetting_String(Context ctx, String key, String value) {
        SaveSettings.setStringSetting(ctx, key, value);
    }

    public static void fileCopy(File src, File dst) throws IOException {
        // Try-with-resources closes both streams on success and on failure. dst is overwritten,
        // not appended to.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
        }
    }

    public static String String_getManifestVersion(Context ctx) {
        try {
            // Any failure, including a missing package, gives "".
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String String_getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
}
