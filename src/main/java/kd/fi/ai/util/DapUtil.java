package kd.fi.ai.util;

/**
 * Small checks of voucher building.
 */
public class DapUtil {

    /**
     * Whether the text is a whole number, possibly negative.
     */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("-?\\d+");
    }
}
