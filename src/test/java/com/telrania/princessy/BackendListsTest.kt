/*
 * Robolectric tests that drive the real activities against content from a backend and check what
 * the screens show. Each test builds a screen, waits with waitFor until the lists fill, and
 * compares images by the colour of their centre pixel: seed gives the expected colour from an
 * image file, and icons, bitmap and center give the shown one. setUp and tearDown frame every test
 * with startProviders and closeScreens. start hands a screen the path of a freshly written
 * picture, as the screen before it would.
 */
package com.telrania.princessy

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.telrania.princessy.view.Edit2Activity
import com.telrania.princessy.view.EditActivity
import com.telrania.princessy.view.EraseCropActivity
import com.telrania.princessy.view.FinalActivity
import com.telrania.princessy.view.MainActivity
import com.telrania.princessy.view.StickerPaintActivity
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
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The content lists loaded from the running Parse backend (seed: stubs/parse-server/seed). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackendListsTest {

    @After
    fun tearDown() = closeScreens()

    @Before
    fun setUp() = startProviders()

    /**
     * Checks the main grid's names and icons, the order of the promo button's image cycle and its
     * store link, and the exit dialog's list.
     */
    @Test
    fun mainShowsMoreAppsExitListAndPromoCycle() {
        val activity = buildScreen(MainActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.rv_moreapps_main)
        // The lists fill later than setup, so each check sits in waitFor instead of being asserted
        // once.
        waitFor { grid.names() == listOf("Fairy Dress Up", "Castle Puzzle", "Unicorn Camera", "Tiara Maker") }
        waitFor { grid.icons() == listOf("app_fairy", "app_castle", "app_unicorn", "app_tiara").map(::seed) }

        val promo = activity.findViewById<ImageView>(R.id.btn_promo)
        val shown = mutableListOf<Int>()
        val layoutIcon = promo.drawable
        // Records the promo's centre colour whenever its image differs from the layout's own
        // drawable and from the last one recorded, and reports whether n images have been seen.
        val track = { n: Int ->
            if (promo.drawable !== layoutIcon) promo.bitmap()?.center()?.let { if (shown.lastOrNull() != it) shown += it }
            shown.size == n
        }
        waitFor(20) { track(1) }
        promo.performClick() // opens the app whose icon the button shows
        // The started intent's data must be the store page for the package whose icon the button
        // showed first.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.tiaramaker", shadowOf(activity).nextStartedActivity.dataString)
        waitFor(20) { track(4) }
        // Four images in a row, the last repeating the first, so the cycle wraps after three
        // entries, one of them the app's own.
        assertEquals(listOf("app_tiara", "app_fairy", "app_self", "app_tiara").map(::seed), shown)

        waitFor { // the plain confirm dialog shows until the exit list has arrived
            // Each round presses back and, if the dialog lacks the exit list, dismisses it so the
            // next press opens a fresh one.
            activity.onBackPressed()
            val dialog = ShadowDialog.getLatestDialog()
            (dialog.findViewById<View>(R.id.rv_exit) != null).also { if (!it) dialog.dismiss() }
        }
        val exitGrid = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_exit)
        waitFor { exitGrid.names() == listOf("Castle Puzzle", "Unicorn Camera", "Fairy Dress Up") }
    }

    /**
     * Opening the backgrounds panel loads three categories with the first one's images shown; a
     * tap sets the picture's background and closes the panel.
     */
    @Test
    fun editLoadsBackgroundCategoriesAndSetsTappedBackground() {
        val activity = start(EditActivity::class.java)
        activity.findViewById<View>(R.id.ll_backgrounds).performClick()
        val categories = activity.findViewById<RecyclerView>(R.id.rv_bg_categories)
        val backgrounds = activity.findViewById<RecyclerView>(R.id.rv_bg_sub_categories)
        waitFor { categories.names() == listOf("Princess", "Flowers", "Castles") }
        waitFor { backgrounds.icons() == (1..3).map { seed("bg_princess_$it") } }

        val picture = activity.findViewById<View>(R.id.fl_save)
        // Tapping the second image must give fl_save a background whose centre matches the second
        // princess image.
        backgrounds.getChildAt(1).findViewById<View>(R.id.iv_rv_bg_sub_category).performClick()
        waitFor { (picture.background as? BitmapDrawable)?.bitmap?.center() == seed("bg_princess_2") }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_server_background).visibility)

        // Reopening the panel refills the categories, and tapping the third one switches the
        // images to the castle set.
        activity.findViewById<View>(R.id.ll_backgrounds).performClick()
        waitFor { categories.childCount == 3 }
        categories.getChildAt(2).performClick()
        waitFor { backgrounds.icons() == (1..3).map { seed("bg_castles_$it") } }
    }

    /**
     * Stickers and overlays share one pair of lists; each tab loads its own categories, and a tap
     * adds an ImageView with the tapped image to fl_stickers.
     */
    @Test
    fun edit2StickersAndOverlaysTabsAddImageStickers() {
        val activity = start(Edit2Activity::class.java)
        val categories = activity.findViewById<RecyclerView>(R.id.rv_sticker_categories)
        val items = activity.findViewById<RecyclerView>(R.id.rv_sticker_sub_categories)
        val stickers = activity.findViewById<ViewGroup>(R.id.fl_stickers)
        openTab(activity, R.id.ll_stickers)
        waitFor { categories.icons() == listOf("sticker_cat_hearts", "sticker_cat_stars", "sticker_cat_jewels").map(::seed) }
        waitFor { items.icons() == (1..3).map { seed("sticker_hearts_$it") } }
        categories.getChildAt(2).performClick()
        waitFor { items.icons() == (1..3).map { seed("sticker_jewels_$it") } }
        // Not taken from memory this time, and a collection runs while it loads.
        Picasso.get().invalidate("http://parse-server.example:1337/parse/files/YOUR_PARSE_APP_ID/sticker_jewels_2.png")
        items.getChildAt(1).findViewById<View>(R.id.iv_rv_sticker_sub_categories).performClick()
        System.gc()
        // fl_stickers gets one child per added sticker, in the order of adding, so index 0 is the
        // jewel.
        waitFor { stickers.childCount == 1 }
        assertEquals(seed("sticker_jewels_2"), (stickers.getChildAt(0) as ImageView).bitmap()!!.center())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_sticker).visibility)

        openTab(activity, R.id.ll_overlays)
        waitFor { categories.icons() == listOf("overlay_cat_glow", "overlay_cat_mist").map(::seed) }
        waitFor { items.icons() == (1..3).map { seed("overlay_glow_$it") } }
        categories.getChildAt(1).performClick()
        waitFor { items.icons() == (1..3).map { seed("overlay_mist_$it") } }
        items.getChildAt(2).findViewById<View>(R.id.iv_rv_sticker_sub_categories).performClick()
        // The overlay goes into the same container as the sticker, as its second child.
        waitFor { stickers.childCount == 2 }
        assertEquals(seed("overlay_mist_3"), (stickers.getChildAt(1) as ImageView).bitmap()!!.center())
    }

    /**
     * Adds three heart stickers, then checks that selection, alpha, flip, delete, paint and erase
     * act on the selected sticker only.
     */
    @Test
    fun edit2StickerActionsSelectAlphaFlipDeletePaintErase() {
        val activity = start(Edit2Activity::class.java)
        val stickers = activity.findViewById<ViewGroup>(R.id.fl_stickers)
        // Each round reopens the panel, since a tap hides it, and adds the n-th heart, so the
        // stickers end up as hearts 1, 2 and 3.
        for (n in 1..3) {
            openTab(activity, R.id.ll_stickers)
            val items = activity.findViewById<RecyclerView>(R.id.rv_sticker_sub_categories)
            waitFor { items.icons() == (1..3).map { seed("sticker_hearts_$it") } }
            items.getChildAt(n - 1).findViewById<View>(R.id.iv_rv_sticker_sub_categories).performClick()
            waitFor { stickers.childCount == n }
        }
        val (first, second, third) = stickers.children.map { it as ImageView }.toList()
        val alpha = activity.findViewById<SeekBar>(R.id.sb_alpha)

        touch(first)
        // A selected sticker has a non-null background, and only the touched one has it.
        assertTrue(first.background != null && second.background == null && third.background == null)
        // Progress 90 reaches the selected sticker as imageAlpha 90, while the others keep 255.
        alpha.progress = 90
        assertEquals(90, first.imageAlpha)
        assertEquals(255, third.imageAlpha)
        activity.findViewById<View>(R.id.iv_sticker_flip).performClick()
        waitFor { first.rotationY == 180f }

        activity.findViewById<View>(R.id.iv_sticker_delete).performClick()
        assertNull(first.parent)
        // After the delete, the selection passes to the last-added sticker, not to the one that
        // followed the deleted sticker.
        assertTrue(third.background != null && second.background == null)

        touch(second)
        activity.findViewById<View>(R.id.iv_sticker_paint).performClick()
        // The paint screen's request is answered with a blue picture, which must replace the
        // second sticker's image.
        edited(activity, StickerPaintActivity::class.java, Color.BLUE)
        assertEquals(Color.BLUE, second.bitmap()!!.center())

        activity.findViewById<View>(R.id.iv_sticker_erase).performClick()
        // The erase request must carry text_erase_mode as true, and the third sticker keeps its
        // heart image throughout.
        val request = edited(activity, EraseCropActivity::class.java, Color.GREEN)
        assertTrue(request.getBooleanExtra(activity.getString(R.string.text_erase_mode), false))
        assertEquals(Color.GREEN, second.bitmap()!!.center())
        assertEquals(seed("sticker_hearts_3"), third.bitmap()!!.center())
    }

    @Test
    fun finalShowsMoreApps() {
        // The static bitmap is set before the start and cleared in finally, so it does not carry
        // over into other tests.
        FinalActivity.sharebitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888) // as Edit2 hands it on
        try {
            val grid = start(FinalActivity::class.java).findViewById<RecyclerView>(R.id.rv_more_apps_final)
            waitFor { grid.names() == listOf("Unicorn Camera", "Tiara Maker", "Fairy Dress Up") }
        } finally {
            FinalActivity.sharebitmap = null
        }
    }

    /** Waits until the opened request for [screen] arrives and answers it with a picture of [color]. */
    private fun edited(activity: Activity, screen: Class<*>, color: Int): Intent {
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The request must target screen, compared by class name; it is returned so callers can
        // check its extras.
        assertEquals(screen.name, request.component!!.className)
        // Each answer rewrites result.png, so the paint and erase results share one path.
        val result = Intent().putExtra(activity.getString(R.string.text_image_path), picture(color, "result"))
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result)
        return request
    }

    /**
     * The tab is clicked inside waitFor, round after round, until ll_sticker is visible.
     */
    private fun openTab(activity: Activity, tab: Int) =
        waitFor { activity.findViewById<View>(tab).performClick(); activity.findViewById<View>(R.id.ll_sticker).visibility == View.VISIBLE }

    private fun touch(view: View) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down and then an up at local point (5,5), both at time 0, make the tap that
            // selects the view.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5f, 5f, 0))
    }

    companion object {
        /** Starts [screen] as the previous screen does, with the path of a picture it has saved. */
        fun <T : Activity> start(screen: Class<T>): T {
            val intent = Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.text_image_path), picture(Color.YELLOW, "picture"))
            return buildScreen(screen, intent).setup().get()
        }
    }
}

