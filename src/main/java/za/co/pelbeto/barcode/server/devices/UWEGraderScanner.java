/*
 * A serial-port connection set up as a barcode scanner, with message framing tuned for barcodes.
 * Input is split on newline, limited to letters, digits, '*' and '#', and matched against a
 * twenty-digit pattern. Instances come either from an existing connection through from(), or from
 * a port number, which connects at once. Scanners sort and print by COM port number.
 */
package za.co.pelbeto.barcode.server.devices;

import com.guicedee.cerial.CerialPortConnection;
import com.guicedee.cerial.enumerations.BaudRate;
import com.guicedee.cerial.enumerations.ComPortType;
import com.guicedee.cerial.implementations.DataSerialPortBytesListener;
import com.guicedee.guicedinjection.representations.ICopyable;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class UWEGraderScanner
        extends CerialPortConnection<UWEGraderScanner>
        implements ICopyable<UWEGraderScanner>,
                   Comparable<UWEGraderScanner> {

    /**
     * BarcodeMessageDecoder reuses this pattern with find(), so it pulls the first twenty
     * consecutive digits out of a longer line.
     */
    public static final Pattern barcodePattern = Pattern.compile("\\d{20}");

    /**
     * The mapper must have set the connection port first, because the new listener is built with
     * that port.
     */
    public static UWEGraderScanner from(CerialPortConnection<?> comPortConnection) {
        UWEGraderScanner r = ScannerMapper.INSTANCE.toScanner(comPortConnection);
        if (r == null) {
            throw new RuntimeException("Could not convert connection to scanner - " + comPortConnection);
        }
        r.afterConnect();
        // Replaces the listener copied from the source connection, so input is framed the same way
        // as in the port-number constructor.
        r.setSerialPortMessageListener(new DataSerialPortBytesListener(new char[]{'\n'}, r.getConnectionPort(), r).setPatternMatch(barcodePattern)
                .setAllowedChars(getAlphabeticAndNumericCharacters())
                .setMode(DataSerialPortBytesListener.Mode.All)
        );
        return r;
    }

    public UWEGraderScanner() {
        setComPortType(ComPortType.Scanner);
    }

    /**
     * Uses a fixed 9600 baud. connect() runs last, only after the listener is attached, so the
     * first data that arrives is already framed.
     */
    public UWEGraderScanner(int comPort) {
        super(comPort, BaudRate.$9600, 60);

        setComPortType(ComPortType.Scanner);
        setSerialPortMessageListener(new DataSerialPortBytesListener(new char[]{'\n'}, getConnectionPort(), this).setPatternMatch(barcodePattern)
                .setAllowedChars(getAlphabeticAndNumericCharacters())
                .setMode(DataSerialPortBytesListener.Mode.All)).connect();
    }


    @Override
    public int compareTo(UWEGraderScanner o) {
        // Orders by COM port only; for example, Scanner 3 sorts before Scanner 7. Two scanners on
        // the same port compare equal.
        return Integer.compare(getComPort(), o.getComPort());
    }

    @Override
    public String toString() {
        return "Scanner " + getComPort();
    }

    /**
     * Retrieves a set of all alphabetic and numeric characters, including some symbols.
     *
     * @return A set containing uppercase and lowercase alphabetic characters, numeric characters,
     *         as well as the symbols '*' and '#'.
     */
    public static Set<Character> getAlphabeticAndNumericCharacters() {
        // A new set is built on each call, holding 64 characters: 26 + 26 + 10 + 2.
        Set<Character> characters = new HashSet<>();

        // Add uppercase alphabetic characters
        for (char c = 'A'; c <= 'Z'; c++) {
            characters.add(c);
        }

        // Add lowercase alphabetic characters
        for (char c = 'a'; c <= 'z'; c++) {
            characters.add(c);
        }

        // Add numeric characters
        for (char c = '0'; c <= '9'; c++) {
            characters.add(c);
        }

        // Add specific symbols
        characters.add('*');
        characters.add('#');

        return characters;
    }
}
