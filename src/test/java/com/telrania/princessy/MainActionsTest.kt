/*
 * Online tests of two main-screen buttons. Share starts a chooser that wraps an ACTION_SEND, and
 * that intent's text holds this app's store details link. Promo starts nothing when the list of ad
 * apps is empty. Each test gets a fresh MainActivity from main(), already set up and idled.
 */
package com.telrania.princessy

import android.Manifest
import android.content.Intent
import android.view.View
import com.telrania.princessy.network.model.MoreAppsModel
import com.telrania.princessy.view.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActionsTest {

    @After
    fun tearDown() = closeScreens()

    @Before
    fun setUp() = startProviders()

    /**
     * Idling after setup lets startup work run before any button is clicked.
     */
    private fun main() = buildScreen(MainActivity::class.java).setup().get().also { idle() }

    @Test
    fun shareSendsTheAppLinkInAChooser() {
        val a = main()
        a.findViewById<View>(R.id.btn_share).performClick()
        val chooser = shadowOf(a).nextStartedActivity
        // Share does not send directly: it goes through an ACTION_CHOOSER whose EXTRA_INTENT holds
        // the ACTION_SEND.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id=com.telrania.princessy"))
    }

    @Test
    fun promoWithNoAdAppsOpensNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val a = main()
        // onAdAppsLoaded is called directly with an empty promo list, which leaves the promo
        // button with no app to open.
        a.onAdAppsLoaded(MoreAppsModel("http://parse-server.example:1337/", emptyList()))
        a.findViewById<View>(R.id.btn_promo).performClick()
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
