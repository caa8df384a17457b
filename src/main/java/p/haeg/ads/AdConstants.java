/*
 * Holds shared timing constants: a 4000 ms default timeout, a derived 24000 ms timeout, retry
 * delays and percentage steps.
 */
package p.haeg.ads;

public class AdConstants {

    public static final Integer DEFAULT_TIMEOUT_MS = 4000;
    public static final Integer DOUBLE_TIMEOUT_MS = DEFAULT_TIMEOUT_MS * 6;
    public static final int[] RETRY_DELAYS_MS = {100, 200, 500, 1000, 2000};
    public static final int[] PERCENT_STEPS = {0, 10, 10, 20, 30, 50, 75, 100};
    public static final Long LONG_TIMEOUT_MS = 2000L;
}
