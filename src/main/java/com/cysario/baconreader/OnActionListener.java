/*
 * Callback with one method, which receives an action's argument of type T.
 */
package com.cysario.baconreader;

public interface OnActionListener<T> {
    public void onAction(T args);
}
