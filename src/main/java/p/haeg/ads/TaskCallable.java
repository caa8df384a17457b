/*
 * A Callable that also offers runTask, which runs the task without returning a result.
 */
package p.haeg.ads;

import java.util.concurrent.Callable;

public interface TaskCallable<T> extends Callable<T> {


    void runTask();

}