private fun picture(color: Int, name: String): String {
    val file = File(RuntimeEnvironment.getApplication().filesDir, "$name.png")
    // Overwrites any earlier file with the same name; the quality of 100 has no effect because PNG
    // is lossless.
    val bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.path
}

/**
 * The path is relative, so it resolves against the working directory; a missing file makes
 * decodeFile return null, and center then fails.
 */
private fun seed(name: String): Int = BitmapFactory.decodeFile("stubs/parse-server/seed/images/$name.png").center()

/**
 * Only one pixel is compared: a 120x160 picture gives (60,80), and images that match there pass
 * even if they differ elsewhere.
 */
private fun Bitmap.center() = getPixel(width / 2, height / 2)

/**
 * Takes each row's item_tv_moreapp_main text, or the row itself when it is a TextView; only
 * attached children count, so rows that are not laid out are missed.
 */
private fun RecyclerView.names() = children.map { (it.findViewById<TextView>(R.id.item_tv_moreapp_main) ?: it as TextView).text.toString() }.toList()

/**
 * A row with no ImageView, or with a drawable that is not a bitmap, gives null in its place.
 */
private fun RecyclerView.icons() = children.map { (it.firstImage()?.drawable as? BitmapDrawable)?.bitmap?.center() }.toList()

/**
 * Depth-first: checks the view itself, then each child in order, and returns the first ImageView
 * found.
 */
private fun View.firstImage(): ImageView? = this as? ImageView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.firstImage() }
