package p.haeg.ads;

/**
 * Waiting times of the verification flow.
 */
public final class DelayTable {
    /** How long a directly mediated ad may wait for its verdict before it is reported as TIMEOUT. */
    public static final long defaultAdQualityTimeout = 3000L;

    private DelayTable() {
    }
}
