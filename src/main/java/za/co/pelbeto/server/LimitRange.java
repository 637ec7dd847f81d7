/*
 * Immutable pair of low and high double limits.
 */
package za.co.pelbeto.server;

public class LimitRange {
    public final double lowLimit;
    public final double highLimit;

    public LimitRange(double lowLimit, double highLimit) {
        this.lowLimit = lowLimit;
        this.highLimit = highLimit;
    }

    /**
     * (0, 5) has limits; (0, 0) and (-1, 0) do not.
     */
    public boolean hasLimits() {
        return lowLimit > 0 || highLimit > 0;
    }
}
