/*
 * Runs the app once under Robolectric with native graphics and reports what its first screen
 * shows. start sets up providers and Retrofit first, then builds MainActivity through setup
 * (create, start, resume) and runs the main looper until the apps grid has items. It then gives
 * the window three more seconds, draws the decor view into an ARGB bitmap and prints the tree.
 * describe walks that tree depth first.
 */
package com.telrania.princessy

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telrania.princessy.view.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start command (see README): launches MyApplication and MainActivity as the launcher
 * would, lets the backend lists load, saves the window to window.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        startProviders()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.rv_moreapps_main)
        // runCatching swallows the timeout, so a grid that is still empty after 15 seconds (for
        // example with no network) still gets a picture and a printout instead of a failure.
        runCatching { waitFor(15) { (grid.adapter?.itemCount ?: 0) > 0 } }
        val settle = System.currentTimeMillis() + 3000
        // waitFor keeps running the main looper while it waits, so these three seconds let late
        // images and layout passes finish. The 5-second limit is above the 3 seconds, so the wait
        // ends by its condition.
        runCatching { waitFor(5) { System.currentTimeMillis() > settle } }
        val root = activity.window.decorView
        // The window is measured again at its current size so that views whose content arrived
        // late have their final bounds before they are drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("user.dir"), "window.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${activity.javaClass.simpleName} (${root.width}x${root.height}), picture saved to $file")
        describe(root, "")
    }

    private fun describe(view: View, indent: String) {
        // Hidden and gone views are skipped together with all their children, so the printout
        // lists only what is on screen.
        if (view.visibility != View.VISIBLE) return
        // Views without an id get an empty name, because getResourceEntryName throws
        // NotFoundException for NO_ID.
        val name = if (view.id != View.NO_ID) view.resources.getResourceEntryName(view.id) else ""
        // TextView is matched first, so a Button or EditText prints its text. Other containers
        // print only when they have an id.
        when (view) {
            is TextView -> println("$indent${view.javaClass.simpleName} $name: \"${view.text}\"")
            is ImageView -> println("$indent${view.javaClass.simpleName} $name: ${if (view.drawable != null) "picture ${view.drawable.intrinsicWidth}x${view.drawable.intrinsicHeight}" else "empty"}")
            is RecyclerView -> println("$indent RecyclerView $name: ${view.adapter?.itemCount ?: 0} items")
            else -> if (name.isNotEmpty()) println("$indent${view.javaClass.simpleName} $name")
        }
        // Each level of depth adds two spaces of indent.
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), "$indent  ")
    }
}
