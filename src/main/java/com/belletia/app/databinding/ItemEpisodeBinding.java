/*
 * Gives typed access to the three text views of the item_episode layout, whether inflated here or
 * already present under a given root. The inflate overloads build the tree and hand its root to
 * bind. Bind checks the children one after another and builds the object only once all are found,
 * so callers can use the public fields without null checks.
 */
package com.belletia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belletia.app.R;

public final class ItemEpisodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtEpisodeDuration;

  @NonNull
  public final TextView txtEpisodeNum;

  @NonNull
  public final TextView txtEpisodeTitle;

  private ItemEpisodeBinding(@NonNull LinearLayout rootView,
      @NonNull TextView txtEpisodeDuration, @NonNull TextView txtEpisodeNum,
      @NonNull TextView txtEpisodeTitle) {
    this.rootView = rootView;
    this.txtEpisodeDuration = txtEpisodeDuration;
    this.txtEpisodeNum = txtEpisodeNum;
    this.txtEpisodeTitle = txtEpisodeTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_episode, parent, false);
    if (attachToParent) {
      // Only valid with a non-null parent: when attachToParent is true and parent is null this
      // call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEpisodeBinding bind(@NonNull View rootView) {
    // Look up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.txt_episode_duration;
      TextView txtEpisodeDuration = ViewBindings.findChildViewById(rootView, id);
      if (txtEpisodeDuration == null) {
        break missingId;
      }

      id = R.id.txt_episode_num;
      TextView txtEpisodeNum = ViewBindings.findChildViewById(rootView, id);
      if (txtEpisodeNum == null) {
        break missingId;
      }

      id = R.id.txt_episode_title;
      TextView txtEpisodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtEpisodeTitle == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout, otherwise this cast throws ClassCastException
      // after all children were found.
      return new ItemEpisodeBinding((LinearLayout) rootView, txtEpisodeDuration, txtEpisodeNum,
          txtEpisodeTitle);
    }
    // Reached only by a break, with id still holding the lookup that failed; for example a layout
    // lacking only txt_episode_title throws with a message ending in id/txt_episode_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
