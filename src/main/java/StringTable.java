import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A string table resource (type 4): UTF-8 text, one string per line. The two characters "\n"
 * inside a line stand for a line break.
 */
public class StringTable {

    private String[] strings;

    public StringTable(InputStream in) throws IOException {
        String text = new String(GameCanvas.readAll(in), "UTF-8");

        // A byte order mark at the start is not part of string 0.
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }

        Vector lines = new Vector();
        int start = 0;

        while (start <= text.length()) {
            int end = text.indexOf('\n', start);

            if (end < 0) {
                end = text.length();
            }

            String line = text.substring(start, end);

            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }

            lines.addElement(unescape(line));
            start = end + 1;
        }

        strings = new String[lines.size()];
        lines.copyInto(strings);
    }

    private static String unescape(String line) {
        if (line.indexOf("\\n") < 0) {
            return line;
        }

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);

            if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    public String get(int i) {
        if (i < 0 || i >= strings.length) {
            return "";
        }

        return strings[i];
    }

    /**
     * String i with each {k} replaced by args[k]. A placeholder without a matching argument is
     * kept as it is.
     */
    public String format(int i, String[] args) {
        String s = get(i);
        StringBuffer sb = new StringBuffer();
        int pos = 0;

        while (pos < s.length()) {
            char c = s.charAt(pos);
            int close = c == '{' ? s.indexOf('}', pos) : -1;
            int k = close > pos + 1 ? parseIndex(s.substring(pos + 1, close)) : -1;

            if (k >= 0 && args != null && k < args.length) {
                sb.append(args[k]);
                pos = close + 1;
            } else {
                sb.append(c);
                pos++;
            }
        }

        return sb.toString();
    }

    private static int parseIndex(String digits) {
        if (digits.length() > 4) {
            return -1;
        }

        for (int i = 0; i < digits.length(); i++) {
            if (digits.charAt(i) < '0' || digits.charAt(i) > '9') {
                return -1;
            }
        }

        return Integer.parseInt(digits);
    }
}
