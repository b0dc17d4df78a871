/*
 * Binds a fixed list of VodStream items into cards showing a poster, a name and a rating, and
 * reports a tapped item through onClick. The list is held as given, and the item count follows its
 * size. Each inflated card gets a ViewHolder that looks up its three views once, so
 * onBindViewHolder only sets values and the listener.
 */
package com.belletia.app.ui.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.belletia.app.R
import com.belletia.app.models.VodStream

class VodAdapter(
    private val items:   List<VodStream>,
    private val onClick: (VodStream) -> Unit
) : RecyclerView.Adapter<VodAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing the parent with attachToRoot false applies the XML layout params while leaving
        // the RecyclerView to add the view itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vod, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val vod = items[position]
        holder.txtName.text   = vod.name
        holder.txtRating.text = if (vod.rating.isNotEmpty()) vod.rating else ""
        // Only a non-empty icon URL is loaded; the placeholder shows while loading, when the load
        // fails and when there is no URL.
        if (vod.streamIcon.isNotEmpty()) {
            Glide.with(holder.itemView.context)
                .load(vod.streamIcon)
                .placeholder(R.drawable.ic_movie_placeholder)
                .error(R.drawable.ic_movie_placeholder)
                .into(holder.imgPoster)
        } else {
            // A recycled card drops the earlier movie's poster and any load still pending for it.
            Glide.with(holder.itemView.context).clear(holder.imgPoster)
            holder.imgPoster.setImageResource(R.drawable.ic_movie_placeholder)
        }
        // The listener is replaced on every bind, so a recycled card reports its current item and
        // not the one it showed before.
        holder.itemView.setOnClickListener { onClick(vod) }
        // The card takes focus from keys as well as touch, so it can be selected without tapping.
        holder.itemView.isFocusable        = true
        holder.itemView.isFocusableInTouchMode = true
    }

    override fun getItemCount() = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * These ids must exist in item_vod, otherwise findViewById returns null and the non-null
         * property fails when the holder is built.
         */
        val imgPoster: ImageView = view.findViewById(R.id.img_poster)
        val txtName:   TextView  = view.findViewById(R.id.txt_vod_name)
        val txtRating: TextView  = view.findViewById(R.id.txt_rating)
    }
}
