package p.haeg.ads;

/**
 * Receives a request outcome: a status, a string and data of type T. Callers may pass null for the
 * last two.
 */
public interface RequestCallback <T>{

    void onResult(ResultStatus status, String url, T data);

}
