/*
 * Robolectric tests for the share screen at the end of the editing flow: the rating dialog,
 * sharing the saved picture after the screen is recreated, the feedback mail, the store tiles, and
 * the back and gallery actions. Other test classes in the package reuse the top-level helpers.
 * installPlayStore registers an activity that accepts https VIEW intents, so store links can
 * resolve. finalScreen sets FinalActivity's static sharebitmap and then builds the activity with
 * an image-path extra. setUp starts the providers, records MediaStore writes into written and
 * installs the store activity, and tearDown closes the screens each test opened.
 */
package com.telrania.princessy

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.telrania.princessy.view.FinalActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Play Store as an installed app that views store links. */
internal fun installPlayStore() {
    // The activity is added only if it is not already present, so calling this again in a later
    // test adds no second copy. The filter accepts ACTION_VIEW intents with the default category
    // and the https scheme, which is the form of every store link these tests check.
    val store = ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity")
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.addActivityIfNotPresent(store)
    pm.addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("https")
    })
}

/** Opens the share screen the way Edit2 hands the saved picture on. */
internal fun openFinal(): FinalActivity = finalScreen().get().also { idle() }

/**
 * Builds and sets up the activity but does not idle it, so each caller decides when queued work
 * runs. The recreation test depends on that. The static bitmap is set before the activity is
 * built: a 120x160 magenta fill that later checks can compare against.
 */
internal fun finalScreen(): ActivityController<FinalActivity> {
    val app = RuntimeEnvironment.getApplication()
    FinalActivity.sharebitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }
    val intent = Intent(app, FinalActivity::class.java).putExtra(app.getString(R.string.text_image_path), "content://media/external/images/media/9")
    return buildScreen(FinalActivity::class.java, intent).setup()
}

/**
 * Reduces a started intent to its target package and its data Uri, so each store-link check
 * compares a single pair.
 */
internal fun Intent.storeLink(): Pair<String?, Uri?> = Pair(`package`, data)

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FinalTest {

    // Holds the Uri and the recorded content of each MediaStore write made during the current
    // test. setUp replaces it before every test.
    private lateinit var written: MutableList<Pair<Uri, Kept>>

    @After
    fun tearDown() = closeScreens()

    @Before
    fun setUp() {
        // Providers start first. The write recorder and the store activity are set up next, before
        // any test opens a screen.
        startProviders()
        written = keepMediaStoreWrites()
        installPlayStore()
    }

    /** The rating dialog, if one is showing. */
    private fun rating() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.tv_rating) != null }

    @Test
    fun ratingDialogShowsOnEachVisitUntilRated() {
        // The first visit shows the dialog. rating() recognises it by its tv_rating view, so no
        // other dialog is counted.
        openFinal()
        assertTrue(rating() != null)
        // A second visit shows the dialog again, because nothing has been rated yet.
        val f = openFinal()
        val dialog = rating()!!
        // Rating closes the dialog and starts a VIEW intent aimed at the store package, opening
        // this app's details page.
        dialog.findViewById<View>(R.id.tv_rating).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(Pair("com.android.vending", Uri.parse("https://play.google.com/store/apps/details?id=com.telrania.princessy")),
            shadowOf(f).nextStartedActivity.storeLink())
        // Once the user has rated, later visits show no rating dialog.
        openFinal()
        assertNull(rating())
    }

    @Test
    fun recreatedScreenKeepsItsSavedPictureAndSharesIt() {
        // Idling before the copy lets the first instance finish its startup work, including its
        // single save.
        val screen = finalScreen()
        idle()
        // Takes an immutable copy of the static bitmap before recreation, for a pixel-by-pixel
        // comparison afterwards.
        val marked = FinalActivity.sharebitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        screen.recreate()
        idle()
        // A single recorded write across both instances shows that recreation did not save the
        // picture again.
        assertEquals(1, written.size)
        assertTrue(FinalActivity.sharebitmap!!.sameAs(marked))
        // Share opens a chooser. The stream in its inner intent must be the Uri of the one
        // recorded write.
        screen.get().findViewById<View>(R.id.llShare).performClick()
        @Suppress("DEPRECATION")
        val share = shadowOf(screen.get()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(written[0].first, share.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun suggestionsSendMailAndStopTheRatingDialog() {
        val f = openFinal()
        // Suggestions starts an ACTION_SEND mail with exactly one recipient and a fixed subject.
        rating()!!.findViewById<View>(R.id.tv_suggestions).performClick()
        val mail = shadowOf(f).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("feedback@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Princessy Suggestions", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // Suggestions, like rating, closes the dialog and also keeps it from appearing on the next
        // visit.
        assertNull(rating())
        openFinal()
        assertNull(rating())
    }

    @Test
    fun storeTilesGalleryAndBack() {
        val f = openFinal()
        val rv = f.findViewById<RecyclerView>(R.id.rv_more_apps_final)
        // The more-apps list fills asynchronously. The test waits until the adapter has items,
        // then idles so view holders are laid out before position 0 is clicked.
        waitFor { (rv.adapter?.itemCount ?: 0) > 0 }
        idle()
        // The first tile opens the details page of its own app in the store package.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(Pair("com.android.vending", Uri.parse("https://play.google.com/store/apps/details?id=com.example.unicorncamera")),
            shadowOf(f).nextStartedActivity.storeLink())
        // llMore opens the developer page in the store.
        f.findViewById<View>(R.id.llMore).performClick()
        assertEquals(Pair("com.android.vending", Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio")),
            shadowOf(f).nextStartedActivity.storeLink())

        // Back shows an exit dialog. Its negative button only dismisses the dialog and leaves the
        // activity running.
        val exit = f.backShowsExitDialog() as AlertDialog
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(exit.isShowing)
        assertFalse(f.isFinishing)
        // The gallery button finishes the screen.
        f.findViewById<View>(R.id.ll_gallery).performClick()
        assertTrue(f.isFinishing)
    }
}
