/*
 * Gives typed access to the views of activity_main. inflate inflates the layout, optionally
 * attaches it, and hands the root to bind, which looks up each required view by id and builds the
 * binding. The root itself must be a DrawerLayout and also serves as the drawerLayout field. If
 * any id is missing, bind throws at once instead of leaving a null field.
 */
package com.cysario.baconreader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cysario.baconreader.R;

/**
 * View binding of layout activity_main, in the shape the view-binding generator gives it. The
 * included front_listlayout comes as its own binding; the included control bar (controlbar_card,
 * which has no binding here) as its root view.
 */
public final class ActivityMainBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LinearLayout cardControls;

  @NonNull
  public final FrameLayout detailFragmentContainer;

  @NonNull
  public final LinearLayout detailLayout;

  @NonNull
  public final Toolbar detailToolbar;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final ListView drawerView;

  @NonNull
  public final FrontListlayoutBinding listLayout;

  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout cardControls,
      @NonNull LinearLayout detailLayout, @NonNull FrameLayout detailFragmentContainer,
      @NonNull Toolbar detailToolbar, @NonNull DrawerLayout drawerLayout,
      @NonNull ListView drawerView, @NonNull FrontListlayoutBinding listLayout) {
    this.rootView = rootView;
    this.cardControls = cardControls;
    this.detailFragmentContainer = detailFragmentContainer;
    this.detailLayout = detailLayout;
    this.detailToolbar = detailToolbar;
    this.drawerLayout = drawerLayout;
    this.drawerView = drawerView;
    this.listLayout = listLayout;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach false so its layout params apply to the root, and the root
    // is added by hand only when asked.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // With attachToParent true the parent must not be null, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its id in id before the check, so breaking out of the block leaves id
    // naming the first view not found.
    missingId: {
      id = R.id.card_controls;
      LinearLayout cardControls = rootView.findViewById(id);
      if (cardControls == null) {
        break missingId;
      }

      id = R.id.detailLayout;
      LinearLayout detailLayout = rootView.findViewById(id);
      if (detailLayout == null) {
        break missingId;
      }

      id = R.id.detail_fragment_container;
      FrameLayout detailFragmentContainer = rootView.findViewById(id);
      if (detailFragmentContainer == null) {
        break missingId;
      }

      id = R.id.detail_toolbar;
      Toolbar detailToolbar = rootView.findViewById(id);
      if (detailToolbar == null) {
        break missingId;
      }

      // No lookup here: the root view is the drawer, and a root of another type fails with a
      // ClassCastException instead of the missing-id error.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.drawerView;
      ListView drawerView = rootView.findViewById(id);
      if (drawerView == null) {
        break missingId;
      }

      id = R.id.listLayout;
      View listLayout = rootView.findViewById(id);
      if (listLayout == null) {
        break missingId;
      }
      // The included layout gets its own bind, which throws its own missing-id error for views
      // inside it.
      FrontListlayoutBinding binding_listLayout = FrontListlayoutBinding.bind(listLayout);

      return new ActivityMainBinding((DrawerLayout) rootView, cardControls, detailLayout,
          detailFragmentContainer, detailToolbar, drawerLayout, drawerView, binding_listLayout);
    }
    // Turns the id into its full resource name, in the package:type/entry form, so the message
    // names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
