/*
 * Gives typed references to the eight id'd views of the toolbar_front layout. inflate builds the
 * view tree and hands its root to bind, which looks each view up by id under that root. bind
 * builds the holder only when all eight are found, so callers can read the public fields and
 * getRoot instead of calling findViewById themselves.
 */
package com.cysario.baconreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.cysario.baconreader.R;

/**
 * View binding of layout toolbar_front, in the shape the view-binding generator gives it: one
 * field per view with an id, named after the id in camel case.
 */
public final class ToolbarFrontBinding {
  /**
   * The layout root, reached only through getRoot; bind casts the given view to LinearLayout, so
   * the layout's root must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout sortLayout;

  @NonNull
  public final View sortPopupAnchor;

  @NonNull
  public final TextView sortTitle;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ViewFlipper toolbarFlipper;

  @NonNull
  public final TextView toolbarSearchTitle;

  @NonNull
  public final TextView toolbarTitle;

  @NonNull
  public final View toolbarTitleAnchor;

  private ToolbarFrontBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout sortLayout,
      @NonNull View sortPopupAnchor, @NonNull TextView sortTitle, @NonNull Toolbar toolbar,
      @NonNull ViewFlipper toolbarFlipper, @NonNull TextView toolbarSearchTitle,
      @NonNull TextView toolbarTitle, @NonNull View toolbarTitleAnchor) {
    this.rootView = rootView;
    this.sortLayout = sortLayout;
    this.sortPopupAnchor = sortPopupAnchor;
    this.sortTitle = sortTitle;
    this.toolbar = toolbar;
    this.toolbarFlipper = toolbarFlipper;
    this.toolbarSearchTitle = toolbarSearchTitle;
    this.toolbarTitle = toolbarTitle;
    this.toolbarTitleAnchor = toolbarTitleAnchor;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarFrontBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout params are not resolved against any container
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarFrontBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, because with attach true it would return the parent
    // instead of the inflated root that bind needs. A true attachToParent therefore requires a
    // non-null parent, which is added by hand below.
    View root = inflater.inflate(R.layout.toolbar_front, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarFrontBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its id before searching, so a missing view exits the labeled block with
    // id still naming it; the first missing view in this order is the one reported.
    missingId: {
      id = R.id.sortLayout;
      LinearLayout sortLayout = rootView.findViewById(id);
      if (sortLayout == null) {
        break missingId;
      }

      id = R.id.sortPopupAnchor;
      View sortPopupAnchor = rootView.findViewById(id);
      if (sortPopupAnchor == null) {
        break missingId;
      }

      id = R.id.sortTitle;
      TextView sortTitle = rootView.findViewById(id);
      if (sortTitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_flipper;
      ViewFlipper toolbarFlipper = rootView.findViewById(id);
      if (toolbarFlipper == null) {
        break missingId;
      }

      id = R.id.toolbar_search_title;
      TextView toolbarSearchTitle = rootView.findViewById(id);
      if (toolbarSearchTitle == null) {
        break missingId;
      }

      id = R.id.toolbarTitle;
      TextView toolbarTitle = rootView.findViewById(id);
      if (toolbarTitle == null) {
        break missingId;
      }

      id = R.id.toolbar_title_anchor;
      View toolbarTitleAnchor = rootView.findViewById(id);
      if (toolbarTitleAnchor == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded; a root that is not a LinearLayout fails
      // here with ClassCastException.
      return new ToolbarFrontBinding((LinearLayout) rootView, sortLayout, sortPopupAnchor, sortTitle,
          toolbar, toolbarFlipper, toolbarSearchTitle, toolbarTitle, toolbarTitleAnchor);
    }
    // Turns the numeric id into its resource name, so the exception says which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
