package si.valrinia.next.mobile.android.biro.pos.printer.utils;

/**
 * ESC/POS commands for thermal printers.
 */
public class PrinterCommands {

    /** ESC a 0: left justification. */
    public static final byte[] ESC_ALIGN_LEFT = {0x1B, 0x61, 0x00};

    /** LF: prints the buffer and feeds one line. */
    public static final byte[] FEED_LINE = {0x0A};

    /** GS ! 1: characters of double height. */
    public static final byte[] FONT_HEIGHT_DOUBLE_ENABLE = {0x1D, 0x21, 0x01};

    /** GS ! 0: characters of normal size. */
    public static final byte[] FONT_HEIGHT_DOUBLE_DISABLE = {0x1D, 0x21, 0x00};
}
