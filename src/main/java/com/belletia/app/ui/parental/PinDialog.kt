/*
 * Shows a modal four-digit PIN keypad and hands the finished entry to a check supplied by the
 * caller. Each digit button appends its label to currentPin and redraws the four dots. On the
 * fourth digit onPinEntered decides the outcome: true dismisses the dialog, while false shows an
 * error, shakes the dot row and clears the entry. Back presses and outside touches cannot close
 * it, so the cancel button, which runs onCancel before dismissing, is the only other way out.
 */
package com.belletia.app.ui.parental

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.belletia.app.R

class PinDialog(
    context: Context,
    private val title: String = "Enter PIN",
    private val subtitle: String = "",
    private val onPinEntered: (String) -> Boolean,
    private val onCancel: (() -> Unit)? = null
) : Dialog(context) {

    private var currentPin = ""
    private lateinit var txtTitle: TextView
    private lateinit var txtSubtitle: TextView
    private lateinit var txtError: TextView
    private lateinit var dots: Array<View>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, since window features cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_pin)

        // A transparent window background lets only the layout's own drawing show around the
        // keypad.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        window?.setGravity(Gravity.CENTER)

        txtTitle = findViewById(R.id.txt_pin_title)
        txtSubtitle = findViewById(R.id.txt_pin_subtitle)
        txtError = findViewById(R.id.txt_pin_error)

        txtTitle.text = title
        if (subtitle.isNotEmpty()) {
            txtSubtitle.text = subtitle
            txtSubtitle.visibility = View.VISIBLE
        } else {
            txtSubtitle.visibility = View.GONE
        }

        // Four dots match the four-digit limit in addDigit; changing the PIN length means changing
        // both.
        dots = arrayOf(
            findViewById(R.id.dot1),
            findViewById(R.id.dot2),
            findViewById(R.id.dot3),
            findViewById(R.id.dot4)
        )

        // Number buttons
        val numberIds = intArrayOf(
            R.id.btn_1, R.id.btn_2, R.id.btn_3,
            R.id.btn_4, R.id.btn_5, R.id.btn_6,
            R.id.btn_7, R.id.btn_8, R.id.btn_9,
            R.id.btn_0
        )
        for (id in numberIds) {
            val btn = findViewById<Button>(id)
            // The digit comes from the button's label, so the layout text is what gets appended.
            btn.setOnClickListener { addDigit(btn.text.toString()) }
        }

        findViewById<Button>(R.id.btn_delete).setOnClickListener { deleteDigit() }
        findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            onCancel?.invoke()
            dismiss()
        }

        setCancelable(false)
        updateDots()
    }

    private fun addDigit(digit: String) {
        // Further taps are ignored once four digits are held.
        if (currentPin.length >= 4) return
        currentPin += digit
        updateDots()
        // Any new digit clears a previous error message.
        txtError.visibility = View.GONE

        // Example: after "1", "2" and "3", a tap on "7" makes "1237" and triggers the check; a
        // false result leaves the error visible and an empty entry ready for a retry.
        if (currentPin.length == 4) {
            if (onPinEntered(currentPin)) {
                dismiss()
            } else {
                txtError.text = "Incorrect PIN"
                txtError.visibility = View.VISIBLE
                shakeAnimation()
                currentPin = ""
                updateDots()
            }
        }
    }

    private fun deleteDigit() {
        // Deleting on an empty entry does nothing, and unlike adding it leaves any error message
        // shown.
        if (currentPin.isNotEmpty()) {
            currentPin = currentPin.dropLast(1)
            updateDots()
        }
    }

    private fun updateDots() {
        for (i in dots.indices) {
            // Fills the first currentPin.length dots, so two digits give two filled dots and two
            // empty ones.
            if (i < currentPin.length) {
                dots[i].setBackgroundResource(R.drawable.pin_dot_filled)
            } else {
                dots[i].setBackgroundResource(R.drawable.pin_dot_empty)
            }
        }
    }

    private fun shakeAnimation() {
        // Shakes the view that contains the dots rather than each dot on its own.
        val parent = dots[0].parent as View
        // Resetting first makes a repeated shake start from the centre. The chain steps to 10,
        // -10, 5 and back to 0 pixels at 50 ms each, 200 ms in all, and each step starts from the
        // previous step's end action.
        parent.translationX = 0f
        parent.animate()
            .translationX(10f).setDuration(50)
            .withEndAction {
                parent.animate().translationX(-10f).setDuration(50)
                    .withEndAction {
                        parent.animate().translationX(5f).setDuration(50)
                            .withEndAction {
                                parent.animate().translationX(0f).setDuration(50).start()
                            }.start()
                    }.start()
            }.start()
    }
}
