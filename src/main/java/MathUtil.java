/**
 * Integer helpers for the shared constants.
 */
final class MathUtil {
    /**
     * The delays in LayoutConstants are given in milliseconds and stay so: the value is returned
     * unchanged.
     */
    static int scale(int value) {
        return value;
    }
}
