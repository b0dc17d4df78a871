/*
 * Gives typed access to the views of the activity_splash layout: a logo image, a loading indicator
 * and two text views. inflate builds the tree and hands the root to bind, which resolves those
 * views by id and, only if all are found, builds the object through the private constructor.
 * Otherwise bind throws with the name of the first missing id.
 */
package com.belletia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belletia.app.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView imgSplashLogo;

  /**
   * Typed as plain View, so whatever view class carries loading_bar in the layout is accepted.
   */
  @NonNull
  public final View loadingBar;

  @NonNull
  public final TextView txtSplashSubtitle;

  @NonNull
  public final TextView txtSplashTitle;

  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull ImageView imgSplashLogo,
      @NonNull View loadingBar, @NonNull TextView txtSplashSubtitle,
      @NonNull TextView txtSplashTitle) {
    this.rootView = rootView;
    this.imgSplashLogo = imgSplashLogo;
    this.loadingBar = loadingBar;
    this.txtSplashSubtitle = txtSplashSubtitle;
    this.txtSplashTitle = txtSplashTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout's FrameLayout root; attaching is
    // done below.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    // Attaching requires a non-null parent, as addView is called on it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.img_splash_logo;
      ImageView imgSplashLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgSplashLogo == null) {
        break missingId;
      }

      id = R.id.loading_bar;
      // No narrower type is asked for here, so this lookup succeeds whenever any view with the id
      // exists.
      View loadingBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingBar == null) {
        break missingId;
      }

      id = R.id.txt_splash_subtitle;
      TextView txtSplashSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (txtSplashSubtitle == null) {
        break missingId;
      }

      id = R.id.txt_splash_title;
      TextView txtSplashTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtSplashTitle == null) {
        break missingId;
      }

      // Reached only after all four lookups succeed; rootView must be a FrameLayout for the cast
      // to pass.
      return new ActivitySplashBinding((FrameLayout) rootView, imgSplashLogo, loadingBar,
          txtSplashSubtitle, txtSplashTitle);
    }
    // Example: if txt_splash_subtitle is absent, id holds R.id.txt_splash_subtitle here and its
    // resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
