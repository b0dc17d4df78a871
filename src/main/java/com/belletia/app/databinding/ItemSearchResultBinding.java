/*
 * Gives typed access to the icon and the name and type text views of the item_search_result
 * layout. Each inflate overload builds the layout and delegates to bind, which also works on an
 * already inflated root. Bind returns an instance only after finding all three children; otherwise
 * it throws naming the first missing ID, so the public fields are never null.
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

public final class ItemSearchResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgSearchIcon;

  @NonNull
  public final TextView txtSearchName;

  @NonNull
  public final TextView txtSearchType;

  private ItemSearchResultBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imgSearchIcon, @NonNull TextView txtSearchName,
      @NonNull TextView txtSearchType) {
    this.rootView = rootView;
    this.imgSearchIcon = imgSearchIcon;
    this.txtSearchName = txtSearchName;
    this.txtSearchType = txtSearchType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent only for layout parameters and attaching below keeps root as the item view
    // itself, which is what bind needs to search.
    View root = inflater.inflate(R.layout.item_search_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchResultBinding bind(@NonNull View rootView) {
    // Look up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.img_search_icon;
      ImageView imgSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgSearchIcon == null) {
        break missingId;
      }

      id = R.id.txt_search_name;
      TextView txtSearchName = ViewBindings.findChildViewById(rootView, id);
      if (txtSearchName == null) {
        break missingId;
      }

      id = R.id.txt_search_type;
      TextView txtSearchType = ViewBindings.findChildViewById(rootView, id);
      if (txtSearchType == null) {
        break missingId;
      }

      // Requires the root to be a LinearLayout, else this cast throws ClassCastException.
      return new ItemSearchResultBinding((LinearLayout) rootView, imgSearchIcon, txtSearchName,
          txtSearchType);
    }
    // For example, a root containing the icon and name but not the type text breaks out at the
    // third lookup, so the message ends with id/txt_search_type.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
