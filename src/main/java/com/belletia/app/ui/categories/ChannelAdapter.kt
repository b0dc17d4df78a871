/*
 * Lists live streams with an icon, a name and a row number, sends taps to the caller's callback,
 * and toggles the stream's favorite state in the local database on long press. Glide loads each
 * icon with the same placeholder while loading and on error. A favorite is found and removed by
 * streamId, and a Toast reports each toggle. Like the category cards, rows take focus and scale up
 * slightly while focused.
 */
package com.belletia.app.ui.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.belletia.app.R
import com.belletia.app.db.AppDatabase
import com.belletia.app.db.FavoriteEntity
import com.belletia.app.models.LiveStream

class ChannelAdapter(
    private val streams: List<LiveStream>,
    private val onClick: (LiveStream) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgIcon: ImageView  = view.findViewById(R.id.img_channel_icon)
        val txtName: TextView   = view.findViewById(R.id.txt_channel_name)
        val txtNum:  TextView   = view.findViewById(R.id.txt_channel_num)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val stream = streams[position]
        holder.txtName.text = stream.name
        // The number shown is the row's place in the list, counted from 1, so the first row shows
        // "1" whatever the stream's id is.
        holder.txtNum.text  = (position + 1).toString()

        // A stream with an empty icon string skips Glide and shows the placeholder instead.
        if (stream.streamIcon.isNotEmpty()) {
            Glide.with(holder.itemView.context)
                .load(stream.streamIcon)
                .placeholder(R.drawable.ic_channel_placeholder)
                .error(R.drawable.ic_channel_placeholder)
                .into(holder.imgIcon)
        } else {
            // Set explicitly so a recycled row does not keep the previous channel's icon, and its
            // pending load is dropped so it cannot land later.
            Glide.with(holder.itemView.context).clear(holder.imgIcon)
            holder.imgIcon.setImageResource(R.drawable.ic_channel_placeholder)
        }

        holder.itemView.setOnClickListener { onClick(stream) }

        // Long press to toggle favorite
        holder.itemView.setOnLongClickListener {
            val ctx = holder.itemView.context
            val dao = AppDatabase.get(ctx).iptvDao()
            // The current state picks the direction: a stored favorite is removed, and otherwise
            // one is added, so repeated long presses switch it back and forth.
            if (dao.isFavorite(stream.streamId)) {
                dao.removeFavoriteById(stream.streamId)
                Toast.makeText(ctx, "Removed from favorites", Toast.LENGTH_SHORT).show()
            } else {
                // The stored entry keeps what the row shows, plus directSource as the URL and the
                // category, with the type fixed to "live".
                dao.addFavorite(FavoriteEntity(
                    streamId   = stream.streamId,
                    name       = stream.name,
                    streamUrl  = stream.directSource,
                    streamIcon = stream.streamIcon,
                    type       = "live",
                    categoryId = stream.categoryId
                ))
                Toast.makeText(ctx, "Added to favorites ★", Toast.LENGTH_SHORT).show()
            }
            // Returning true consumes the long press, so the click handler does not also run and
            // open the stream.
            true
        }

        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = true
        // Focus scales the row to 102% over 100 ms, a smaller and quicker change than on the
        // category cards.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            val scale = if (hasFocus) 1.02f else 1.0f
            v.animate().scaleX(scale).scaleY(scale).setDuration(100).start()
        }
    }

    override fun getItemCount(): Int = streams.size
}
