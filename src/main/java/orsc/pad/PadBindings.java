/*
 * Holds every gamepad setting with built-in defaults and fills them from the properties file
 * chosen by configFile. load reads that file once and hands it to apply, which overwrites a field
 * only when its key is present and valid, and collects each problem as text. The static
 * readSetting and saveSetting work on the file directly and never touch a loaded instance, so a
 * value saved mid-session is seen only by the next load. saveSetting rewrites the whole file and
 * keeps comments, other lines and the file's line ending.
 */
package orsc.pad;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The pad settings, read from pad.conf or from the file the pad.conf
 * system property names. A missing file is not an error, it means the
 * defaults.
 *
 * Buttons are named in the file, never numbered.
 */
public final class PadBindings {

    /** The file looked for when the pad.conf property is not set. */
    public static final String FILE = "pad.conf";

    /**
     * Shared by the rumble field and rumbleDefault, so both start from the same value.
     */
    private static final boolean RUMBLE_DEFAULT = true;

    /**
     * Button fields hold PadButton masks, not indices, and apply replaces one only with a name
     * that byName recognises.
     */
    private int act = PadButton.A, options = PadButton.Y;
    private int back = PadButton.B, confirm = PadButton.X, retreat = PadButton.B;

    private int targetNext  = PadButton.RB;
    private int targetPrev  = PadButton.LB;

    private int panel    = PadButton.BACK;
    private int teleport = PadButton.START;

    private int bankSort = PadButton.LEFT_STICK;

    // indexed Up Down Left Right
    private final String[] quick = { "", "", "", "" };
    /**
     * Slots 0 to 8 stand for F1 to F9 and are filled from key.f1 to key.f9; an empty string means
     * nothing is bound.
     */
    private final String[] keys  = { "", "", "", "", "", "", "", "", "" };

    private int leftDeadzone    = 7849;
    private int rightDeadzone   = 8689;
    private float cameraSensitivity = 1.0f;

    private int reach = 5;
    /**
     * The -1 default survives unless the file gives a slot in 1..4, because bounded range-checks
     * only the file's value, not the current one.
     */
    private int slot = -1;
    /**
     * Stored as a long but parsed through the int reader in apply, within 50..5000.
     */
    private long tickMs = 640L;

    private boolean autocast = true;
    private boolean hints = true;
    private boolean rumble = RUMBLE_DEFAULT;

    /** Where these came from, so they can be printed. */
    private String note = "defaults (no pad.conf)";

    public static File configFile() {
        // An empty pad.conf property counts as unset, so the relative pad.conf is used, which
        // resolves against the working directory.
        String override = System.getProperty("pad.conf");
        return new File(override == null || override.length() == 0 ? FILE : override);
    }

    /** The default only, for a consumer that has to decide before any
     *  file is read. */
    public static boolean rumbleDefault() {
        return RUMBLE_DEFAULT;
    }

    public int act()        { return act; }
    public int options()    { return options; }
    public int back()       { return back; }
    public int confirm()    { return confirm; }

    /** B by default, the same button as back. */
    public int retreat()    { return retreat; }
    public int targetNext() { return targetNext; }
    public int targetPrev() { return targetPrev; }
    public int panel()      { return panel; }
    public int bankSort()   { return bankSort; }

    public int teleport()   { return teleport; }

    public String quick(int slot) {
        // A slot out of range reads as unbound instead of throwing.
        if (slot < 0 || slot >= quick.length) return "";
        return quick[slot];
    }

    /** The button for a quick slot, in the order the file names them. */
    public static int quickButton(int slot) {
        // Any slot outside 0..2, negatives included, falls to Right; quickName uses the same
        // order, so a slot's button and its name always agree.
        switch (slot) {
            case 0:  return PadButton.DPAD_UP;
            case 1:  return PadButton.DPAD_DOWN;
            case 2:  return PadButton.DPAD_LEFT;
            default: return PadButton.DPAD_RIGHT;
        }
    }

