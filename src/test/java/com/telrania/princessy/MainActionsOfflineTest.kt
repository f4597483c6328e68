/*
 * Offline tests of the store and share actions on the main screen and the share screen. Without a
 * connection, each action that needs the internet shows a message and starts no activity. setUp
 * starts the providers, records MediaStore writes and installs the store activity before going
 * offline. As a result, every screen opens with no connection, and the store links fail even
 * though they could resolve.
 */
package com.telrania.princessy

import android.Manifest
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.telrania.princessy.view.MainActivity
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Main and Final store and share actions with no network (own JVM where the backend's host does not resolve). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActionsOfflineTest {

    @After
    fun tearDown() = closeScreens()

    @Before
    fun setUp() {
        startProviders()
        keepMediaStoreWrites()
        installPlayStore()
        goOffline()
    }

    @Test
    fun mainPromoShareAndBackOffline() {
        // READ_MEDIA_IMAGES is granted before the main screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val a = buildScreen(MainActivity::class.java).setup().get()
        idle()
        // Offline, promo and share show different messages: promo reports that there is no
        // connection, and share asks the user to enable the internet.
        a.findViewById<View>(R.id.btn_promo).performClick()
        idle()
        assertTrue(a.shows("No Internet connection"))
        a.findViewById<View>(R.id.btn_share).performClick()
        idle()
        assertTrue(a.shows("Please enable Internet"))
        // The share button starts no chooser while offline.
        assertNull(shadowOf(a).nextStartedActivity)
        // The exit dialog's positive button finishes the main screen.
        val exit = a.backShowsExitDialog() as AlertDialog
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun finalStoreLinksAskForInternetOffline() {
        val f = openFinal()
        // The share screen shows the rating dialog on open, so the latest dialog is the rating
        // dialog. Offline, rating shows the no-connection message instead of opening the store.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_rating).performClick()
        idle()
        assertTrue(f.shows("No Internet connection"))
        f.findViewById<View>(R.id.llMore).performClick()
        idle()
        // llMore asks the user to enable the internet and, like rating, starts no activity.
        assertTrue(f.shows("please enable internet"))
        assertNull(shadowOf(f).nextStartedActivity)
    }
}
