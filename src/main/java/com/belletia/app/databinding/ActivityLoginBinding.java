/*
 * Binds the login screen layout. inflate creates the tree from R.layout.activity_login, and bind
 * collects the sign-in button, the username and password fields, the logo, the progress bar and
 * four text views into the final fields of one immutable object. Lookup stops at the first absent
 * id, and bind then throws instead of returning a partly filled binding.
 */
package com.belletia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belletia.app.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final EditText edtLoginPassword;

  @NonNull
  public final EditText edtLoginUsername;

  @NonNull
  public final ImageView imgLoginLogo;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView txtLoginError;

  @NonNull
  public final TextView txtLoginSubtitle;

  @NonNull
  public final TextView txtLoginTitle;

  @NonNull
  public final TextView txtVersion;

  private ActivityLoginBinding(@NonNull FrameLayout rootView, @NonNull Button btnLogin,
      @NonNull EditText edtLoginPassword, @NonNull EditText edtLoginUsername,
      @NonNull ImageView imgLoginLogo, @NonNull ProgressBar progressBar,
      @NonNull TextView txtLoginError, @NonNull TextView txtLoginSubtitle,
      @NonNull TextView txtLoginTitle, @NonNull TextView txtVersion) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.edtLoginPassword = edtLoginPassword;
    this.edtLoginUsername = edtLoginUsername;
    this.imgLoginLogo = imgLoginLogo;
    this.progressBar = progressBar;
    this.txtLoginError = txtLoginError;
    this.txtLoginSubtitle = txtLoginSubtitle;
    this.txtLoginTitle = txtLoginTitle;
    this.txtVersion = txtVersion;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment. The caller adds getRoot to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached even when attachToParent is true, so bind always receives the layout root
    // rather than the parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Leaving this block by break is the failure path. id was set just before the failed search,
    // so it identifies the missing view.
    missingId: {
      id = R.id.btn_login;
      // Returns null when no view below rootView has this id. The declared type is applied by an
      // unchecked cast, so a view of another class fails with ClassCastException at this
      // assignment.
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.edt_login_password;
      EditText edtLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (edtLoginPassword == null) {
        break missingId;
      }

      id = R.id.edt_login_username;
      EditText edtLoginUsername = ViewBindings.findChildViewById(rootView, id);
      if (edtLoginUsername == null) {
        break missingId;
      }

      id = R.id.img_login_logo;
      ImageView imgLoginLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLoginLogo == null) {
        break missingId;
      }

      // Same id as the progress bars in the home and player layouts. The search covers only this
      // root's tree.
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.txt_login_error;
      TextView txtLoginError = ViewBindings.findChildViewById(rootView, id);
      if (txtLoginError == null) {
        break missingId;
      }

      id = R.id.txt_login_subtitle;
      TextView txtLoginSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (txtLoginSubtitle == null) {
        break missingId;
      }

      id = R.id.txt_login_title;
      TextView txtLoginTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtLoginTitle == null) {
        break missingId;
      }

      id = R.id.txt_version;
      TextView txtVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtVersion == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so the layout's top element must be one. Otherwise this
      // throws ClassCastException.
      return new ActivityLoginBinding((FrameLayout) rootView, btnLogin, edtLoginPassword,
          edtLoginUsername, imgLoginLogo, progressBar, txtLoginError, txtLoginSubtitle,
          txtLoginTitle, txtVersion);
    }
    // Converts the integer id to its full resource name, so the message names the txt_version
    // entry, for example, rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
