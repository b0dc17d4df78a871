/*
 * Binds a list of server profiles to rows that show each profile's name, URL and type, and hands
 * edit, delete and test actions to callbacks from the caller. The adapter keeps no state beyond
 * the list and callbacks it is given. Each bind attaches new listeners that capture that row's
 * profile, so a recycled row always reports the profile it currently shows.
 */
package com.belletia.app.ui.servers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belletia.app.R
import com.belletia.app.engine.ServerProfile

class ServerAdapter(
    private val servers: List<ServerProfile>,
    private val onEdit: (ServerProfile) -> Unit,
    private val onDelete: (ServerProfile) -> Unit,
    private val onTest: (ServerProfile) -> Unit
) : RecyclerView.Adapter<ServerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val s = servers[position]
        holder.txtName.text = s.name
        holder.txtUrl.text = s.serverUrl
        // Underscores in the type constant's name become spaces, so a constant named A_B is shown
        // as "A B".
        holder.txtType.text = s.type.name.replace("_", " ")
        holder.btnEdit.setOnClickListener { onEdit(s) }
        holder.btnDelete.setOnClickListener { onDelete(s) }
        holder.btnTest.setOnClickListener { onTest(s) }
        // Tapping anywhere on the row does the same as the edit button.
        holder.itemView.setOnClickListener { onEdit(s) }

        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = true
        // A focused row grows to 102% over 100 ms and returns to normal size when it loses focus,
        // which shows where focus is during key navigation.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.02f else 1f).scaleY(if (hasFocus) 1.02f else 1f).setDuration(100).start()
        }
    }

    override fun getItemCount() = servers.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtName: TextView = view.findViewById(R.id.txt_server_name)
        val txtUrl: TextView = view.findViewById(R.id.txt_server_url)
        val txtType: TextView = view.findViewById(R.id.txt_server_type)
        val btnEdit: ImageButton = view.findViewById(R.id.btn_edit)
        val btnDelete: ImageButton = view.findViewById(R.id.btn_delete)
        val btnTest: Button = view.findViewById(R.id.btn_test)
    }
}
