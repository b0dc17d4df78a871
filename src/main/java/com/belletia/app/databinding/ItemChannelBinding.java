/*
 * Gives typed access to the icon image and two text views of the item_channel layout. Both inflate
 * overloads create the view tree and pass its root to bind, which can also wrap a tree inflated
 * elsewhere. Bind finds all three children or throws, so every returned instance has all child
 * fields set, and getRoot hands back the same root that was bound.
 */
package com.belletia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belletia.app.R;

public final class ItemChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgChannelIcon;

  @NonNull
  public final TextView txtChannelName;

  @NonNull
  public final TextView txtChannelNum;

  private ItemChannelBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imgChannelIcon, @NonNull TextView txtChannelName,
      @NonNull TextView txtChannelNum) {
    this.rootView = rootView;
    this.imgChannelIcon = imgChannelIcon;
    this.txtChannelName = txtChannelName;
    this.txtChannelNum = txtChannelNum;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater give the root layout parameters for that container while
    // attaching is done below, so bind always receives the item root rather than the parent.
    View root = inflater.inflate(R.layout.item_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelBinding bind(@NonNull View rootView) {
    // Look up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      // This order decides which ID is reported: if both text views are missing, the message names
      // txt_channel_name and the txt_channel_num lookup never runs.
      id = R.id.img_channel_icon;
      ImageView imgChannelIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgChannelIcon == null) {
        break missingId;
      }

      id = R.id.txt_channel_name;
      TextView txtChannelName = ViewBindings.findChildViewById(rootView, id);
      if (txtChannelName == null) {
        break missingId;
      }

      id = R.id.txt_channel_num;
      TextView txtChannelNum = ViewBindings.findChildViewById(rootView, id);
      if (txtChannelNum == null) {
        break missingId;
      }

      return new ItemChannelBinding((LinearLayout) rootView, imgChannelIcon, txtChannelName,
          txtChannelNum);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
