/*
 * A Stack whose pop returns null instead of throwing when empty, so an empty stack and a pushed
 * null look alike.
 */
package p.haeg.ads;

import java.util.EmptyStackException;
import java.util.Stack;

public class SafeStack<E> extends Stack<E> {

    @Override
    public synchronized E pop() {
        if (isEmpty()) {
            return null;
        }
        try {
            return super.pop();
        } catch (EmptyStackException e) {
            return null;
        }
    }
}
