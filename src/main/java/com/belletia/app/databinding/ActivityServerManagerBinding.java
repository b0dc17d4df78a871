/*
 * Gives typed access to the views of the activity_server_manager layout. An inflate call builds
 * the tree and forwards the root to bind, which finds the two buttons, the list and the
 * empty-state text by id and passes them to the private constructor. If any of them is absent,
 * bind throws with the missing id's resource name.
 */
package com.belletia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belletia.app.R;

public final class ActivityServerManagerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAddServer;

  @NonNull
  public final Button btnContinue;

  @NonNull
  public final RecyclerView recyclerServers;

  @NonNull
  public final TextView txtEmpty;

  private ActivityServerManagerBinding(@NonNull LinearLayout rootView, @NonNull Button btnAddServer,
      @NonNull Button btnContinue, @NonNull RecyclerView recyclerServers,
      @NonNull TextView txtEmpty) {
    this.rootView = rootView;
    this.btnAddServer = btnAddServer;
    this.btnContinue = btnContinue;
    this.recyclerServers = recyclerServers;
    this.txtEmpty = txtEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServerManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServerManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only supplies layout params here; attaching is handled separately so
    // bind always receives this layout's root.
    View root = inflater.inflate(R.layout.activity_server_manager, parent, false);
    // A true flag with a null parent would fail at addView, so callers attaching must pass a
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServerManagerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // Lookups run in the order written; the first null leaves the block with id pointing at that
      // view, e.g. R.id.btn_continue if only btn_add_server exists.
      id = R.id.btn_add_server;
      Button btnAddServer = ViewBindings.findChildViewById(rootView, id);
      if (btnAddServer == null) {
        break missingId;
      }

      id = R.id.btn_continue;
      Button btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.recycler_servers;
      RecyclerView recyclerServers = ViewBindings.findChildViewById(rootView, id);
      if (recyclerServers == null) {
        break missingId;
      }

      id = R.id.txt_empty;
      TextView txtEmpty = ViewBindings.findChildViewById(rootView, id);
      if (txtEmpty == null) {
        break missingId;
      }

      // rootView must be a LinearLayout here, otherwise the cast throws ClassCastException.
      return new ActivityServerManagerBinding((LinearLayout) rootView, btnAddServer, btnContinue,
          recyclerServers, txtEmpty);
    }
    // Converts the failing id into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
