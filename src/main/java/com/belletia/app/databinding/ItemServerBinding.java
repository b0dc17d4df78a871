/*
 * Gives typed access to the delete, edit and test buttons and the name, type and URL text views of
 * the item_server layout. Both inflate overloads inflate the layout and pass its root to bind.
 * Bind searches for the six children in a fixed order and builds the object only when all are
 * present, throwing with the first missing ID otherwise. The fields are final and public, so
 * callers read them directly.
 */
package com.belletia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belletia.app.R;

public final class ItemServerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final ImageButton btnEdit;

  @NonNull
  public final Button btnTest;

  @NonNull
  public final TextView txtServerName;

  @NonNull
  public final TextView txtServerType;

  @NonNull
  public final TextView txtServerUrl;

  private ItemServerBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnDelete,
      @NonNull ImageButton btnEdit, @NonNull Button btnTest, @NonNull TextView txtServerName,
      @NonNull TextView txtServerType, @NonNull TextView txtServerUrl) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnEdit = btnEdit;
    this.btnTest = btnTest;
    this.txtServerName = txtServerName;
    this.txtServerType = txtServerType;
    this.txtServerUrl = txtServerUrl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the returned root is detached and has no layout parameters from
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded to the inflater; passing true there would make inflate
    // return the parent, whereas bind must search under the item root.
    View root = inflater.inflate(R.layout.item_server, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true; a null parent throws
      // NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServerBinding bind(@NonNull View rootView) {
    // Look up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      // Six lookups run in sequence and stop at the first failure: with btn_test and
      // txt_server_url both missing, only btn_test is reported and the last three lookups never
      // run.
      id = R.id.btn_delete;
      ImageButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_edit;
      ImageButton btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.btn_test;
      Button btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.txt_server_name;
      TextView txtServerName = ViewBindings.findChildViewById(rootView, id);
      if (txtServerName == null) {
        break missingId;
      }

      id = R.id.txt_server_type;
      TextView txtServerType = ViewBindings.findChildViewById(rootView, id);
      if (txtServerType == null) {
        break missingId;
      }

      id = R.id.txt_server_url;
      TextView txtServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (txtServerUrl == null) {
        break missingId;
      }

      // The cast needs the layout's top view to be a LinearLayout; another root type throws
      // ClassCastException here.
      return new ItemServerBinding((LinearLayout) rootView, btnDelete, btnEdit, btnTest,
          txtServerName, txtServerType, txtServerUrl);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
