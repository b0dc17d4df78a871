/*
 * Binds the playback screen layout. bind locates the back button, an overlay container, a Media3
 * PlayerView, the progress bar and two text views below a FrameLayout root and stores them in
 * final fields. inflate builds that tree from R.layout.activity_player first. A missing view makes
 * bind throw rather than return a partial binding.
 */
package com.belletia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belletia.app.R;

public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Exposed only through getRoot. Its FrameLayout type requires the layout's top element to be
   * that class.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final LinearLayout overlayLayout;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView txtChannelName;

  @NonNull
  public final TextView txtError;

  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnBack,
      @NonNull LinearLayout overlayLayout, @NonNull PlayerView playerView,
      @NonNull ProgressBar progressBar, @NonNull TextView txtChannelName,
      @NonNull TextView txtError) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.overlayLayout = overlayLayout;
    this.playerView = playerView;
    this.progressBar = progressBar;
    this.txtChannelName = txtChannelName;
    this.txtError = txtError;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so that bind gets the layout root. A given parent still
    // shapes the root's layout parameters, and attachToParent true needs it non-null for addView
    // below.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break from this block carries the failing id out to the exception code, because id is set
    // right before each search.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.overlay_layout;
      LinearLayout overlayLayout = ViewBindings.findChildViewById(rootView, id);
      if (overlayLayout == null) {
        break missingId;
      }

      id = R.id.player_view;
      // PlayerView comes from the Media3 UI library. As with the other lookups, a view with this
      // id but another class throws ClassCastException instead of returning null.
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.txt_channel_name;
      TextView txtChannelName = ViewBindings.findChildViewById(rootView, id);
      if (txtChannelName == null) {
        break missingId;
      }

      id = R.id.txt_error;
      TextView txtError = ViewBindings.findChildViewById(rootView, id);
      if (txtError == null) {
        break missingId;
      }

      // Reached only when all six lookups returned views. The cast requires a FrameLayout root.
      return new ActivityPlayerBinding((FrameLayout) rootView, btnBack, overlayLayout, playerView,
          progressBar, txtChannelName, txtError);
    }
    // Converts the integer id to its resource name for the message, for example naming player_view
    // when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
