/*
 * 16.16 fixed-point multiply and divide, done in long so the intermediate product or shifted
 * dividend keeps its high bits.
 */
package unnamed;

final class Fixed {

    public static int multiply(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static int divide(int a, int b) {
        return (int) (((long) a << 16) / b);
    }
}
