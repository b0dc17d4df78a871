/*
 * Binds favorite or history entries to item_fav_history rows: the name, the type in upper case,
 * and an icon loaded by Glide with a placeholder for an empty or failed icon. Both the row and its
 * remove button only report the item through the callbacks. The adapter's list is fixed, so after
 * a removal the caller has to supply a new adapter or list to show the change.
 */
package com.belletia.app.ui.categories

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.belletia.app.R
import com.belletia.app.databinding.ItemFavHistoryBinding

/**
 * Rows of the favorites tab (isFavorites) or the history tab; the row plays, its remove button
 * drops the entry.
 */
class FavHistAdapter(
    private val items: List<FavHistItem>,
    private val isFavorites: Boolean,
    private val onClick: (FavHistItem) -> Unit,
    private val onRemove: (FavHistItem) -> Unit
) : RecyclerView.Adapter<FavHistAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemFavHistoryBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemFavHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.binding.txtFhName.text = item.name
        /**
         * A type of "movie" is shown as MOVIE.
         */
        holder.binding.txtFhType.text = item.type.uppercase()
        /**
         * Empty icons skip Glide and set the placeholder directly, so a recycled row does not keep
         * the previous item's picture.
         */
        if (item.icon.isNotEmpty()) {
            Glide.with(holder.itemView.context)
                .load(item.icon)
                .placeholder(R.drawable.ic_channel_placeholder)
                .error(R.drawable.ic_channel_placeholder)
                .into(holder.binding.imgFhIcon)
        } else {
            holder.binding.imgFhIcon.setImageResource(R.drawable.ic_channel_placeholder)
        }
        /**
         * The remove button's spoken label depends on which tab the adapter serves.
         */
        holder.binding.btnFhRemove.contentDescription =
            if (isFavorites) "Remove from favorites" else "Remove from history"
        holder.binding.btnFhRemove.setOnClickListener { onRemove(item) }
        holder.itemView.setOnClickListener { onClick(item) }
        /**
         * Rows take focus so a D-pad can select them.
         */
        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = true
    }

    override fun getItemCount(): Int = items.size
}
