package com.telrania.princessy

import android.app.Activity
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.telrania.princessy.BackendListsTest.Companion.start
import com.telrania.princessy.view.Edit2Activity
import com.telrania.princessy.view.EditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The backend is out of reach (its host does not resolve in this JVM, and the device has no network). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackendOfflineTest {

    @Before
    fun goOffline() {
        startProviders()
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(null)
    }

    @Test
    fun editSaysBackgroundsFailedAndStaysUsable() {
        val activity = start(EditActivity::class.java)
        waitFor(60) { "failed to retrieve backgrounds, Try again" in texts(activity) }
        activity.findViewById<View>(R.id.ll_backgrounds).performClick()
        waitFor { "Please Enable Internet" in texts(activity) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_server_background).visibility)
        assertEquals(null, activity.findViewById<RecyclerView>(R.id.rv_bg_categories).adapter)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun edit2StickerTabsSayEnableInternet() {
        val activity = start(Edit2Activity::class.java)
        for (tab in listOf(R.id.ll_stickers, R.id.ll_overlays)) {
            activity.findViewById<View>(tab).performClick()
            waitFor { "please enable internet" in texts(activity) }
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_sticker).visibility)
        assertFalse(activity.isFinishing)
    }

    private fun texts(activity: Activity): List<String> {
        fun walk(view: View): List<String> =
            (if (view is TextView && view.isShown) listOf(view.text.toString()) else emptyList()) +
                ((view as? ViewGroup)?.children?.flatMap { walk(it) }?.toList() ?: emptyList())
        return walk(activity.window.decorView)
    }
}