    public static String quickName(int slot) {
        switch (slot) {
            case 0:  return "Up";
            case 1:  return "Down";
            case 2:  return "Left";
            default: return "Right";
        }
    }

    public static int quickCount() {
        return 4;
    }

    /** What is bound to F1 to F9, by slot. */
    public String key(int slot) {
        if (slot < 0 || slot >= keys.length) return "";
        return keys[slot];
    }

    public static String keyName(int slot) {
        // Slot 0 gives f1 and slot 8 gives f9; these lower-case names are the key suffixes that
        // apply and saveKey both use.
        return "f" + (slot + 1);
    }

    public static int keyCount() {
        return 9;
    }

    /** Which slot a key is for. -1 for keys other than F1 to F9. */
    public static int keySlotOf(int awtKeyCode) {
        switch (awtKeyCode) {
            case java.awt.event.KeyEvent.VK_F1: return 0;
            case java.awt.event.KeyEvent.VK_F2: return 1;
            case java.awt.event.KeyEvent.VK_F3: return 2;
            case java.awt.event.KeyEvent.VK_F4: return 3;
            case java.awt.event.KeyEvent.VK_F5: return 4;
            case java.awt.event.KeyEvent.VK_F6: return 5;
            case java.awt.event.KeyEvent.VK_F7: return 6;
            case java.awt.event.KeyEvent.VK_F8: return 7;
            case java.awt.event.KeyEvent.VK_F9: return 8;
            default: return -1;
        }
    }

    public int leftDeadzone()   { return leftDeadzone; }
    public int rightDeadzone()  { return rightDeadzone; }

    public float cameraSensitivity() { return cameraSensitivity; }

    public long tickMs() { return tickMs; }

    /** 1 to 4, or -1 for none. */
    public int slot()  { return slot; }
    public int reach() { return reach; }

    public boolean autocast()    { return autocast; }
    public boolean hints()       { return hints; }
    public boolean rumble()      { return rumble; }

    public String note() { return note; }

    /**
     * A blank name clears what was saved.
     */
    public static String saveQuick(int slot, String value) {
        // Lower-casing with an English locale keeps the key the same under any default locale; for
        // example, slot 2 writes quick.left.
        return saveSetting("quick." + quickName(slot).toLowerCase(java.util.Locale.ENGLISH), value);
    }

    public static String saveKey(int slot, String value) {
        return saveSetting("key." + keyName(slot), value);
    }

    /** What one key holds in the saved file, or the fallback when the
     *  file holds nothing for it. */
    public static String readSetting(String key, String fallback) {
        File file = configFile();
        // A missing file, a failed read, an absent key and a blank value all give the fallback; a
        // value that is present comes back trimmed.
        if (!file.isFile()) return fallback;

        InputStream in = null;
        try {
            in = new FileInputStream(file);
            Properties raw = new Properties();
            raw.load(new InputStreamReader(in, "UTF-8"));
            String held = raw.getProperty(key);
            return held == null || held.trim().length() == 0 ? fallback : held.trim();
        } catch (Throwable t) {
            return fallback;
        } finally {
            close(in);
        }
    }

