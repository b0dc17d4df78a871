/*
 * Binds series to item_vod cards: the name, a blank rating line and a Glide-loaded cover. The
 * movie placeholder stands in while the cover loads, when it fails, and when the cover is empty. A
 * click passes the series to onClick.
 */
package com.belletia.app.ui.categories

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.belletia.app.R
import com.belletia.app.databinding.ItemVodBinding
import com.belletia.app.models.Series

/**
 * Series posters in the item_vod card; series carry no rating, so that line stays empty.
 */
class SeriesAdapter(
    private val items:   List<Series>,
    private val onClick: (Series) -> Unit
) : RecyclerView.Adapter<SeriesAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemVodBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemVodBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val series = items[position]
        holder.binding.txtVodName.text = series.name
        /**
         * Cleared on every bind so a recycled card never keeps an old rating text.
         */
        holder.binding.txtRating.text = ""
        /**
         * An empty cover skips Glide and sets the placeholder directly, which also resets a
         * recycled card's image.
         */
        if (series.cover.isNotEmpty()) {
            Glide.with(holder.itemView.context)
                .load(series.cover)
                .placeholder(R.drawable.ic_movie_placeholder)
                .error(R.drawable.ic_movie_placeholder)
                .into(holder.binding.imgPoster)
        } else {
            holder.binding.imgPoster.setImageResource(R.drawable.ic_movie_placeholder)
        }
        holder.itemView.setOnClickListener { onClick(series) }
        /**
         * Cards take focus so a D-pad can select them.
         */
        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = true
    }

    override fun getItemCount() = items.size
}
