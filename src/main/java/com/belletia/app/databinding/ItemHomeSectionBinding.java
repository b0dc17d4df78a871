/*
 * Gives typed access to the title text and the nested RecyclerView row of the item_home_section
 * layout. Inflation through either overload ends in bind. Bind finds both children under the root
 * or throws, so a returned instance has both fields set.
 */
package com.belletia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belletia.app.R;

public final class ItemHomeSectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerRow;

  @NonNull
  public final TextView txtSectionTitle;

  private ItemHomeSectionBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView recyclerRow, @NonNull TextView txtSectionTitle) {
    this.rootView = rootView;
    this.recyclerRow = recyclerRow;
    this.txtSectionTitle = txtSectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_home_section, parent, false);
    // Requires a non-null parent whenever attachToParent is true; otherwise this call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeSectionBinding bind(@NonNull View rootView) {
    // Look up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      // The row list is looked up before the title, so if both are missing only recycler_row
      // appears in the exception message.
      id = R.id.recycler_row;
      RecyclerView recyclerRow = ViewBindings.findChildViewById(rootView, id);
      if (recyclerRow == null) {
        break missingId;
      }

      id = R.id.txt_section_title;
      TextView txtSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtSectionTitle == null) {
        break missingId;
      }

      return new ItemHomeSectionBinding((LinearLayout) rootView, recyclerRow, txtSectionTitle);
    }
    // At this point id still holds the failed lookup, and getResourceName turns it into the
    // readable resource name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
