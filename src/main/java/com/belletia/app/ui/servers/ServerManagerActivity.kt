/*
 * Lists, adds, edits, removes and connection-tests saved IPTV server profiles, and moves on to the
 * categories screen once at least one server exists. The shared SmartEngine holds the profiles:
 * onCreate loads them, each dialog or row action changes them through the engine, and then
 * refreshList rereads the list and rebuilds the adapter. The add/edit dialog turns spinner
 * positions into ServerType values and checks the input before saving. Connection tests build an
 * IPTVClient from the profile and run its login off the main thread.
 */
package com.belletia.app.ui.servers

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belletia.app.R
import com.belletia.app.api.IPTVClient
import com.belletia.app.engine.ServerProfile
import com.belletia.app.engine.SmartEngine
import com.belletia.app.models.ServerType
import com.belletia.app.ui.categories.CategoriesActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ServerManagerActivity
 * ─────────────────────────────────────────────────────────────────────────────
 * Lets users:
 *   - Add and edit servers
 *   - Set type (Xtream, M3U, EZServer, OTR)
 *   - Test connection
 *   - Remove servers
 */
class ServerManagerActivity : AppCompatActivity() {

    /**
     * Every list read, add, update and remove goes through this one engine, and refreshList
     * rereads it after each change.
     */
    private lateinit var engine: SmartEngine
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnAdd: Button
    private lateinit var btnContinue: Button
    private lateinit var txtEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_manager)

        // The servers are loaded before refreshList, at the end of onCreate, reads them through
        // getServers.
        engine   = SmartEngine.get(this)
        engine.loadServers()

        recyclerView = findViewById(R.id.recycler_servers)
        btnAdd       = findViewById(R.id.btn_add_server)
        btnContinue  = findViewById(R.id.btn_continue)
        txtEmpty     = findViewById(R.id.txt_empty)

        recyclerView.layoutManager = LinearLayoutManager(this)

        btnAdd.setOnClickListener { showAddServerDialog(null) }
        btnContinue.setOnClickListener {
            // Continue is only dimmed, never disabled, when the list is empty, so this check is
            // what stops the user going on without a server.
            if (engine.hasServers()) {
                startActivity(Intent(this, CategoriesActivity::class.java))
                // finish closes this screen, so Back from the categories screen does not return
                // here.
                finish()
            } else {
                Toast.makeText(this, "Add at least one server first", Toast.LENGTH_SHORT).show()
            }
        }

        refreshList()
    }

    /**
     * Called after every add, edit or delete, so the empty-state text, list visibility and
     * Continue dimming always match the engine's current servers.
     */
    private fun refreshList() {
        val servers = engine.getServers()
        if (servers.isEmpty()) {
            txtEmpty.visibility   = View.VISIBLE
            recyclerView.visibility = View.GONE
            btnContinue.alpha     = 0.5f
        } else {
            txtEmpty.visibility   = View.GONE
            recyclerView.visibility = View.VISIBLE
            btnContinue.alpha     = 1f
        }

        // A new adapter is built on each refresh rather than updating the old one, and its row
        // callbacks send edit, delete and test actions back into this activity.
        recyclerView.adapter = ServerAdapter(
            servers    = servers,
            onEdit     = { server -> showAddServerDialog(server) },
            onDelete   = { server -> confirmDelete(server) },
            onTest     = { server -> testServer(server) }
        )
    }

    /**
     * A null existing means add mode; otherwise the fields are pre-filled and saving keeps that
     * profile's id and priority.
     */
    private fun showAddServerDialog(existing: ServerProfile?) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_add_server, null)

        val edtName = view.findViewById<EditText>(R.id.edt_server_name)
        val edtUrl  = view.findViewById<EditText>(R.id.edt_server_url)
        val edtUser = view.findViewById<EditText>(R.id.edt_server_user)
        val edtPass = view.findViewById<EditText>(R.id.edt_server_pass)
        val spinner = view.findViewById<Spinner>(R.id.spinner_type)
        val txtStatus = view.findViewById<TextView>(R.id.txt_dialog_status)

        // Spinner options
        val types = arrayOf("Xtream Codes", "M3U Playlist", "EZServer", "OTR / FastoCloud")
        // The order of these labels matters, because the save handler maps positions 0 to 3 to
        // ServerType values in this same order.
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, types)

        // Pre-fill if editing
        if (existing != null) {
            edtName.setText(existing.name)
            edtUrl.setText(existing.serverUrl)
            edtUser.setText(existing.username)
            edtPass.setText(existing.password)
            // The row is chosen by the enum's ordinal, which only lines up if ServerType's
            // declaration order matches the labels above.
            spinner.setSelection(existing.type.ordinal)
        }

        val dialog = AlertDialog.Builder(this, R.style.DialogTheme)
            .setTitle(if (existing != null) "Edit Server" else "Add Server")
            .setView(view)
            .setPositiveButton(if (existing != null) "Save" else "Add", null)
            .setNegativeButton("Cancel", null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = edtName.text.toString().trim()
                val url  = edtUrl.text.toString().trim()
                val user = edtUser.text.toString().trim()
                val pass = edtPass.text.toString().trim()
                // Any position outside 0 to 3, such as -1 when nothing is selected, falls back to
                // XTREAM_CODES.
                val type = when (spinner.selectedItemPosition) {
                    0 -> ServerType.XTREAM_CODES
                    1 -> ServerType.M3U
                    2 -> ServerType.EZSERVER
                    3 -> ServerType.OTR
                    else -> ServerType.XTREAM_CODES
                }

                // Validation
                if (name.isEmpty()) { edtName.error = "Name required"; return@setOnClickListener }
                if (url.isEmpty())  { edtUrl.error  = "URL required";  return@setOnClickListener }
                // M3U needs only a name and URL, while every other type also needs a username and
                // password; checks run in order, so only the first missing field is marked, and
                // the dialog stays open.
                if (type != ServerType.M3U && user.isEmpty()) { edtUser.error = "Username required"; return@setOnClickListener }
                if (type != ServerType.M3U && pass.isEmpty()) { edtPass.error = "Password required"; return@setOnClickListener }

                // New profiles get a millisecond timestamp as their id and a priority equal to the
                // current server count; with two servers saved, the new one gets priority 2.
                val profile = ServerProfile(
                    id        = existing?.id ?: System.currentTimeMillis().toString(),
                    name      = name,
                    serverUrl = url,
                    username  = user,
                    password  = pass,
                    type      = type,
                    priority  = existing?.priority ?: engine.getServers().size
                )

                if (existing != null) engine.updateServer(profile)
                else                  engine.addServer(profile)

                // The dialog is closed only after a save, so a failed check leaves the user's
                // input in place.
                dialog.dismiss()
                refreshList()
            }
        }

        dialog.show()
    }

    private fun confirmDelete(server: ServerProfile) {
        AlertDialog.Builder(this, R.style.DialogTheme)
            .setTitle("Remove Server")
            .setMessage("Remove \"${server.name}\"? This won't cancel your subscription.")
            .setPositiveButton("Remove") { _, _ ->
                engine.removeServer(server.id)
                // The list is refreshed after removal so the empty state shows if that was the
                // last server.
                refreshList()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun testServer(server: ServerProfile) {
        val client = IPTVClient(server.toServerConfig())
        Toast.makeText(this, "Testing ${server.name}...", Toast.LENGTH_SHORT).show()

        // lifecycleScope cancels this coroutine when the activity is destroyed, so no result toast
        // appears after the screen is gone.
        lifecycleScope.launch {
            val ok = try {
                // login runs on the IO dispatcher, and any exception it throws counts as a failed
                // connection.
                withContext(Dispatchers.IO) { client.login() }
            } catch (e: Exception) { false }

            // This runs back on the main thread after withContext returns, so showing the toast
            // here is allowed.
            Toast.makeText(
                this@ServerManagerActivity,
                if (ok) "${server.name} ✓ Connected!" else "${server.name} ✗ Connection failed",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
