/*
 * Gives typed access to the views of front_listlayout, whose root must be a LinearLayout. inflate
 * inflates and optionally attaches the layout, then bind finds the ad container, the fragment
 * container and the included toolbar by id. ToolbarFrontBinding.bind in turn binds the toolbar,
 * and a missing id anywhere stops the build with an exception.
 */
package com.cysario.baconreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cysario.baconreader.R;

/**
 * View binding of layout front_listlayout, in the shape the view-binding generator gives it. The
 * included toolbar_front comes as its own binding.
 */
public final class FrontListlayoutBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout adContainer;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ToolbarFrontBinding toolbarFrontView;

  private FrontListlayoutBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout adContainer,
      @NonNull FrameLayout fragmentContainer, @NonNull ToolbarFrontBinding toolbarFrontView) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.fragmentContainer = fragmentContainer;
    this.toolbarFrontView = toolbarFrontView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FrontListlayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FrontListlayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false so the parent's layout params still apply; with attachToParent
    // true, a null parent fails on addView.
    View root = inflater.inflate(R.layout.front_listlayout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FrontListlayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is set before each lookup, so when a check breaks out it still names the view that was
    // not found.
    missingId: {
      id = R.id.ad_container;
      FrameLayout adContainer = rootView.findViewById(id);
      if (adContainer == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = rootView.findViewById(id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.toolbar_front_view;
      View toolbarFrontView = rootView.findViewById(id);
      if (toolbarFrontView == null) {
        break missingId;
      }
      ToolbarFrontBinding binding_toolbarFrontView = ToolbarFrontBinding.bind(toolbarFrontView);

      // The cast throws a ClassCastException, not the missing-id error, if the root is not a
      // LinearLayout.
      return new FrontListlayoutBinding((LinearLayout) rootView, adContainer, fragmentContainer,
          binding_toolbarFrontView);
    }
    // getResourceName gives the full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
