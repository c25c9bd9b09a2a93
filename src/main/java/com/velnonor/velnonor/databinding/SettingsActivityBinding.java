/*
 * View binding for the settings_activity layout, with typed fields for its root FrameLayout and
 * the fragment container inside it. inflate builds the view tree and passes it to bind. bind looks
 * up the required child by id and throws with that id's resource name if the child is missing.
 */
package com.velnonor.velnonor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnonor.velnonor.R;

public final class SettingsActivityBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FragmentContainerView fragmentContainerView;

  @NonNull
  public final FrameLayout settingsContainer;

  private SettingsActivityBinding(@NonNull FrameLayout rootView,
      @NonNull FragmentContainerView fragmentContainerView,
      @NonNull FrameLayout settingsContainer) {
    this.rootView = rootView;
    this.fragmentContainerView = fragmentContainerView;
    this.settingsContainer = settingsContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attach set to false so it takes layout parameters from the
    // parent, and it is attached by hand below. When attachToParent is true, parent must not be
    // null.
    View root = inflater.inflate(R.layout.settings_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsActivityBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this labelled block skips the return and falls through to the throw below.
    missingId: {
      id = R.id.fragmentContainerView;
      FragmentContainerView fragmentContainerView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainerView == null) {
        break missingId;
      }

      // The root view itself is the settings container, so both fields refer to the same
      // FrameLayout.
      FrameLayout settingsContainer = (FrameLayout) rootView;

      return new SettingsActivityBinding((FrameLayout) rootView, fragmentContainerView,
          settingsContainer);
    }
    // Gives the full resource name in the package:id/name form, so the message names the child
    // that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
