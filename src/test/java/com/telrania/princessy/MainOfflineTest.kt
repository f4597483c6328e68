/*
 * Checks how the main screen starts with no network. The splash image is visible, the more-apps
 * area is hidden, and the splash picture changes as time passes. The test moves time forward by
 * idling the main looper for fixed periods and detects a slide change from the top-left pixel.
 * Once the last slide is showing, eight promo apps are delivered, and the splash must still be
 * visible twelve seconds later.
 */
package com.telrania.princessy

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import com.telrania.princessy.network.model.MoreAppsModel
import com.telrania.princessy.utils.MyApplication
import com.telrania.princessy.view.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Runs in its own JVM where the backend's host does not resolve, and the device has no network. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainOfflineTest {

    @After
    fun tearDown() = closeScreens()

    @Before
    fun setUp() {
        startProviders()
        goOffline()
    }

    @Test
    fun startShowsSplashSlideshow() {
        val activity = buildScreen(MainActivity::class.java).setup().get()
        // The application object is the app's own MyApplication class.
        assertTrue(activity.application is MyApplication)
        val splash = activity.findViewById<ImageView>(R.id.iv_splash)
        assertEquals(View.VISIBLE, splash.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_moreapps_main).visibility)
        // After one second and again after the next, the top-left pixel differs, which shows the
        // slideshow moved on.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val first = splash.bitmap()!!.getPixel(0, 0)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertNotEquals(first, splash.bitmap()!!.getPixel(0, 0))
        // Promo icons of more ad apps than slides cycle beside the slideshow, set off after its last slide.
        val last = BitmapFactory.decodeResource(activity.resources, R.drawable.image_splash_06).getPixel(0, 0)
        // Advances 100 ms at a time until the splash's top-left pixel matches that of the last
        // slide decoded from its drawable.
        while (splash.bitmap()!!.getPixel(0, 0) != last) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        // The promo list arrives half a second after the last slide appeared. Eight apps are more
        // than the slides.
        activity.onAdAppsLoaded(MoreAppsModel("http://parse-server.example:1337/", (1..8).map { MoreAppsModel.PromoAds("App $it", "app$it.png", "com.example.app$it") }))
        // After twelve seconds of cycling, the splash view is still visible.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, splash.visibility)
    }
}
