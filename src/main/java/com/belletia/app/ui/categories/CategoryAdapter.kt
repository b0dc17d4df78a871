/*
 * Shows a fixed list of categories as focusable cards in a RecyclerView and passes taps, and long
 * presses if a long-press callback is given, to the caller. The click, long-press and focus
 * handlers are set again on every bind, so a recycled card never keeps the previous category's
 * handlers.
 */
package com.belletia.app.ui.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belletia.app.R
import com.belletia.app.models.Category

class CategoryAdapter(
    private val categories: List<Category>,
    private val onClick: (Category) -> Unit,
    private val onLongClick: ((Category) -> Boolean)? = null
) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val card: FrameLayout = view.findViewById(R.id.card_category)
        val txtName: TextView = view.findViewById(R.id.txt_category_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = categories[position]
        holder.txtName.text = category.categoryName
        holder.card.setOnClickListener { onClick(category) }
        // Without a callback the long-press listener is removed, so a reused card cannot still
        // call a handler bound for another category.
        if (onLongClick != null) {
            // The callback's Boolean is returned as the listener's result: true marks the long
            // press as handled, false lets it go on as usual.
            holder.card.setOnLongClickListener { onLongClick.invoke(category) }
        } else {
            holder.card.setOnLongClickListener(null)
        }
        holder.card.isFocusable = true
        holder.card.isFocusableInTouchMode = true
        // A focused card grows to 105% over 150 ms, and losing focus animates it back to 100%.
        holder.card.setOnFocusChangeListener { v, hasFocus ->
            val scale = if (hasFocus) 1.05f else 1.0f
            v.animate().scaleX(scale).scaleY(scale).setDuration(150).start()
        }
    }

    override fun getItemCount(): Int = categories.size
}
