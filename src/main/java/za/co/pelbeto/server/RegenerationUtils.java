package za.co.pelbeto.server;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;

/**
 * Reads the values of the PMU_SQL rows. Measurement classifications are stored as text (for
 * example "true", "12", "12.5", or "null" for a field that was null when written), so each value
 * is parsed from its text form; a missing or unreadable value gives null (false for flags).
 */
public final class RegenerationUtils {

    private RegenerationUtils() {
    }

    public static boolean parseBoolean(Object value) {
        if (value instanceof Boolean b) return b;
        String text = text(value);
        return text != null && Boolean.parseBoolean(text);
    }

    public static Integer parseInteger(Object value) {
        if (value instanceof Number n) return n.intValue();
        String text = text(value);
        if (text == null) return null;
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            Double d = parseDouble(text);
            return d != null ? d.intValue() : null;
        }
    }

    public static Double parseDouble(Object value) {
        if (value instanceof Number n) return n.doubleValue();
        String text = text(value);
        if (text == null) return null;
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The event timestamp column as an OffsetDateTime, whichever form the driver hands it in;
     * the fallback when it is missing or unreadable.
     */
    public static OffsetDateTime coerceOffsetDateTime(Object dbTimestamp, OffsetDateTime fallback) {
        if (dbTimestamp instanceof OffsetDateTime odt) return odt;
        if (dbTimestamp instanceof Instant instant) return instant.atZone(ZoneId.systemDefault()).toOffsetDateTime();
        if (dbTimestamp instanceof LocalDateTime ldt) return ldt.atZone(ZoneId.systemDefault()).toOffsetDateTime();
        if (dbTimestamp instanceof java.util.Date date) return coerceOffsetDateTime(date.toInstant(), fallback);
        String text = text(dbTimestamp);
        if (text != null) {
            try {
                return OffsetDateTime.parse(text);
            } catch (DateTimeParseException ignored) {
            }
        }
        return fallback;
    }

    public static <T> T firstNonNull(T first, T second) {
        return first != null ? first : second;
    }

    private static String text(Object value) {
        if (value == null) return null;
        String text = value.toString().trim();
        return text.isEmpty() || "null".equalsIgnoreCase(text) ? null : text;
    }
}
