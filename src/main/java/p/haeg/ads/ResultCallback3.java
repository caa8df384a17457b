package p.haeg.ads;

/**
 * One-method callback that delivers a single result of type R.
 */
public interface ResultCallback3<R> {
    void onResult(R result);
}
