/*
 * Static helpers, never instantiated, that turn raw row values into typed fields; every parser
 * reads through text, which trims the value and treats blank text or the word null as absent.
 */
package za.co.pelbeto.server;

import java.time.OffsetDateTime;

/**
 * Reads the values of the PMU_SQL rows. Measurement classifications are stored as text (for
 * example "true", "12", "12.5", or "null" for a field that was null when written), so each value
 * is parsed from its text form; a missing or unreadable value gives null (false for flags).
 */
public final class RegenerationUtils {

    private RegenerationUtils() {
    }

    public static boolean parseBoolean(Object value) {
        // Absent text gives false; only "true", in any letter case, gives true, so "yes" or "1"
        // are false.
        return Boolean.parseBoolean(text(value));
    }

    public static Integer parseInteger(Object value) {
        String text = text(value);
        try {
            // "12.5" is not an integer, so it yields null rather than 12.
            return text == null ? null : Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Double parseDouble(Object value) {
        String text = text(value);
        try {
            return text == null ? null : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The event timestamp column (a timestamptz, read as an OffsetDateTime); the fallback when it
     * is missing or of another form.
     */
    public static OffsetDateTime coerceOffsetDateTime(Object dbTimestamp, OffsetDateTime fallback) {
        // Any other type, such as a String, yields the fallback.
        return dbTimestamp instanceof OffsetDateTime odt ? odt : fallback;
    }

    public static <T> T firstNonNull(T first, T second) {
        return first != null ? first : second;
    }

    private static String text(Object value) {
        if (value == null) return null;
        String text = value.toString().trim();
        // The check is exact after trimming, so " null " counts as absent but "NULL" does not.
        return text.isEmpty() || "null".equals(text) ? null : text;
    }
}
