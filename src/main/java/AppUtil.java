/*
 * Static helpers that the MIDlet and its pages share. They read application properties by numeric
 * id and keep one record per named record store. They also load an id=text string table lazily,
 * fill {n} placeholders, load PNG images named by hex id, and keep command labels in a table that
 * Sheet uses for button captions. The static enabled flag is the state that the MidletHost canvas
 * and loop read to choose between the blank screen and the trial screen.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: application properties, records, the string table, images, command labels
 * and the screen.
 */

public final class AppUtil {

    /**
     * Null until the first getString call loads it; if reading fails partway, it keeps whatever
     * lines were parsed, and later lookups return null for the rest.
     */
    private static Hashtable strings;
    /**
     * Maps a command id to its label text; Sheet.paint reads button captions from here, so a
     * command must be defined before its button is painted.
     */
    static Hashtable labels = new Hashtable();
    static boolean enabled; //false while the trial screen is in front

    public static String getProperty(int id) {
        // The property key is the id in decimal, so id 10 reads property "10".
        return MidletHost.getInstance().getAppProperty(String.valueOf(id));
    }

    public static byte[] readRecord(String name) {
        try {
            RecordStore db = RecordStore.openRecordStore(name, false);
            // Only record 1 is used and an empty store gives null; a missing store also gives
            // null, because opening with false throws.
            byte[] buf = db.getNumRecords() > 0 ? db.getRecord(1) : null;
            db.closeRecordStore();
            return buf;
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeRecord(String name, byte[] data, int length) {
        try {
            RecordStore db = RecordStore.openRecordStore(name, true);
            // Overwriting record 1 keeps the store at a single record, which is the one readRecord
            // reads back.
            if (db.getNumRecords() > 0) {
                db.setRecord(1, data, 0, length);
            } else {
                db.addRecord(data, 0, length);
            }
            db.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static String getString(int id) {
        if (strings == null) {
            strings = new Hashtable();
            try {
                //one id=text a line
                InputStream in = AppUtil.class.getResourceAsStream("/strings.txt");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    out.write(b);
                }
                in.close();
                // The whole file is decoded as UTF-8 before splitting, so multi-byte characters
                // are not cut apart.
                String all = new String(out.toByteArray(), "UTF-8");
                int start = 0;
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end < 0) {
                        end = all.length();
                    }
                    int eq = all.indexOf('=', start);
                    // Only an '=' before the line end counts, so lines without one, or starting
                    // with one, are skipped; the value keeps any later '=' and a trailing '\r'.
                    // For example "300=Continue" maps "300" to "Continue".
                    if (eq > start && eq < end) {
                        strings.put(all.substring(start, eq), all.substring(eq + 1, end));
                    }
                    start = end + 1;
                }
            } catch (Exception e) {
            }
        }
        // Looked up by the id in decimal; an unknown id gives null.
        return (String) strings.get(String.valueOf(id));
    }

    /**
     * For each i in turn, only the first "{i}" is replaced by args[i]; for example "{0} of {1}"
     * with {"3","5"} gives "3 of 5".
     */
    public static String format(String template, String[] args) {
        for (int i = 0; i < args.length; i++) {
            String p = "{" + i + "}";
            int n = template.indexOf(p);
            if (n >= 0) {
                template = template.substring(0, n) + args[i] + template.substring(n + p.length());
            }
        }
        return template;
    }

    public static String getLanguage() {
        String locale = System.getProperty("microedition.locale");
        // Keeps the first two characters of the platform locale, so "fr-FR" gives "fr"; a null or
        // shorter locale gives an empty string.
        return locale == null || locale.length() < 2 ? "" : locale.substring(0, 2);
    }

    public static Image loadImage(int id) {
        try {
            // The file name is the id in lowercase hex, so id 26 loads "/1a.png"; a missing or
            // unreadable image gives null.
            return Image.createImage("/" + Integer.toHexString(id) + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the label is stored, while icon and flags go unused; the getString call also loads the
     * string table on first use.
     */
    public static void defineCommand(int id, int labelId, Image icon, int flags) {
        labels.put(new Integer(id), getString(labelId));
    }

    public static int getScreenWidth() {
        return MidletHost.getInstance().canvas.getWidth();
    }

    public static int getScreenHeight() {
        return MidletHost.getInstance().canvas.getHeight();
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void resetScreen() {
        MidletHost.getInstance().canvas.repaint();
    }
}
