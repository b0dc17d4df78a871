/*
 * Binds the home screen layout to typed fields. inflate builds the view tree from
 * R.layout.activity_home and passes it to bind, which looks up each required child by resource id
 * in a fixed order and hands the results to the private constructor. The settings button, the news
 * ticker and resume bars, the progress bar, nine tile containers and six text views become final,
 * non-null references, so callers read fields instead of searching the tree again. Either every
 * lookup succeeds and a fully populated instance is returned, or bind throws and no instance
 * exists.
 */
package com.belletia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belletia.app.R;

public final class ActivityHomeBinding implements ViewBinding {
  /**
   * Private and reached only through getRoot. bind fills it by casting the view it was given, so
   * the layout's top element must be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton navSettings;

  @NonNull
  public final LinearLayout newsTickerBar;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout resumeBar;

  /**
   * The nine tile containers share one type. bind looks them up in alphabetical order of their
   * ids, so that order decides which one is named when several are absent.
   */
  @NonNull
  public final FrameLayout tileCatchup;

  @NonNull
  public final FrameLayout tileFavorites;

  @NonNull
  public final FrameLayout tileGuide;

  @NonNull
  public final FrameLayout tileKids;

  @NonNull
  public final FrameLayout tileLive;

  @NonNull
  public final FrameLayout tileRadio;

  @NonNull
  public final FrameLayout tileSearch;

  @NonNull
  public final FrameLayout tileSeries;

  @NonNull
  public final FrameLayout tileVod;

  @NonNull
  public final TextView txtDeviceInfo;

  @NonNull
  public final TextView txtExpiry;

  @NonNull
  public final TextView txtNewsTicker;

  @NonNull
  public final TextView txtPlan;

  @NonNull
  public final TextView txtResumeTitle;

  @NonNull
  public final TextView txtWelcome;

