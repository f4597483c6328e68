/*
 * Robolectric tests that open the edit screens while the backend cannot be reached, and check that
 * each screen reports the failure in a message and keeps running instead of finishing. Setup goes
 * offline before any screen is built, and every screen is closed after each test.
 */
package com.telrania.princessy

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.telrania.princessy.BackendListsTest.Companion.start
import com.telrania.princessy.view.Edit2Activity
import com.telrania.princessy.view.EditActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The backend is out of reach (its host does not resolve in this JVM, and the device has no network). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackendOfflineTest {

    @After
    fun tearDown() = closeScreens()

    @Before
    fun setUp() {
        startProviders()
        // This runs after the providers start and before any screen exists, so the very first
        // fetch a screen makes already meets the offline state.
        goOffline()
    }

    @Test
    fun editSaysBackgroundsFailedAndStaysUsable() {
        val activity = start(EditActivity::class.java)
        waitFor(60) { activity.shows("failed to retrieve backgrounds, Try again") }
        activity.findViewById<View>(R.id.ll_backgrounds).performClick()
        waitFor { activity.shows("Please Enable Internet") }
        // The failed fetch never fills the server-backed list: it stays hidden and gets no
        // adapter.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_server_background).visibility)
        assertEquals(null, activity.findViewById<RecyclerView>(R.id.rv_bg_categories).adapter)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun edit2StickerTabsSayEnableInternet() {
        val activity = start(Edit2Activity::class.java)
        // Both tabs depend on the backend, so each one is clicked in turn and must show the same
        // message.
        for (tab in listOf(R.id.ll_stickers, R.id.ll_overlays)) {
            activity.findViewById<View>(tab).performClick()
            waitFor { activity.shows("please enable internet") }
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_sticker).visibility)
        assertFalse(activity.isFinishing)
    }
}
