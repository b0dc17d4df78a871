/*
 * Gives typed access to the poster image, rating text and name text of the item_vod layout, whose
 * root is a CardView. Both inflate overloads build the layout and pass the root to bind. Bind
 * checks the three children in order and throws on the first missing one, so every child field is
 * non-null on a returned instance.
 */
package com.belletia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belletia.app.R;

public final class ItemVodBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView imgPoster;

  @NonNull
  public final TextView txtRating;

  @NonNull
  public final TextView txtVodName;

  private ItemVodBinding(@NonNull CardView rootView, @NonNull ImageView imgPoster,
      @NonNull TextView txtRating, @NonNull TextView txtVodName) {
    this.rootView = rootView;
    this.imgPoster = imgPoster;
    this.txtRating = txtRating;
    this.txtVodName = txtVodName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVodBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVodBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout parameters here; attaching is done by addView below so that
    // the value handed to bind is the card, not the parent.
    View root = inflater.inflate(R.layout.item_vod, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVodBinding bind(@NonNull View rootView) {
    // Look up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.img_poster;
      ImageView imgPoster = ViewBindings.findChildViewById(rootView, id);
      if (imgPoster == null) {
        break missingId;
      }

      id = R.id.txt_rating;
      TextView txtRating = ViewBindings.findChildViewById(rootView, id);
      if (txtRating == null) {
        break missingId;
      }

      id = R.id.txt_vod_name;
      TextView txtVodName = ViewBindings.findChildViewById(rootView, id);
      if (txtVodName == null) {
        break missingId;
      }

      // Binding a root that is not a CardView throws ClassCastException here even after all three
      // children were found.
      return new ItemVodBinding((CardView) rootView, imgPoster, txtRating, txtVodName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message ends with the resource name of the missing view, for example id/txt_rating when
    // only the rating text is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
