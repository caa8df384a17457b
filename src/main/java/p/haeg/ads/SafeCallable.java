/*
 * Runs a Task2 as a TaskCallable, sending any exception to CrashReporter and returning null
 * instead of throwing. runTask cancels by clearing the task, so a later call returns null without
 * running anything.
 */
package p.haeg.ads;

public class SafeCallable<T> implements TaskCallable<T> {

    public Task2<T> task;

    public SafeCallable(Task2<T> task) {
        this.task = task;
    }

    @Override
    public void runTask() {
        task = null;
    }

    @Override
    public T call() throws Exception {
        try {
            // The field is read once into a local, so clearing it from another thread cannot take
            // effect between the null check and the run.
            Task2<T> current = task;
            if (current != null) {
                return current.run();
            }
        } catch (Exception exception) {
            CrashReporter.INSTANCE.reportCrash(exception, "saved_exception", ErrorType.SDK_EXCEPTION, "exception", null);
        }

        return null;
    }

    public interface Task2<T> {
        T run();
    }
}
