/*
 * Gives typed access to the views of the activity_player_v2 layout. Both inflate overloads build
 * the view tree from that layout and hand its root to bind, and a caller that already has the tree
 * can call bind directly. bind looks up every child by id in a fixed order and passes them all to
 * the private constructor, so a returned object never holds a null view. A layout lacking any of
 * the ids makes bind throw instead of returning a partly filled object.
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
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belletia.app.R;

public final class ActivityPlayerV2Binding implements ViewBinding {
  /**
   * The view bind was called on, cast to FrameLayout; it is the only field not filled by an id
   * lookup.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final FrameLayout channelListOverlay;

  @NonNull
  public final LinearLayout epgOverlay;

  @NonNull
  public final ProgressBar epgProgress;

  @NonNull
  public final LinearLayout overlayLayout;

  /**
   * Media3 player surface from the layout; this class only stores the reference and configures
   * nothing on it.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerChannelList;

  @NonNull
  public final TextView txtChannelName;

  @NonNull
  public final TextView txtChannelNum;

  @NonNull
  public final TextView txtEpgNext;

  @NonNull
  public final TextView txtEpgNow;

  @NonNull
  public final TextView txtError;

  @NonNull
  public final TextView txtZapChannel;

  @NonNull
  public final TextView txtZapNum;

  @NonNull
  public final LinearLayout zapOverlay;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null before this runs.
   */
  private ActivityPlayerV2Binding(@NonNull FrameLayout rootView, @NonNull ImageButton btnBack,
      @NonNull FrameLayout channelListOverlay, @NonNull LinearLayout epgOverlay,
      @NonNull ProgressBar epgProgress, @NonNull LinearLayout overlayLayout,
      @NonNull PlayerView playerView, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerChannelList, @NonNull TextView txtChannelName,
      @NonNull TextView txtChannelNum, @NonNull TextView txtEpgNext, @NonNull TextView txtEpgNow,
      @NonNull TextView txtError, @NonNull TextView txtZapChannel, @NonNull TextView txtZapNum,
      @NonNull LinearLayout zapOverlay) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.channelListOverlay = channelListOverlay;
    this.epgOverlay = epgOverlay;
    this.epgProgress = epgProgress;
    this.overlayLayout = overlayLayout;
    this.playerView = playerView;
    this.progressBar = progressBar;
    this.recyclerChannelList = recyclerChannelList;
    this.txtChannelName = txtChannelName;
    this.txtChannelNum = txtChannelNum;
    this.txtEpgNext = txtEpgNext;
    this.txtEpgNow = txtEpgNow;
    this.txtError = txtError;
    this.txtZapChannel = txtZapChannel;
    this.txtZapNum = txtZapNum;
    this.zapOverlay = zapOverlay;
  }

  /**
   * Returns the same root object on every call; the narrowed FrameLayout return type spares
   * callers a cast from View.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root gets no layout params from a container.
   */
  @NonNull
  public static ActivityPlayerV2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerV2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attachToParent is true: the parent only supplies layout params for
    // the root, and attaching is done below so bind gets the layout's own root rather than the
    // parent that inflate would otherwise return.
    View root = inflater.inflate(R.layout.activity_player_v2, parent, false);
    // attachToParent true needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Example: if btn_back is found but channel_list_overlay is not, id still holds
   * R.id.channel_list_overlay when the block is left, and none of the later lookups run.
   */
  @NonNull
  public static ActivityPlayerV2Binding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.btn_back;
      // findChildViewById returns null rather than throwing when no view carries the id, which is
      // what each null check relies on.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.channel_list_overlay;
      FrameLayout channelListOverlay = ViewBindings.findChildViewById(rootView, id);
      if (channelListOverlay == null) {
        break missingId;
      }

      id = R.id.epg_overlay;
      LinearLayout epgOverlay = ViewBindings.findChildViewById(rootView, id);
      if (epgOverlay == null) {
        break missingId;
      }

      id = R.id.epg_progress;
      ProgressBar epgProgress = ViewBindings.findChildViewById(rootView, id);
      if (epgProgress == null) {
        break missingId;
      }

      id = R.id.overlay_layout;
      LinearLayout overlayLayout = ViewBindings.findChildViewById(rootView, id);
      if (overlayLayout == null) {
        break missingId;
      }

      id = R.id.player_view;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recycler_channel_list;
      RecyclerView recyclerChannelList = ViewBindings.findChildViewById(rootView, id);
      if (recyclerChannelList == null) {
        break missingId;
      }

      id = R.id.txt_channel_name;
      TextView txtChannelName = ViewBindings.findChildViewById(rootView, id);
      if (txtChannelName == null) {
        break missingId;
      }

      id = R.id.txt_channel_num;
      TextView txtChannelNum = ViewBindings.findChildViewById(rootView, id);
      if (txtChannelNum == null) {
        break missingId;
      }

      id = R.id.txt_epg_next;
      TextView txtEpgNext = ViewBindings.findChildViewById(rootView, id);
      if (txtEpgNext == null) {
        break missingId;
      }

      id = R.id.txt_epg_now;
      TextView txtEpgNow = ViewBindings.findChildViewById(rootView, id);
      if (txtEpgNow == null) {
        break missingId;
      }

      id = R.id.txt_error;
      TextView txtError = ViewBindings.findChildViewById(rootView, id);
      if (txtError == null) {
        break missingId;
      }

      id = R.id.txt_zap_channel;
      TextView txtZapChannel = ViewBindings.findChildViewById(rootView, id);
      if (txtZapChannel == null) {
        break missingId;
      }

      id = R.id.txt_zap_num;
      TextView txtZapNum = ViewBindings.findChildViewById(rootView, id);
      if (txtZapNum == null) {
        break missingId;
      }

      id = R.id.zap_overlay;
      LinearLayout zapOverlay = ViewBindings.findChildViewById(rootView, id);
      if (zapOverlay == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; rootView must be a FrameLayout or this cast
      // throws ClassCastException.
      return new ActivityPlayerV2Binding((FrameLayout) rootView, btnBack, channelListOverlay,
          epgOverlay, epgProgress, overlayLayout, playerView, progressBar, recyclerChannelList,
          txtChannelName, txtChannelNum, txtEpgNext, txtEpgNow, txtError, txtZapChannel, txtZapNum,
          zapOverlay);
    }
    // Turns the numeric id into its package:type/entry resource name, such as
    // com.belletia.app:id/channel_list_overlay, so the message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    // The label block assigns id before any break, so the message always names an id that was
    // actually looked up.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
