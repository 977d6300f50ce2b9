package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Text and number helpers.
 */
public final class Codec {
    /**
     * Parses separated numbers in the given radix: "41 7a" with ' ' and 16 gives {0x41, 0x7a}.
     */
    public static byte[] parseBytes(String text, char separator, int radix) {
        int[] values = parseInts(split(text, separator), radix);
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static int[] parseInts(String[] parts, int radix) {
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i].trim(), radix);
        }
        return values;
    }

    public static int[] splitInts(String text, char separator) {
        return parseInts(split(text, separator), 10);
    }

    public static String pad2(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * Every separator splits, so "a||b" gives "a", "" and "b".
     */
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int idx;
        while ((idx = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, idx));
            start = idx + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * UTF-8 when the bytes are valid UTF-8 with at least one multi-byte sequence, else ISO-8859-1.
     */
    public static String detectCharset(byte[] data) {
        boolean multi = false;
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            int follow = b < 0x80 ? 0 : b >= 0xf0 ? 3 : b >= 0xe0 ? 2 : b >= 0xc0 ? 1 : -1;
            if (follow < 0 || i + follow >= data.length) {
                return "ISO-8859-1";
            }
            for (int j = 1; j <= follow; j++) {
                if ((data[i + j] & 0xc0) != 0x80) {
                    return "ISO-8859-1";
                }
            }
            multi |= follow > 0;
            i += follow;
        }
        return multi ? "UTF-8" : "ISO-8859-1";
    }

    public static String decodeText(byte[] data, String charset) {
        try {
            return new String(data, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /**
     * Reads "1.2345" as 123450; the fraction is cut to five digits.
     */
    public static int parsePrice(String text) {
        String[] parts = split(text.trim().replace(',', '.'), '.');
        String fraction = parts.length > 1 ? parts[1] + "00000" : "00000";
        int whole = parts[0].length() == 0 ? 0 : Integer.parseInt(parts[0]);
        return whole * 100000 + Integer.parseInt(fraction.substring(0, 5));
    }

    /**
     * Turns the escapes "\n" and "\t" typed into a text into real line breaks and tabs.
     */
    public static String format(String text) {
        return StringUtil.replace(StringUtil.replace(text, "\\n", "\n"), "\\t", "\t");
    }
}
