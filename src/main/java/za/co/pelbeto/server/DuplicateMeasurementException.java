/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package za.co.pelbeto.server;

public class DuplicateMeasurementException extends RuntimeException {
    public DuplicateMeasurementException(String s) {
        super(s);
    }
}
