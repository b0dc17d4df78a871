/*
 * Binds the parental-control settings layout. bind resolves the back button, three PIN buttons,
 * the blocked-categories and options containers, the auto-lock spinner, three switches and a
 * status text view. inflate feeds it a freshly built tree from
 * R.layout.activity_parental_settings. Unlike the other screen bindings here, the top element is a
 * LinearLayout, which both getRoot and the final cast in bind depend on. Every field is final and
 * set once, so reading it never triggers a lookup.
 */
package com.belletia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belletia.app.R;

public final class ActivityParentalSettingsBinding implements ViewBinding {
  /**
   * Typed LinearLayout, so getRoot returns that type and callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnChangePin;

  @NonNull
  public final Button btnRemovePin;

  @NonNull
  public final Button btnSetPin;

  @NonNull
  public final LinearLayout layoutBlockedCategories;

  @NonNull
  public final LinearLayout layoutOptions;

  @NonNull
  public final Spinner spinnerAutoLock;

  @NonNull
  public final Switch switchEnabled;

  @NonNull
  public final Switch switchLockSettings;

  @NonNull
  public final Switch switchLockStart;

  @NonNull
  public final TextView txtStatus;

  /**
   * Private. bind calls it only once all eleven child views have been found.
   */
  private ActivityParentalSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull Button btnChangePin, @NonNull Button btnRemovePin,
      @NonNull Button btnSetPin, @NonNull LinearLayout layoutBlockedCategories,
      @NonNull LinearLayout layoutOptions, @NonNull Spinner spinnerAutoLock,
      @NonNull Switch switchEnabled, @NonNull Switch switchLockSettings,
      @NonNull Switch switchLockStart, @NonNull TextView txtStatus) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnChangePin = btnChangePin;
    this.btnRemovePin = btnRemovePin;
    this.btnSetPin = btnSetPin;
    this.layoutBlockedCategories = layoutBlockedCategories;
    this.layoutOptions = layoutOptions;
    this.spinnerAutoLock = spinnerAutoLock;
    this.switchEnabled = switchEnabled;
    this.switchLockSettings = switchLockSettings;
    this.switchLockStart = switchLockStart;
    this.txtStatus = txtStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityParentalSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root element's layout_* attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityParentalSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false. Attachment, if requested, is done by hand below so that bind
    // still gets the inflated root.
    View root = inflater.inflate(R.layout.activity_parental_settings, parent, false);
    // A true flag needs a non-null parent, because addView is invoked on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityParentalSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each search, so on break it still holds the id that failed. The return
    // inside the block skips the exception entirely.
    missingId: {
      // The player layout also uses btn_back. Lookups are confined to rootView's tree, so the two
      // never collide.
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_change_pin;
      Button btnChangePin = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePin == null) {
        break missingId;
      }

      id = R.id.btn_remove_pin;
      Button btnRemovePin = ViewBindings.findChildViewById(rootView, id);
      if (btnRemovePin == null) {
        break missingId;
      }

      id = R.id.btn_set_pin;
      Button btnSetPin = ViewBindings.findChildViewById(rootView, id);
      if (btnSetPin == null) {
        break missingId;
      }

      id = R.id.layout_blocked_categories;
      LinearLayout layoutBlockedCategories = ViewBindings.findChildViewById(rootView, id);
      if (layoutBlockedCategories == null) {
        break missingId;
      }

      id = R.id.layout_options;
      LinearLayout layoutOptions = ViewBindings.findChildViewById(rootView, id);
      if (layoutOptions == null) {
        break missingId;
      }

      id = R.id.spinner_auto_lock;
      Spinner spinnerAutoLock = ViewBindings.findChildViewById(rootView, id);
      if (spinnerAutoLock == null) {
        break missingId;
      }

      id = R.id.switch_enabled;
      // Each lookup returns null when the id is absent below rootView. A view of a class other
      // than Switch throws ClassCastException on this assignment.
      Switch switchEnabled = ViewBindings.findChildViewById(rootView, id);
      if (switchEnabled == null) {
        break missingId;
      }

      id = R.id.switch_lock_settings;
      Switch switchLockSettings = ViewBindings.findChildViewById(rootView, id);
      if (switchLockSettings == null) {
        break missingId;
      }

      id = R.id.switch_lock_start;
      Switch switchLockStart = ViewBindings.findChildViewById(rootView, id);
      if (switchLockStart == null) {
        break missingId;
      }

      id = R.id.txt_status;
      TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtStatus == null) {
        break missingId;
      }

      // Casting to LinearLayout requires the layout's top element to be that type. Anything else
      // throws ClassCastException here, after all lookups have passed.
      return new ActivityParentalSettingsBinding((LinearLayout) rootView, btnBack, btnChangePin,
          btnRemovePin, btnSetPin, layoutBlockedCategories, layoutOptions, spinnerAutoLock,
          switchEnabled, switchLockSettings, switchLockStart, txtStatus);
    }
    // Only the first missing id is reported, because the break happens at the first null. For
    // example, if both the PIN-change and status views are missing, the message names
    // btn_change_pin.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
