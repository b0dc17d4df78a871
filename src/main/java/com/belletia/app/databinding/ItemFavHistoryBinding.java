/*
 * Gives typed access to the remove button, the icon and two text views of the item_fav_history
 * layout. Inflation through either overload ends in bind. Bind looks up the four children in a
 * fixed order under the given root and either returns a fully populated instance or throws, naming
 * the first absent ID.
 */
package com.belletia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belletia.app.R;

public final class ItemFavHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnFhRemove;

  @NonNull
  public final ImageView imgFhIcon;

  @NonNull
  public final TextView txtFhName;

  @NonNull
  public final TextView txtFhType;

  private ItemFavHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnFhRemove, @NonNull ImageView imgFhIcon,
      @NonNull TextView txtFhName, @NonNull TextView txtFhType) {
    this.rootView = rootView;
    this.btnFhRemove = btnFhRemove;
    this.imgFhIcon = imgFhIcon;
    this.txtFhName = txtFhName;
    this.txtFhType = txtFhType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFavHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root receives no container layout parameters and is returned detached;
    // the caller must add it to a view group itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFavHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_fav_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFavHistoryBinding bind(@NonNull View rootView) {
    // Look up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      // The remove button is looked up first, so a layout missing it is reported by btn_fh_remove
      // even if the three other children are also absent.
      id = R.id.btn_fh_remove;
      ImageButton btnFhRemove = ViewBindings.findChildViewById(rootView, id);
      if (btnFhRemove == null) {
        break missingId;
      }

      id = R.id.img_fh_icon;
      ImageView imgFhIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgFhIcon == null) {
        break missingId;
      }

      id = R.id.txt_fh_name;
      TextView txtFhName = ViewBindings.findChildViewById(rootView, id);
      if (txtFhName == null) {
        break missingId;
      }

      id = R.id.txt_fh_type;
      TextView txtFhType = ViewBindings.findChildViewById(rootView, id);
      if (txtFhType == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a LinearLayout; any other root type
      // throws ClassCastException here.
      return new ItemFavHistoryBinding((LinearLayout) rootView, btnFhRemove, imgFhIcon, txtFhName,
          txtFhType);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is the type thrown for a missing child view, not for a null argument.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
