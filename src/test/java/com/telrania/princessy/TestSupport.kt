/*
 * Shared setup and helpers for the Robolectric tests. startProviders prepares Picasso and Retrofit
 * before any screen is built. Every screen built through buildScreen is recorded in openScreens
 * until closeScreens, called from @After, destroys it and empties the list. waitFor is how tests
 * move background work forward, by running the main looper between checks of a condition. The rest
 * searches view trees for text, cuts the network, checks the exit dialog and reads an ImageView's
 * bitmap.
 */
package com.telrania.princessy

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.squareup.picasso.PicassoProvider
import com.telrania.princessy.utils.MyApplication
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Starts what the app's manifest declares but Robolectric does not create, as the system would,
 * and lets Retrofit see the device it runs on (it answers on the main thread only on "Dalvik").
 */
fun startProviders() {
    // The authority is the app's package followed by com.squareup.picasso. Creating
    // PicassoProvider gives Picasso the context it needs for Picasso.get().
    Robolectric.setupContentProvider(PicassoProvider::class.java, "com.telrania.princessy.com.squareup.picasso")
    val vm = System.getProperty("java.vm.name")
    // finally restores the real VM name even if building Retrofit throws, so only this read sees
    // Dalvik.
    System.setProperty("java.vm.name", "Dalvik")
    try {
        MyApplication.retrofitInstance
    } finally {
        System.setProperty("java.vm.name", vm)
    }
}

/**
 * This list lives at top level, so it is shared by every test in the JVM. It holds each controller
 * from buildScreen until closeScreens runs.
 */
private val openScreens = mutableListOf<ActivityController<out Activity>>()

/** Builds a screen that [closeScreens] ends after the test. */
fun <T : Activity> buildScreen(type: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(type, intent).also { openScreens += it }

/**
 * Destroys the screens a test left open, as the system does when their task ends: their requests are
 * cancelled and their windows removed, so that a late backend reply lays out no old window while the
 * next test sets up (Robolectric runs the main looper there before the new application exists).
 */
fun closeScreens() {
    // Screens a test already destroyed are skipped, so destroy is never called twice on one
    // controller.
    openScreens.filterNot { it.get().isDestroyed }.forEach { it.destroy() }
    openScreens.clear()
}

/** Runs the main looper until [done] holds, letting background work (network, tasks) finish. */
fun waitFor(seconds: Long = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        // done is checked before the deadline, so a condition that is already true returns at
        // once, even with seconds = 0. Once the deadline passes, check throws
        // IllegalStateException with the message "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each round runs up to 100 ms of main-looper work, then sleeps 50 ms of real time so
        // background threads can post their results.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(50)
    }
}

/** Whether a view in the activity's window shows [text] (snackbars included). */
fun View.shows(text: String): Boolean = (this is TextView && this.text.toString() == text) ||
    (this is ViewGroup && (0 until childCount).any { getChildAt(it).shows(text) })

/**
 * Only exact, whole text matches: a TextView whose text merely contains the string does not count.
 */
fun Activity.shows(text: String) = window.decorView.shows(text)

/**
 * window!! throws for a dialog that has no window.
 */
fun Dialog.shows(text: String) = window!!.decorView.shows(text)

/** The device has no network (for *OfflineTest classes, whose JVM cannot resolve the backend's host). */
fun goOffline() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    // A null active network is what ConnectivityManager reports when nothing is connected.
    Shadows.shadowOf(cm).setActiveNetworkInfo(null)
}

/** Presses back and returns the exit dialog it must show. */
@Suppress("DEPRECATION")
fun Activity.backShowsExitDialog(): Dialog {
    onBackPressed()
    return ShadowDialog.getLatestDialog().also {
        // The latest dialog must be showing and carry the exit question, or the assert fails.
        assertTrue(it.isShowing)
        assertTrue(it.shows("Are you sure want to exit?"))
    }
}

/**
 * Returns null when there is no drawable or when it is not a BitmapDrawable, such as a vector or
 * colour drawable.
 */
fun ImageView.bitmap(): Bitmap? = (drawable as? BitmapDrawable)?.bitmap
