/*
 * A RecyclerView that builds its own rows in code, each a fixed-width channel name beside a single
 * line of that channel's listings. setData replaces both the channel list and the listings map and
 * redraws every row. The row adapter reads those fields at bind time, so calling setData again is
 * the only way to change what is shown. The click listener is looked up when a row is tapped, so
 * it can be set before or after setData.
 */
package com.belletia.app.ui.epg

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belletia.app.engine.UnifiedChannel
import com.belletia.app.models.EpgListing

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The guide: one row per channel, its name beside its listings ("HH:mm Title", in order); a row
 * click reports that row's channel.
 */
class EpgGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    private var channels = emptyList<UnifiedChannel>()
    private var listings = emptyMap<String, List<EpgListing>>()
    private var onChannelClick: ((UnifiedChannel) -> Unit)? = null
    /**
     * Start times print as 24-hour HH:mm in the device's default time zone.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = RowAdapter()
    }

    /** listings is keyed by each channel's normalizedName; a channel without one shows none. */
    fun setData(channels: List<UnifiedChannel>, listings: Map<String, List<EpgListing>>) {
        this.channels = channels
        this.listings = listings
        // A full refresh, because both the channels and the listings may change wholesale; every
        // visible row is bound again.
        adapter?.notifyDataSetChanged()
    }

    fun setOnChannelClick(listener: (UnifiedChannel) -> Unit) {
        onChannelClick = listener
    }

    /**
     * Seconds are multiplied by 1000 into the milliseconds Date expects, so a start of 3600
     * becomes Date(3600000); entries are separated by four spaces, and a missing key or an empty
     * list both give the placeholder text.
     */
    private fun programmes(channel: UnifiedChannel): String =
        listings[channel.normalizedName].orEmpty().joinToString("    ") {
            "${timeFormat.format(Date(it.startTimestamp * 1000))} ${it.title}"
        }.ifEmpty { "No programme information" }

    /**
     * Keeps the row and its two text views so binding needs no view lookups.
     */
    private inner class RowHolder(val row: LinearLayout, val name: TextView, val shows: TextView) :
        ViewHolder(row)

    private inner class RowAdapter : Adapter<RowHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
            val row = LinearLayout(parent.context).apply {
                // LayoutParams here resolves to RecyclerView.LayoutParams, the type RecyclerView
                // expects on its children.
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                // The padding and the 320 width below are raw pixels, not dp.
                setPadding(16, 12, 16, 12)
                // Focusable so a D-pad can move between channels and click them.
                isFocusable = true
            }
            val name = TextView(parent.context).apply { setTextColor(Color.WHITE); width = 320 }
            // Limited to one line, so a long schedule is cut at the row's edge.
            val shows = TextView(parent.context).apply { setTextColor(Color.LTGRAY); maxLines = 1 }
            row.addView(name)
            row.addView(shows)
            return RowHolder(row, name, shows)
        }

        override fun onBindViewHolder(holder: RowHolder, position: Int) {
            val channel = channels[position]
            holder.name.text = channel.name
            holder.shows.text = programmes(channel)
            // The listener is read at tap time; while none is set, a click does nothing.
            holder.row.setOnClickListener { onChannelClick?.invoke(channel) }
        }

        override fun getItemCount() = channels.size
    }
}