    /**
     * Writes one key into the file, replacing its line or appending it,
     * and keeps the file's line ending. Null when it worked, otherwise
     * what went wrong.
     */
    public static String saveSetting(String key, String value) {
        File file = configFile();

        List<String> lines = new ArrayList<String>();
        boolean replaced = false;

        // Asked before the file is read and rewritten, so the ending reflects the file as it
        // stood.
        String eol = lineEnding(file);

        if (file.isFile()) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), "UTF-8"));
                String line;
                while ((line = in.readLine()) != null) {
                    // commented lines are kept as they are
                    String trimmed = line.trim();
                    // Every uncommented line that names this key is replaced, so duplicate entries
                    // all receive the new value.
                    if (!trimmed.startsWith("#") && !trimmed.startsWith("!")
                        && startsWithKey(trimmed, key)) {
                        // A null value writes an empty value, which readSetting then treats as
                        // unset and answers with its fallback.
                        lines.add(key + " = " + (value == null ? "" : value));
                        replaced = true;
                    } else {
                        lines.add(line);
                    }
                }
            } catch (Throwable t) {
                // Returns before writing anything, so a file that cannot be read is left as it
                // was.
                return "could not read " + file.getAbsolutePath() + ": " + t;
            } finally {
                close(in);
            }
        }

        if (!replaced) {
            // An empty line goes before the appended key; when no file existed, the new file
            // therefore starts with an empty line.
            lines.add("");
            lines.add(key + " = " + (value == null ? "" : value));
        }

        Writer out = null;
        try {
            // Opening the stream truncates the file, which is then rebuilt from lines, each one
            // followed by eol.
            out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            for (int i = 0; i < lines.size(); i++) {
                out.write(lines.get(i));
                out.write(eol);
            }
        } catch (Throwable t) {
            return "could not write " + file.getAbsolutePath() + ": " + t;
        } finally {
            close(out);
        }
        return null;
    }

    /** The ending the file already uses, and the platform's when there is no
     *  file yet to ask. */
    private static String lineEnding(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // a file with no newline in it at all has nothing to copy,
            // so ask the platform instead of guessing LF
            int prev = -1;
            int b;
            int read = 0;
            // Only the first 65536 bytes are scanned; when no newline turns up there, the platform
            // separator is used.
            while ((b = in.read()) != -1 && read++ < 65536) {
                // The first newline decides: a carriage return right before it gives CRLF,
                // otherwise LF.
                if (b == '\n') return prev == '\r' ? "\r\n" : "\n";
                prev = b;
            }
        } catch (Throwable ignored) {
        } finally {
            close(in);
        }

        // Also reached when no file exists yet, because opening it throws and that exception is
        // ignored.
        return System.getProperty("line.separator", "\n");
    }

    /** A key can be a prefix of another, so the key has to be followed
     *  by = or :. */
    private static boolean startsWithKey(String line, String key) {
        // Example: for key quick.up, the lines 'quick.up = Fire' and 'quick.up:Fire' match, while
        // 'quick.upper = x' and a bare 'quick.up' do not.
        if (!line.startsWith(key)) return false;
        String rest = line.substring(key.length()).trim();
        return rest.startsWith("=") || rest.startsWith(":");
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            // Close failures are swallowed, so cleanup never replaces the result already chosen.
            try { c.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Reads pad.conf. Never throws: a bad value becomes the default and
     * a note in problems.
     */
    public static PadBindings load(StringBuilder problems) {
        PadBindings out = new PadBindings();

        File file = configFile();
        // No file means plain defaults and no problem noted, and note keeps its defaults text.
        if (!file.isFile()) {
            return out;
        }

        Properties raw = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // UTF-8, as saveSetting writes and readSetting reads.
            raw.load(new InputStreamReader(in, "UTF-8"));
        } catch (Throwable t) {
            problems.append("could not read ").append(file.getAbsolutePath())
                    .append(": ").append(t);
            // An unreadable file also gives defaults, but the cause goes into problems and note is
            // not changed.
            return out;
        } finally {
            if (in != null) {
                try { in.close(); } catch (Throwable ignored) {}
            }
        }

        out.apply(raw, problems);
        out.note = file.getAbsolutePath();
        return out;
    }

    void apply(Properties raw, StringBuilder problems) {
        // Each call passes the current field as the fallback, so a missing or bad entry keeps what
        // the field already held.
        act      = button(raw, "act",           act,      problems);
        options  = button(raw, "options",       options,  problems);
        back     = button(raw, "back",          back,     problems);
        confirm  = button(raw, "confirm",       confirm,  problems);
        retreat  = button(raw, "retreat",       retreat,  problems);
        targetNext = button(raw, "target.next", targetNext, problems);
        targetPrev = button(raw, "target.prev", targetPrev, problems);
        panel    = button(raw, "panel",         panel,    problems);
        teleport = button(raw, "teleport",      teleport, problems);
        bankSort = button(raw, "bank.sort",     bankSort, problems);

        // Unlike the button fields, quick and key slots are reset on every apply; an absent key
        // becomes empty.
        for (int i = 0; i < quick.length; i++) {
            String v = raw.getProperty("quick." + quickName(i).toLowerCase());
            quick[i] = v == null ? "" : v.trim();
        }

        for (int i = 0; i < keys.length; i++) {
            String v = raw.getProperty("key." + keyName(i));
            keys[i] = v == null ? "" : v.trim();
        }

        leftDeadzone  = bounded(raw, "deadzone.left",  leftDeadzone,  0, 32000, problems);
        rightDeadzone = bounded(raw, "deadzone.right", rightDeadzone, 0, 32000, problems);
        reach         = bounded(raw, "reach",          reach,         1, 10,    problems);
        slot          = bounded(raw, "slot",           slot,          1, 4,     problems);

        // The cast does not lose anything here, because the default and the 50..5000 range both
        // fit in an int.
        tickMs = bounded(raw, "tick.ms", (int)tickMs, 50, 5000, problems);

        cameraSensitivity = decimal(raw, "camera.sensitivity", cameraSensitivity, 0.1f, 5.0f, problems);

        autocast = flag(raw, "autocast", autocast, problems);
        hints    = flag(raw, "hints",    hints,    problems);
        rumble   = flag(raw, "rumble",   rumble,   problems);
    }

    private static int button(Properties raw, String key, int current, StringBuilder problems) {
        String v = raw.getProperty(key);
        if (v == null) return current;

        // byName returns 0 for an unknown name, and no button mask is 0, so 0 marks the failure.
        int mask = PadButton.byName(v.trim());
        if (mask == 0) {
            problems.append(key).append(": unknown button '").append(v.trim())
                    .append("'. Known: ").append(PadButton.names())
                    .append(". Keeping default. ");
            return current;
        }
        // Only a single named button can be bound here, since byName matches one name at a time.
        return mask;
    }

    /**
     * Bounds are inclusive: for reach, 1 and 10 pass, while 11 is reported and the current value
     * is kept.
     */
    private static int bounded(Properties raw, String key, int current, int lo, int hi, StringBuilder problems) {
        String v = raw.getProperty(key);
        if (v == null) return current;

        try {
            // Surrounding spaces are trimmed first, but '5.0' or '5 frames' fail to parse and keep
            // the current value.
            int n = Integer.parseInt(v.trim());
            if (n < lo || n > hi) {
                problems.append(key).append(": ").append(n)
                        .append(" is outside ").append(lo).append("..").append(hi)
                        .append(". Keeping default. ");
                return current;
            }
            return n;
        } catch (NumberFormatException e) {
            problems.append(key).append(": '").append(v.trim())
                    .append("' is not a whole number. Keeping default. ");
            return current;
        }
    }

    private static float decimal(Properties raw, String key, float current, float lo, float hi, StringBuilder problems) {
        String v = raw.getProperty(key);
        if (v == null) return current;

        try {
            float f = Float.parseFloat(v.trim());
            // Bounds are inclusive: camera.sensitivity 0.1 and 5.0 are accepted, while 5.5 is
            // reported and refused.
            if (f < lo || f > hi) {
                problems.append(key).append(": ").append(f)
                        .append(" is outside ").append(lo).append("..").append(hi)
                        .append(". Keeping default. ");
                return current;
            }
            return f;
        } catch (NumberFormatException e) {
            problems.append(key).append(": '").append(v.trim())
                    .append("' is not a number. Keeping default. ");
            return current;
        }
    }

    private static boolean flag(Properties raw, String key, boolean current, StringBuilder problems) {
        String v = raw.getProperty(key);
        if (v == null) return current;

        String s = v.trim();
        // Case is ignored for the words; any other spelling, such as 'on', is reported and the
        // current value is kept.
        if (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes")) return true;
        if (s.equalsIgnoreCase("false") || s.equals("0") || s.equalsIgnoreCase("no")) return false;

        problems.append(key).append(": '").append(s)
                .append("' is not true or false. Keeping default. ");
        return current;
    }
}
