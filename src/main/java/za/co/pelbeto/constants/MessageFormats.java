/*
 * Holds shared DecimalFormat patterns that pad numbers with leading zeros to fixed widths. A value
 * wider than its pattern is not cut: 1234 through a three-digit format gives 1234, which lengthens
 * the frame.
 */
package za.co.pelbeto.constants;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The fixed-width number fields of the grader frames and checksum strings. A point is always the
 * decimal separator, whatever the machine's locale. Changing a pattern changes every checksum that
 * graders hold.
 */
public final class MessageFormats
{
    /**
     * Locale.ROOT symbols keep the separator a point and the digits ASCII, whatever the default
     * locale is.
     */
    private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.ROOT);

    /**
     * Three digits: grader 7 is "007".
     */
    public static final DecimalFormat graderNumberFormat = new DecimalFormat("000", SYMBOLS);
    /**
     * Four digits, for image numbers: 12 is "0012".
     */
    public static final DecimalFormat graderLongNumberFormat = new DecimalFormat("0000", SYMBOLS);
    /**
     * Two digits: option 2 is "02".
     */
    public static final DecimalFormat optionsNumberFormat = new DecimalFormat("00", SYMBOLS);
    /**
     * Three digits: station 3 is "003".
     */
    public static final DecimalFormat stationNumberFormat = new DecimalFormat("000", SYMBOLS);
    /**
     * Four whole and three decimal places: 12.5 is "0012.500".
     */
    public static final DecimalFormat contentDecimalsFormat = new DecimalFormat("0000.000", SYMBOLS);

    /**
     * The constructor is private, so only the static formats are ever used.
     */
    private MessageFormats()
    {
    }
}
