/*
 * Gives typed access to the views of the activity_server_setup layout: the three text fields, the
 * type spinner, the credentials container, the connect button and the status views. inflate builds
 * the tree from the layout resource and delegates to bind. bind resolves each view by id in
 * declaration order and constructs the object only when none is missing. A missing one makes it
 * throw, so no caller ever sees a null field.
 */
package com.belletia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belletia.app.R;

public final class ActivityServerSetupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnConnect;

  @NonNull
  public final EditText edtPassword;

  @NonNull
  public final EditText edtServer;

  @NonNull
  public final EditText edtUsername;

  /**
   * A container view, held separately from the fields inside it, so callers can act on it as a
   * whole.
   */
  @NonNull
  public final LinearLayout layoutCredentials;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Held as a plain Spinner; this class sets no adapter or selection on it.
   */
  @NonNull
  public final Spinner spinnerServerType;

  @NonNull
  public final TextView txtStatus;

  /**
   * Private: the only way to get an instance is bind, which supplies every argument after a null
   * check.
   */
  private ActivityServerSetupBinding(@NonNull LinearLayout rootView, @NonNull Button btnConnect,
      @NonNull EditText edtPassword, @NonNull EditText edtServer, @NonNull EditText edtUsername,
      @NonNull LinearLayout layoutCredentials, @NonNull ProgressBar progressBar,
      @NonNull Spinner spinnerServerType, @NonNull TextView txtStatus) {
    this.rootView = rootView;
    this.btnConnect = btnConnect;
    this.edtPassword = edtPassword;
    this.edtServer = edtServer;
    this.edtUsername = edtUsername;
    this.layoutCredentials = layoutCredentials;
    this.progressBar = progressBar;
    this.spinnerServerType = spinnerServerType;
    this.txtStatus = txtStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServerSetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServerSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the return value on the layout's own root, which is
    // what bind needs to cast to LinearLayout.
    View root = inflater.inflate(R.layout.activity_server_setup, parent, false);
    // When true, parent must be non-null because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServerSetupBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // Example: with btn_connect and edt_password present but edt_server missing, the block is
      // left with id equal to R.id.edt_server, and the remaining five lookups are skipped.
      id = R.id.btn_connect;
      Button btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.edt_password;
      EditText edtPassword = ViewBindings.findChildViewById(rootView, id);
      if (edtPassword == null) {
        break missingId;
      }

      id = R.id.edt_server;
      EditText edtServer = ViewBindings.findChildViewById(rootView, id);
      if (edtServer == null) {
        break missingId;
      }

      id = R.id.edt_username;
      EditText edtUsername = ViewBindings.findChildViewById(rootView, id);
      if (edtUsername == null) {
        break missingId;
      }

      id = R.id.layout_credentials;
      LinearLayout layoutCredentials = ViewBindings.findChildViewById(rootView, id);
      if (layoutCredentials == null) {
        break missingId;
      }

      // R.id.progress_bar is shared with other layouts, but the search covers only this rootView,
      // so it finds this layout's own bar.
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.spinner_server_type;
      Spinner spinnerServerType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerServerType == null) {
        break missingId;
      }

      id = R.id.txt_status;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      // All eight lookups have succeeded by this point; the cast requires the root to be a
      // LinearLayout.
      return new ActivityServerSetupBinding((LinearLayout) rootView, btnConnect, edtPassword,
          edtServer, edtUsername, layoutCredentials, progressBar, spinnerServerType, txtStatus);
    }
    // Resolves the id to its package:type/entry name so the exception says which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
