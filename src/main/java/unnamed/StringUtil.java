/*
 * Substring replacement that scans left to right, resuming after the end of each match, so matches
 * never overlap: replacing "aa" in "aaa" gives one replacement.
 */
package unnamed;

public final class StringUtil {
    /**
     * Replaces every occurrence of from with to.
     */
    public static String replace(String text, String from, String to) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int idx;
        while ((idx = text.indexOf(from, start)) >= 0) {
            sb.append(text.substring(start, idx)).append(to);
            start = idx + from.length();
        }
        return sb.append(text.substring(start)).toString();
    }
}