  /**
   * Private, so bind is the only caller, and bind calls it only after all nineteen child lookups
   * have returned non-null views.
   */
  private ActivityHomeBinding(@NonNull FrameLayout rootView, @NonNull ImageButton navSettings,
      @NonNull LinearLayout newsTickerBar, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout resumeBar, @NonNull FrameLayout tileCatchup,
      @NonNull FrameLayout tileFavorites, @NonNull FrameLayout tileGuide,
      @NonNull FrameLayout tileKids, @NonNull FrameLayout tileLive,
      @NonNull FrameLayout tileRadio, @NonNull FrameLayout tileSearch,
      @NonNull FrameLayout tileSeries, @NonNull FrameLayout tileVod, @NonNull TextView txtDeviceInfo,
      @NonNull TextView txtExpiry, @NonNull TextView txtNewsTicker, @NonNull TextView txtPlan,
      @NonNull TextView txtResumeTitle, @NonNull TextView txtWelcome) {
    this.rootView = rootView;
    this.navSettings = navSettings;
    this.newsTickerBar = newsTickerBar;
    this.progressBar = progressBar;
    this.resumeBar = resumeBar;
    this.tileCatchup = tileCatchup;
    this.tileFavorites = tileFavorites;
    this.tileGuide = tileGuide;
    this.tileKids = tileKids;
    this.tileLive = tileLive;
    this.tileRadio = tileRadio;
    this.tileSearch = tileSearch;
    this.tileSeries = tileSeries;
    this.tileVod = tileVod;
    this.txtDeviceInfo = txtDeviceInfo;
    this.txtExpiry = txtExpiry;
    this.txtNewsTicker = txtNewsTicker;
    this.txtPlan = txtPlan;
    this.txtResumeTitle = txtResumeTitle;
    this.txtWelcome = txtWelcome;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root element's layout_* attributes have no container to resolve
    // against, so they are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the result is the layout root itself. A non-null parent
    // still lets the inflater build layout parameters of the parent's kind.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    // Attaching happens here instead, after inflation. attachToParent true therefore needs a
    // non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes id before searching, so a break leaves id holding the first missing view.
    // The success path returns from inside the block and never reaches the code after it.
    missingId: {
      id = R.id.nav_settings;
      // findChildViewById searches below rootView and yields null when no view has this id. The
      // target type comes from the variable, so a match of another class throws ClassCastException
      // instead of returning null.
      ImageButton navSettings = ViewBindings.findChildViewById(rootView, id);
      if (navSettings == null) {
        break missingId;
      }

      id = R.id.news_ticker_bar;
      LinearLayout newsTickerBar = ViewBindings.findChildViewById(rootView, id);
      if (newsTickerBar == null) {
        break missingId;
      }

      // The login and player layouts use this same id. The search is confined to this root, so
      // each binding gets the progress bar from its own tree.
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.resume_bar;
      LinearLayout resumeBar = ViewBindings.findChildViewById(rootView, id);
      if (resumeBar == null) {
        break missingId;
      }

      id = R.id.tile_catchup;
      FrameLayout tileCatchup = ViewBindings.findChildViewById(rootView, id);
      if (tileCatchup == null) {
        break missingId;
      }

      id = R.id.tile_favorites;
      FrameLayout tileFavorites = ViewBindings.findChildViewById(rootView, id);
      if (tileFavorites == null) {
        break missingId;
      }

      id = R.id.tile_guide;
      FrameLayout tileGuide = ViewBindings.findChildViewById(rootView, id);
      if (tileGuide == null) {
        break missingId;
      }

      id = R.id.tile_kids;
      FrameLayout tileKids = ViewBindings.findChildViewById(rootView, id);
      if (tileKids == null) {
        break missingId;
      }

      id = R.id.tile_live;
      FrameLayout tileLive = ViewBindings.findChildViewById(rootView, id);
      if (tileLive == null) {
        break missingId;
      }

      id = R.id.tile_radio;
      FrameLayout tileRadio = ViewBindings.findChildViewById(rootView, id);
      if (tileRadio == null) {
        break missingId;
      }

      id = R.id.tile_search;
      FrameLayout tileSearch = ViewBindings.findChildViewById(rootView, id);
      if (tileSearch == null) {
        break missingId;
      }

      id = R.id.tile_series;
      FrameLayout tileSeries = ViewBindings.findChildViewById(rootView, id);
      if (tileSeries == null) {
        break missingId;
      }

      id = R.id.tile_vod;
      FrameLayout tileVod = ViewBindings.findChildViewById(rootView, id);
      if (tileVod == null) {
        break missingId;
      }

      id = R.id.txt_device_info;
      TextView txtDeviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtDeviceInfo == null) {
        break missingId;
      }

      id = R.id.txt_expiry;
      TextView txtExpiry = ViewBindings.findChildViewById(rootView, id);
      if (txtExpiry == null) {
        break missingId;
      }

      id = R.id.txt_news_ticker;
      TextView txtNewsTicker = ViewBindings.findChildViewById(rootView, id);
      if (txtNewsTicker == null) {
        break missingId;
      }

      id = R.id.txt_plan;
      TextView txtPlan = ViewBindings.findChildViewById(rootView, id);
      if (txtPlan == null) {
        break missingId;
      }

      id = R.id.txt_resume_title;
      TextView txtResumeTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtResumeTitle == null) {
        break missingId;
      }

      id = R.id.txt_welcome;
      TextView txtWelcome = ViewBindings.findChildViewById(rootView, id);
      if (txtWelcome == null) {
        break missingId;
      }

      // Reached only once all lookups have passed. The cast throws ClassCastException if the
      // layout's top element is not a FrameLayout.
      return new ActivityHomeBinding((FrameLayout) rootView, navSettings, newsTickerBar,
          progressBar, resumeBar, tileCatchup, tileFavorites, tileGuide, tileKids, tileLive,
          tileRadio, tileSearch, tileSeries, tileVod, txtDeviceInfo, txtExpiry, txtNewsTicker,
          txtPlan, txtResumeTitle, txtWelcome);
    }
    // getResourceName turns the integer id into its package:type/entry form. A layout lacking the
    // VOD tile is therefore reported by its full resource name, not by a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
