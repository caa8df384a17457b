/*
 * Adds a selection flag and a required object-binding method to BaseHolder for link list rows;
 * subclasses read the flag when updating their views.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.view.View;

public abstract class LinkBaseHolder extends BaseHolder {

    protected boolean selected = false;
    
    public LinkBaseHolder(Activity activity, View view, Flippable.FlipStateCallback flipStateCallback) {
        super(activity, view, flipStateCallback);
    }
    
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
    
    public abstract void updateView(Object object);
}
