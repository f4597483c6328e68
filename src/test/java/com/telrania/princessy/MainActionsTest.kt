package com.telrania.princessy

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.telrania.princessy.view.MainActivity
import com.telrania.princessy.view.PreviewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActionsTest {

    @Before
    fun setUp() {
        startProviders()
        installPlayStore()
    }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    @Test
    fun startOpensPreviewThroughTheInterstitial() {
        val a = main()
        a.findViewById<View>(R.id.btn_start).performClick()
        assertEquals(PreviewActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun promoOpensTheStoreForTheAppItShows() {
        val a = main()
        val promo = a.findViewById<ImageView>(R.id.btn_promo)
        for (app in listOf("com.example.tiaramaker", "com.example.fairydressup")) {
            val before = promo.drawable
            waitFor(30) { promo.drawable.let { it != null && it !== before } }
            promo.performClick()
            assertEquals(Pair("com.android.vending", Uri.parse("https://play.google.com/store/apps/details?id=$app")),
                shadowOf(a).nextStartedActivity.storeLink())
        }
    }

    @Test
    fun shareSendsTheAppLinkInAChooser() {
        val a = main()
        a.findViewById<View>(R.id.btn_share).performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id=com.telrania.princessy"))
    }
}
