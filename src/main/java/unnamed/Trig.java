package unnamed;

/**
 * Sine and cosine of whole degrees and products in 12-bit fixed point (4096 is 1.0).
 */
public final class Trig {

    private static int[] sines;

    public static void init() {
        if (sines == null) {
            sines = new int[360];
            for (int i = 0; i < 360; i++) {
                sines[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 4096.0 + 0.5);
            }
        }
    }

    public static int sin(int degrees) {
        init();
        return sines[((degrees % 360) + 360) % 360];
    }

    public static int cos(int degrees) {
        return sin(degrees + 90);
    }

    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> 12);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    // fixed point back to int
    public static int scale(int value) {
        return value >> 12;
    }
}
