package p.haeg.ads;

/**
 * Used for reporting back generic results
 *
 * @param <T> The type of expected result
 */
public interface ResultCallback<T> {
    void onSuccess(String msg, String adId, T result);
    /**
     * Failure path; unlike onSuccess, it carries no result.
     */
    void onError(String msg, int code, String errorMessage);
}
