/*
 * Single-method callback receiving one result of type R.
 */
package p.haeg.ads;

public interface TaskCallback<R> {
    void onResult(R result);
}
