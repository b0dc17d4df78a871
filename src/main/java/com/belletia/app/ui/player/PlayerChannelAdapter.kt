/*
 * Shows a numbered list of channel names in a RecyclerView, highlights one selected row and
 * reports taps by row position. The selected index is the adapter's only mutable state.
 * onBindViewHolder picks each row's colors by comparing its position with that index, and
 * updateSelection changes the index and rebinds only the rows affected.
 */
package com.belletia.app.ui.player

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belletia.app.R

class PlayerChannelAdapter(
    private val names: List<String>,
    private var selectedIndex: Int,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<PlayerChannelAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_player_channel, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Numbers are one-based, so position 0 shows "1".
        holder.txtNum.text = (position + 1).toString()
        // A position with no matching name shows "Channel" instead of throwing.
        holder.txtName.text = names.getOrElse(position) { "Channel" }
        if (position == selectedIndex) {
            holder.row.setBackgroundColor(Color.parseColor("#444A90D9"))
            holder.txtName.setTextColor(Color.parseColor("#4A90D9"))
            holder.txtNum.setTextColor(Color.parseColor("#4A90D9"))
        } else {
            holder.row.setBackgroundColor(Color.TRANSPARENT)
            holder.txtName.setTextColor(Color.parseColor("#E0E0E0"))
            holder.txtNum.setTextColor(Color.parseColor("#888888"))
        }
        // The listener captures the position at bind time, and each rebind replaces it.
        holder.row.setOnClickListener { onClick(position) }
        // Making the row focusable lets key navigation land on it as well as touch.
        holder.row.isFocusable = true
        holder.row.isFocusableInTouchMode = true
    }

    override fun getItemCount() = names.size

    fun updateSelection(index: Int) {
        val old = selectedIndex
        selectedIndex = index
        // Rebinding the old row and the new row clears the old highlight and draws the new one
        // without refreshing the whole list.
        notifyItemChanged(old)
        notifyItemChanged(index)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtNum: TextView = view.findViewById(R.id.txt_pl_num)
        val txtName: TextView = view.findViewById(R.id.txt_pl_name)
        val row: View = view
    }
}
