/*
 * Gives typed access to the name and number text views of the item_player_channel layout. Both
 * inflate overloads inflate the layout and pass its root to bind. Bind also accepts a root
 * inflated elsewhere and checks both children before building the instance, throwing on the first
 * one missing.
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

public final class ItemPlayerChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView txtPlName;

  @NonNull
  public final TextView txtPlNum;

  private ItemPlayerChannelBinding(@NonNull LinearLayout rootView, @NonNull TextView txtPlName,
      @NonNull TextView txtPlNum) {
    this.rootView = rootView;
    this.txtPlName = txtPlName;
    this.txtPlNum = txtPlNum;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlayerChannelBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root stays detached and its layout parameters are not derived from any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlayerChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_player_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlayerChannelBinding bind(@NonNull View rootView) {
    // Look up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      // Checked first: a layout lacking both text views reports txt_pl_name, and txt_pl_num is
      // never looked up.
      id = R.id.txt_pl_name;
      TextView txtPlName = ViewBindings.findChildViewById(rootView, id);
      if (txtPlName == null) {
        break missingId;
      }

      id = R.id.txt_pl_num;
      TextView txtPlNum = ViewBindings.findChildViewById(rootView, id);
      if (txtPlNum == null) {
        break missingId;
      }

      // A root that is not a LinearLayout makes this cast throw ClassCastException.
      return new ItemPlayerChannelBinding((LinearLayout) rootView, txtPlName, txtPlNum);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
