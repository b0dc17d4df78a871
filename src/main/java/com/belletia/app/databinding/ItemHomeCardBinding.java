/*
 * Gives typed access to the image and name text of the item_home_card layout, whose root is a
 * FrameLayout. The inflate overloads build that layout and pass the root to bind. Bind requires
 * both children to exist under the root and throws otherwise, so a returned instance never holds a
 * null child field.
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

public final class ItemHomeCardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView imgHomeItem;

  @NonNull
  public final TextView txtHomeItemName;

  private ItemHomeCardBinding(@NonNull FrameLayout rootView, @NonNull ImageView imgHomeItem,
      @NonNull TextView txtHomeItemName) {
    this.rootView = rootView;
    this.imgHomeItem = imgHomeItem;
    this.txtHomeItemName = txtHomeItemName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; attachment happens below via addView, which
    // keeps the value returned by inflate equal to the card root rather than the parent.
    View root = inflater.inflate(R.layout.item_home_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeCardBinding bind(@NonNull View rootView) {
    // Look up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.img_home_item;
      ImageView imgHomeItem = ViewBindings.findChildViewById(rootView, id);
      if (imgHomeItem == null) {
        break missingId;
      }

      id = R.id.txt_home_item_name;
      TextView txtHomeItemName = ViewBindings.findChildViewById(rootView, id);
      if (txtHomeItemName == null) {
        break missingId;
      }

      // Binding a view whose root is not a FrameLayout throws ClassCastException here, after both
      // lookups succeeded.
      return new ItemHomeCardBinding((FrameLayout) rootView, imgHomeItem, txtHomeItemName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
