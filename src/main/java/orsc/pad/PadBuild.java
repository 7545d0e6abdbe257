/*
 * Holds fixed build identifiers and joins them into one banner string, built once when the class
 * loads and returned by banner.
 */
package orsc.pad;

/**
 * Where the pad build stands, so that two screenshots can be compared.
 */
public final class PadBuild {

    public static final int VERSION = 10103;
    public static final String PHASE = "2 - reading the pad";
    public static final String BANNER =
        "ORSC client build " + VERSION + ", gamepad phase " + PHASE;

    private PadBuild() {}

    /** The whole identity, for the place that has to show it once. */
    public static String banner() {
        return BANNER;
    }
}
