// The README's start command: Robolectric stands in for an Android TV here. It starts the app the
// way Android does, from the manifest's MAIN/LAUNCHER activity with the Application created
// first, lets the splash delay pass and prints the screen that opened next with its visible texts.
// Run: mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package com.belletia.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = show(launch.component!!.className, launch)
        ShadowLooper.idleMainLooper(2_600, TimeUnit.MILLISECONDS)
        val next = shadowOf(splash).nextStartedActivity ?: return println("No screen opened after the splash")
        show(next.component!!.className, next)
    }

    private fun show(className: String, intent: android.content.Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        ShadowLooper.idleMainLooper(1_000, TimeUnit.MILLISECONDS)
        println("== ${cls.simpleName}")
        texts(activity.window.decorView).forEach { println("   $it") }
        return activity
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is EditText -> listOf("[${view.text.ifEmpty { view.hint ?: "" }}]")
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
