package p.haeg.ads;

import android.view.View;
import android.view.ViewGroup;

import java.util.Objects;

/**
 * An implementation of {@link android.view.ViewGroup.OnHierarchyChangeListener}
 * that recursively registers this listener on all child ViewGroups
 * of the first view. This allows monitoring changes in the entire
 * view hierarchy.
 **/
public final class RecursiveHierarchyListener implements ViewGroup.OnHierarchyChangeListener {

    /** The delegate listener to which we pass all calls. */
    public ViewGroup.OnHierarchyChangeListener delegate;
    /**
     * Creates a new instance with the delegate listener specified.
     *
     * @param delegate
     *            The OnHierarchyChangeListener that will receive all callbacks.
     * @throws NullPointerException
     *            If the delegate listener specified is null.
     **/
    public RecursiveHierarchyListener(final ViewGroup.OnHierarchyChangeListener delegate) {
        // Null is rejected here, but clearDelegate() can still null the delegate later. That is
        // why both callbacks check it.
        Objects.requireNonNull(delegate, "Delegate must not be null.");
        this.delegate = delegate;
    }

    /**
     * Static factory that returns a new instance with the specified delegate listener.
     * @param delegate used to create the recursive listener.
     * @return recursive listener.
     */
    public static RecursiveHierarchyListener wrap(final ViewGroup.OnHierarchyChangeListener delegate) {
        return new RecursiveHierarchyListener(delegate);
    }


    @Override
    public void onChildViewAdded(final View parent, final View child) {
        // The delegate hears about the parent before any descendants are reported.
        if (delegate != null) {
            delegate.onChildViewAdded(parent, child);
        }

        // Only ViewGroups have children. setOnHierarchyChangeListener holds a single listener, so
        // this replaces any listener the group already had.
        if (child instanceof ViewGroup) {
            final ViewGroup childElement = (ViewGroup) child;

            // Register the listener
            childElement.setOnHierarchyChangeListener(this);

            // Also, recursively register it for all pre-existing child elements
            for (int i = 0; i < childElement.getChildCount(); i++) {
                // Children that were already present when the group was added fire no add callback
                // of their own. They are reported here instead, depth-first.
                onChildViewAdded(childElement, childElement.getChildAt(i));
            }
        }
    }

    @Override
    public void onChildViewRemoved(final View parent, final View child) {
        if (child instanceof ViewGroup) {
            final ViewGroup childElement = (ViewGroup) child;

            // Recursively unregister all existing child elements
            for (int i = 0; i < childElement.getChildCount(); i++) {
                // Descendants are unhooked and reported before the group itself, which is the
                // reverse of the add order.
                onChildViewRemoved(childElement, childElement.getChildAt(i));
            }

            // Now, unregister the HierarchyChangeListener from the element itself
            childElement.setOnHierarchyChangeListener(null);
        }

        /* Finally, call the delegate */
        if (delegate != null) {
            // The delegate hears about the removal only after the whole subtree has been unhooked.
            delegate.onChildViewRemoved(parent, child);
        }
    }

    /**
     * Clears the delegate.
     */
    public void clearDelegate() {
        // After this call, the listener still hooks and unhooks itself on views but forwards
        // nothing.
        this.delegate = null;
    }
}
