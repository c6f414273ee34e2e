/*
 * Polls every 200 ms: lines newly appended to the input file go through act on the top screen, and
 * the main looper is idled. A started settings screen is pushed onto screens, finished screens are
 * dropped, and toasts and changed screen texts are printed. The geocoder stub runs for the whole
 * session and is stopped when time runs out or no screen is left.
 */
package com.dravovel.smart.collar

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The app's start on this machine (not run by the test command): the real MainActivity under
// Robolectric, with the reverse-geocoder stand-in, for -Dseconds (default 600). It prints the
// screen's texts whenever they change, toasts and started intents, and takes one action a line
// appended to the file -Dinput (default target/launcher.in):
//   <viewId>         clicks that view         <viewId>=<text>  types into that field, or picks that spinner item
//   back | up        Back, the Up arrow       allow            grants the permission last asked for
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    /**
     * Open screens, newest last; input always goes to the last one, and an empty list ends the
     * run.
     */
    private val screens = ArrayList<Activity>()

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = geocoder.start(app.getString(R.string.geocoderUrl))
        // Emptied on start so lines from an earlier run are not replayed; read counts the lines
        // already acted on, so each appended line runs once.
        val input = File(System.getProperty("input", "target/launcher.in")).apply { writeText("") }
        var read = 0
        var shown = ""
        screens.add(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val end = System.currentTimeMillis() + System.getProperty("seconds", "600").toLong() * 1000
        while (System.currentTimeMillis() < end && screens.isNotEmpty()) {
            val lines = input.readLines()
            lines.drop(read).forEach { act(screens.last(), it.trim()) }
            read = lines.size
            idle()
            val screen = screens.last()
            // Only one started intent is handled per pass. The settings screen is built from that
            // intent so it gets its extras; anything else is only printed.
            shadowOf(screen).nextStartedActivity?.let {
                if (it.component?.className == ModifyThresholdActivity::class.java.name) {
                    screens.add(Robolectric.buildActivity(ModifyThresholdActivity::class.java, it).setup().get())
                } else println("started: ${it.action ?: ""} ${it.dataString ?: ""}")
            }
            // A screen that finished, for example after back, leaves the list, and the one below
            // it becomes the target.
            if (screen.isFinishing) screens.remove(screen)
            ShadowToast.getTextOfLatestToast()?.let { println("toast: $it"); ShadowToast.reset() }
            val texts = screens.lastOrNull()?.let { "== ${it.javaClass.simpleName}\n" + texts(it.window.decorView).joinToString("\n") } ?: ""
            if (texts != shown) println(texts)
            shown = texts
            Thread.sleep(200)
        }
        server.stop(0)
    }

    private fun act(screen: Activity, line: String) {
        println("> $line")
        // getIdentifier gives 0 for an unknown name. The keywords are matched before that check,
        // so back, up and allow need no view. Without = the whole line is the id.
        val id = screen.resources.getIdentifier(line.substringBefore("="), "id", screen.packageName)
        when {
            line == "back" -> screen.onBackPressed()
            line == "up" -> shadowOf(screen).clickMenuItem(android.R.id.home)
            line == "allow" -> shadowOf(screen).lastRequestedPermission?.let {
                shadowOf(screen.application).grantPermissions(*it.requestedPermissions)
                // An all-zero result array means PERMISSION_GRANTED for each asked permission,
                // after the shadow has granted them.
                screen.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size))
            }
            id == 0 -> println("no view $line")
            "=" !in line -> screen.findViewById<View>(id).performClick()
            else -> when (val view = screen.findViewById<View>(id)) {
                is Spinner -> view.setSelection(line.substringAfter("=").toInt())
                is EditText -> view.setText(line.substringAfter("="))
                else -> println("not a field: $line")
            }
        }
    }

    /**
     * Walks the tree depth-first, skipping hidden views together with their children. Spinner and
     * WebView are tested before ViewGroup because both are ViewGroups and only their summary line
     * is wanted. TextViews without an id are skipped; buttons and fields are TextViews, so their
     * text is shown.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is Spinner -> listOf("spinnerId: ${view.selectedItem}")
        view is WebView -> listOf("mapWebView: ${shadowOf(view).lastLoadedUrl ?: ""}")
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.id != View.NO_ID -> listOf("${view.resources.getResourceEntryName(view.id)}: ${view.text}")
        else -> emptyList()
    }
}
