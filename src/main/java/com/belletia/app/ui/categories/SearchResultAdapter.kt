/*
 * Binds search results to item_search_result rows: the name, the type label and a Glide-loaded
 * icon, with a placeholder for an empty or failed icon. A row click passes the whole result to
 * onClick, including its data object, for the caller to act on by type.
 */
package com.belletia.app.ui.categories

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.belletia.app.R
import com.belletia.app.databinding.ItemSearchResultBinding

class SearchResultAdapter(
    private val results: List<SearchResult>,
    private val onClick: (SearchResult) -> Unit
) : RecyclerView.Adapter<SearchResultAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemSearchResultBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemSearchResultBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val result = results[position]
        holder.binding.txtSearchName.text = result.name
        /**
         * The type is shown as stored, unlike FavHistAdapter, which upper-cases it.
         */
        holder.binding.txtSearchType.text = result.type
        /**
         * An empty icon skips Glide and sets the placeholder directly, which also resets a
         * recycled row's image.
         */
        if (result.icon.isNotEmpty()) {
            Glide.with(holder.itemView.context)
                .load(result.icon)
                .placeholder(R.drawable.ic_channel_placeholder)
                .error(R.drawable.ic_channel_placeholder)
                .into(holder.binding.imgSearchIcon)
        } else {
            holder.binding.imgSearchIcon.setImageResource(R.drawable.ic_channel_placeholder)
        }
        holder.itemView.setOnClickListener { onClick(result) }
        /**
         * Rows take focus so a D-pad can move through the results and click them.
         */
        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = true
    }

    override fun getItemCount(): Int = results.size
}
