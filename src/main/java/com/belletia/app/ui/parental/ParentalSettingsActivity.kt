/*
 * Shows and edits the parental-control settings kept by ParentalManager: an on/off switch, PIN
 * management, two lock switches, an auto-lock delay and a list of blocked live categories.
 * onCreate binds the views, then wires the spinner and listeners, then copies the stored state
 * into the widgets with updateUI, then fills the category list in a coroutine. PIN set, change and
 * remove run as chained PinDialogs whose onPinEntered callbacks return a Boolean to PinDialog and
 * write to ParentalManager only after the entered PINs check out. Most writes go straight to
 * ParentalManager as each widget changes, so the screen has no separate save step.
 */
package com.belletia.app.ui.parental

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.belletia.app.R
import com.belletia.app.engine.SmartEngine

import kotlinx.coroutines.launch

class ParentalSettingsActivity : AppCompatActivity() {

    private lateinit var parental: ParentalManager
    private lateinit var btnBack: ImageButton
    private lateinit var switchEnabled: Switch
    private lateinit var btnSetPin: Button
    private lateinit var btnChangePin: Button
    private lateinit var btnRemovePin: Button
    private lateinit var switchLockOnStart: Switch
    private lateinit var switchLockSettings: Switch
    private lateinit var spinnerAutoLock: Spinner
    private lateinit var layoutOptions: LinearLayout
    private lateinit var layoutBlockedCategories: LinearLayout
    private lateinit var txtStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_parental_settings)

        parental = ParentalManager.get(this)

        btnBack = findViewById(R.id.btn_back)
        switchEnabled = findViewById(R.id.switch_enabled)
        btnSetPin = findViewById(R.id.btn_set_pin)
        btnChangePin = findViewById(R.id.btn_change_pin)
        btnRemovePin = findViewById(R.id.btn_remove_pin)
        switchLockOnStart = findViewById(R.id.switch_lock_start)
        switchLockSettings = findViewById(R.id.switch_lock_settings)
        spinnerAutoLock = findViewById(R.id.spinner_auto_lock)
        layoutOptions = findViewById(R.id.layout_options)
        layoutBlockedCategories = findViewById(R.id.layout_blocked_categories)
        txtStatus = findViewById(R.id.txt_status)

        btnBack.setOnClickListener { finish() }

        // updateUI runs after setupListeners, so when it sets a switch to a value different from
        // its current one, that switch's listener fires and writes the same value back to
        // ParentalManager.
        setupAutoLockSpinner()
        setupListeners()
        updateUI()
        loadCategories()
    }

    private fun setupAutoLockSpinner() {
        val options = arrayOf("Never", "15 minutes", "30 minutes", "1 hour", "2 hours")
        // values is matched to options by index, so both arrays must keep the same length and
        // order. For example, a stored 30 gives index 2 and selects "30 minutes". A stored value
        // not in the list gives -1, and the spinner keeps its default position.
        val values = intArrayOf(0, 15, 30, 60, 120)

        spinnerAutoLock.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, options)

        val currentMinutes = parental.getAutoLockMinutes()
        val index = values.indexOfFirst { it == currentMinutes }
        if (index >= 0) spinnerAutoLock.setSelection(index)

        spinnerAutoLock.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // pos is used directly as an index into values, which is valid only while the
                // adapter is built from options.
                parental.setAutoLockMinutes(values[pos])
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupListeners() {
        switchEnabled.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && !parental.isPinSet) {
                // Force PIN setup before enabling
                switchEnabled.isChecked = false
                showSetPinDialog()
                return@setOnCheckedChangeListener
            }
            parental.setEnabled(isChecked)
            updateUI()
        }

        btnSetPin.setOnClickListener { showSetPinDialog() }
        btnChangePin.setOnClickListener { showChangePinDialog() }
        btnRemovePin.setOnClickListener { showRemovePinDialog() }

        switchLockOnStart.setOnCheckedChangeListener { _, isChecked ->
            parental.setLockOnStart(isChecked)
        }

        switchLockSettings.setOnCheckedChangeListener { _, isChecked ->
            parental.setLockSettings(isChecked)
        }
    }

    /**
     * Recomputes every widget from ParentalManager and keeps none of its own state. With a PIN set
     * but controls disabled, Set PIN is hidden, Change and Remove are shown, and the options
     * layout is hidden.
     */
    private fun updateUI() {
        val hasPIN = parental.isPinSet
        val enabled = parental.isEnabled()

        switchEnabled.isChecked = enabled
        btnSetPin.visibility = if (hasPIN) View.GONE else View.VISIBLE
        btnChangePin.visibility = if (hasPIN) View.VISIBLE else View.GONE
        btnRemovePin.visibility = if (hasPIN) View.VISIBLE else View.GONE
        layoutOptions.visibility = if (enabled) View.VISIBLE else View.GONE
        switchLockOnStart.isChecked = parental.shouldLockOnStart()
        switchLockSettings.isChecked = parental.shouldLockSettings()

        txtStatus.text = if (enabled) "Parental controls are ON" else "Parental controls are OFF"
        // The ARGB colours are written as Long hex literals because values above 0x7FFFFFFF do not
        // fit an Int literal. toInt() keeps the same 32 bits as a colour int.
        txtStatus.setTextColor(if (enabled) 0xFF4CAF50.toInt() else 0xFF888888.toInt())
    }

    private fun showSetPinDialog() {
        // firstPin is captured by the callback and shared across its calls. The first entry stores
        // the PIN and opens the confirmation dialog. Any later entry to this outer dialog, once
        // firstPin is filled, opens nothing and only returns true.
        var firstPin = ""
        PinDialog(
            context = this,
            title = "Set New PIN",
            subtitle = "Enter a 4-digit PIN",
            onPinEntered = { pin ->
                if (firstPin.isEmpty()) {
                    firstPin = pin
                    PinDialog(this, "Confirm PIN", "Enter the same PIN again",
                        onPinEntered = { confirmPin ->
                            if (confirmPin == firstPin) {
                                parental.setPin(confirmPin)
                                updateUI()
                                Toast.makeText(this, "PIN set successfully", Toast.LENGTH_SHORT).show()
                                true
                            } else {
                                Toast.makeText(this, "PINs don't match. Try again.", Toast.LENGTH_SHORT).show()
                                false
                            }
                        }
                    ).show()
                }
                true
            }
        ).show()
    }

    private fun showChangePinDialog() {
        PinDialog(this, "Current PIN", "Enter your current PIN",
            onPinEntered = { oldPin ->
                if (parental.verifyPin(oldPin)) {
                    var newPin = ""
                    PinDialog(this, "New PIN", "Enter a new 4-digit PIN",
                        onPinEntered = { pin ->
                            if (newPin.isEmpty()) {
                                newPin = pin
                                PinDialog(this, "Confirm New PIN", "Enter the new PIN again",
                                    onPinEntered = { confirmPin ->
                                        if (confirmPin == newPin) {
                                            // updateUI is not called here because changing the PIN
                                            // leaves isPinSet, and so the button visibility, the
                                            // same.
                                            parental.changePin(oldPin, confirmPin)
                                            Toast.makeText(this, "PIN changed successfully", Toast.LENGTH_SHORT).show()
                                            true
                                        } else {
                                            Toast.makeText(this, "PINs don't match", Toast.LENGTH_SHORT).show()
                                            false
                                        }
                                    }
                                ).show()
                            }
                            true
                        }
                    ).show()
                    true
                } else {
                    false
                }
            }
        ).show()
    }

    private fun showRemovePinDialog() {
        PinDialog(this, "Remove PIN", "Enter your current PIN to remove it",
            onPinEntered = { pin ->
                if (parental.removePin(pin)) {
                    updateUI()
                    Toast.makeText(this, "PIN removed", Toast.LENGTH_SHORT).show()
                    true
                } else {
                    false
                }
            }
        ).show()
    }

    private fun loadCategories() {
        // The container is cleared first so that calling this again rebuilds the list instead of
        // adding duplicates.
        layoutBlockedCategories.removeAllViews()
        val engine = SmartEngine.get(this)
        engine.loadServers()

        // lifecycleScope runs on the main dispatcher and is cancelled when the activity is
        // destroyed, so the views can be changed here directly.
        lifecycleScope.launch {
            try {
                val categories = engine.getAllLiveCategories()
                val blocked = parental.getBlockedCategories()

                categories.forEach { cat ->
                    val cb = CheckBox(this@ParentalSettingsActivity).apply {
                        text = cat.categoryName
                        setTextColor(0xFFE0E0E0.toInt())
                        buttonTintList = ColorStateList.valueOf(0xFF4A90D9.toInt())
                        // The stored set is checked against the lowercased name, so a category
                        // named "News" starts checked when the set holds "news". Add and remove
                        // are called with the name as written.
                        isChecked = blocked.contains(cat.categoryName.lowercase())
                        isFocusable = true
                        isFocusableInTouchMode = true
                        setPadding(12, 8, 12, 8)
                    }

                    // The listener is attached after isChecked is set, so building the box does
                    // not itself add or remove a blocked category.
                    cb.setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked) {
                            parental.addBlockedCategory(cat.categoryName)
                        } else {
                            parental.removeBlockedCategory(cat.categoryName)
                        }
                    }

                    layoutBlockedCategories.addView(cb)
                }

                // An empty category list gets a hint line instead of leaving the section blank.
                if (categories.isEmpty()) {
                    val txt = TextView(this@ParentalSettingsActivity).apply {
                        text = "Add IPTV servers first to see categories"
                        setTextColor(0xFF666666.toInt())
                        setPadding(12, 8, 12, 8)
                    }
                    layoutBlockedCategories.addView(txt)
                }

            } catch (e: Exception) {
                // Any exception shows this message. Checkboxes already added before the failure
                // stay in the container above it.
                val txt = TextView(this@ParentalSettingsActivity).apply {
                    text = "Could not load categories"
                    setTextColor(0xFF666666.toInt())
                    setPadding(12, 8, 12, 8)
                }
                layoutBlockedCategories.addView(txt)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // These flags are applied again each time the window gains focus, so the full-screen,
            // hidden-navigation layout is restored whenever focus returns to this window.
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            )
        }
    }
}
