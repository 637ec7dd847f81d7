/*
 * Parses and holds a printed box label's barcode. fromString checks the shape, splits the digits
 * at fixed offsets into date, file number, station and counter, and returns a new Barcode with
 * scanned still false. The scanned fields are left for whoever records the read. Jackson uses the
 * fields directly and drops nulls.
 */
package za.co.pelbeto.client.barcodes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A box label's barcode: twenty digits made of the print date (year, month, day), the pack
 * instruction's file number in four digits, the station number in three and the label's counter in
 * five. "20260105" + "0012" + "003" + "00041" is file 12, station 3, label 41 printed on
 * 5 January 2026.
 */
@Getter
@Setter
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class Barcode implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final DateTimeFormatter DATE_PART = DateTimeFormatter.ofPattern("uuuuMMdd");

    /**
     * Kept as given, so toString returns the exact scanned text with its leading zeros.
     */
    private String generatedString;
    /**
     * The print date at the start of the day, in UTC.
     */
    private OffsetDateTime generatedDateTime;
    private Integer packInstructionFileNumber;
    private Integer stationNumber;
    private Integer barcodeBatchNumber;
    private boolean scanned;
    private UUID scannedSessionId;
    private OffsetDateTime scannedDateTime;

    /**
     * Reads a scanned barcode. Anything but twenty digits, or a date that does not exist, throws
     * IllegalArgumentException.
     */
    public static Barcode fromString(String barcode)
    {
        // matches must cover the whole string, so 19 or 21 digits, spaces or a sign are refused;
        // null is tested first because calling matches on it would throw NullPointerException.
        if (barcode == null || !barcode.matches("\\d{20}"))
        {
            throw new IllegalArgumentException("A barcode is twenty digits: " + barcode);
        }
        LocalDate date;
        try
        {
            date = LocalDate.parse(barcode.substring(0, 8), DATE_PART);
        }
        catch (RuntimeException e)
        {
            // The parse error is kept as the cause, so callers catch one exception type for every
            // bad input.
            throw new IllegalArgumentException("The barcode has no valid date: " + barcode, e);
        }
        // Each substring ends before its end index: 8 to 12 is four digits, 12 to 15 three, and 15
        // to 20 five. Integer.valueOf drops leading zeros, so "0012" gives 12 and "00041" gives
        // 41. These calls cannot fail, because the regex has already proved every character a
        // digit.
        return new Barcode().setGeneratedString(barcode)
                            .setGeneratedDateTime(date.atStartOfDay().atOffset(ZoneOffset.UTC))
                            .setPackInstructionFileNumber(Integer.valueOf(barcode.substring(8, 12)))
                            .setStationNumber(Integer.valueOf(barcode.substring(12, 15)))
                            .setBarcodeBatchNumber(Integer.valueOf(barcode.substring(15, 20)));
    }

    /**
     * The digits alone, so two reads of one label give the same text.
     */
    @Override
    public String toString()
    {
        return generatedString;
    }
}
