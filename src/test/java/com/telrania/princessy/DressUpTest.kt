/*
 * Shared helpers for the Robolectric tests (writing pictures, image-path intents, settling the
 * looper, touch gestures, view capture, colour blending and near-equality), followed by tests of
 * the dress-up screen. Each test writes a plain red picture, opens EditActivity on it and finds
 * one suit sticker already placed. A category is opened by its button, a tab is chosen and an art
 * tile tapped; this adds or replaces NewStickerView children of fl_stickers, whose tags give the
 * stacking order the tests check. Rim taps on the circular alpha and rotation controls, image edit
 * mode, the help intent and erase results fed back through receiveResult cover the other tools.
 */
package com.telrania.princessy

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.telrania.princessy.customViews.NewStickerView
import com.telrania.princessy.utils.AppResources
import com.telrania.princessy.view.Edit2Activity
import com.telrania.princessy.view.EditActivity
import com.telrania.princessy.view.EraseCropActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** Writes a [w]x[h] picture: [color] on the left half, [right] on the right half. */
internal fun writePicture(name: String, w: Int, h: Int, color: Int, right: Int = color): String {
    // ARGB_8888 keeps each colour exact, including a fully transparent half.
    val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    // Columns with x < w/2 get color and the rest get right. For w=120, columns 0..59 are left;
    // for an odd w=5, only columns 0..1 are.
    for (x in 0 until w) for (y in 0 until h) b.setPixel(x, y, if (x < w / 2) color else right)
    // The picture lives in the app cache; writing the same name again overwrites the file.
    val f = File(RuntimeEnvironment.getApplication().cacheDir, "$name.png")
    // PNG at quality 100 is lossless, so decoding the file gives back the exact pixels the tests
    // compare against.
    f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return f.absolutePath
}

/**
 * The path goes under the app's image-path key, the same key that path() reads back.
 */
internal fun pathIntent(cls: Class<*>, path: String?): Intent =
    Intent(RuntimeEnvironment.getApplication(), cls)
        .putExtra(RuntimeEnvironment.getApplication().getString(R.string.text_image_path), path)

/**
 * Throws when the extra is absent, so a test fails at that point.
 */
internal fun Intent.path(): String = getStringExtra(RuntimeEnvironment.getApplication().getString(R.string.text_image_path))!!

/** Runs the main looper a little, so frames (layout, drawing) and posted work happen. */
internal fun settle() = ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)

/** Dispatches a one-finger gesture through [points] (x0, y0, x1, y1, ...) to [view]. */
internal fun View.touch(vararg points: Float) {
    // All events share one down time, and each later point comes 20 ms after the one before.
    val t = SystemClock.uptimeMillis()
    // A trailing odd value is ignored: five floats make two points.
    val n = points.size / 2
    for (i in 0 until n) {
        // The first point is DOWN and the rest are MOVE. A single point makes a plain tap.
        val e = MotionEvent.obtain(t, t + i * 20L, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, points[2 * i], points[2 * i + 1], 0)
        dispatchTouchEvent(e)
        // The last event is sent again as UP at the same place and time, which ends the gesture.
        // It is recycled only after that.
        if (i == n - 1) dispatchTouchEvent(e.apply { action = MotionEvent.ACTION_UP })
        e.recycle()
    }
    // Settles so the redraws and posted work the gesture caused are done before the caller reads
    // state.
    settle()
}


/**
 * Creates a bitmap of the view's current size and draws into it. The view must be laid out,
 * because a zero width or height makes createBitmap throw.
 */
internal fun View.capture(): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(android.graphics.Canvas(it)) }

/** [top] at [alpha] over the opaque [under]. */
internal fun over(top: Int, alpha: Int, under: Int): Int {
    // Blend rounded to nearest. For example, t=255 and u=0 at alpha 100 give (25500 + 0 + 127) /
    // 255 = 100.
    fun mix(t: Int, u: Int) = (t * alpha + u * (255 - alpha) + 127) / 255
    // The result is always opaque; the alpha of top itself is ignored.
    return Color.rgb(mix(Color.red(top), Color.red(under)), mix(Color.green(top), Color.green(under)), mix(Color.blue(top), Color.blue(under)))
}

/**
 * Alpha, red, green and blue may each differ by at most tolerance. On failure, both colours are
 * printed as 8-digit hex.
 */
internal fun assertNear(expected: Int, actual: Int, tolerance: Int = 3) = assertTrue("expected ~%08x, was %08x".format(expected, actual),
    listOf(Color::alpha, Color::red, Color::green, Color::blue).all { Math.abs(it(expected) - it(actual)) <= tolerance })

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DressUpTest {

    private lateinit var edit: EditActivity
    private val stickers get() = edit.findViewById<FrameLayout>(R.id.fl_stickers)
    // Child order is drawing order in a FrameLayout, so the list runs from the bottom sticker to
    // the top one.
    private val tags get() = (0 until stickers.childCount).map { stickers.getChildAt(it).tag }
    // The cast throws if the child is not a NewStickerView.
    private fun sticker(i: Int) = stickers.getChildAt(i) as NewStickerView
    private fun click(id: Int) = edit.findViewById<View>(id).performClick().also { settle() }

    @After
    fun tearDown() = closeScreens()

    @Before
    fun start() {
        startProviders()
        val picture = writePicture("dress", 200, 300, Color.RED)
        // A 200x300 all-red picture, so any non-red pixel in a capture comes from a sticker.
        edit = buildScreen(EditActivity::class.java, pathIntent(EditActivity::class.java, picture)).setup().get()
        settle()
    }

    /** Opens a category, picks tab [tab] of [pager] and taps its piece [piece]. */
    private fun pick(button: Int, pager: Int, tabs: Int, tab: Int, piece: Int) {
        click(button)
        // The tab is selected before the tile is looked up, so its page fragment has been created.
        edit.findViewById<TabLayout>(tabs).getTabAt(tab)!!.view.performClick()
        settle()
        item(pager, tab, piece).performClick()
        settle()
    }

    /** The art tile [piece] of tab [tab] in [pager]. */
    private fun item(pager: Int, tab: Int, piece: Int): ImageView {
        // This is the tag FragmentPagerAdapter gives each page, built from the pager id and
        // position; the !! throws if that page was never created.
        val page = edit.supportFragmentManager.findFragmentByTag("android:switcher:$pager:$tab")!!
        val rv = page.requireView().findViewById<RecyclerView>(R.id.rv_edit_stickers)
        return rv.findViewHolderForAdapterPosition(piece)!!.itemView.findViewById(R.id.iv_rv_item)
    }

    // A single-point tap (DOWN then UP) offset by dx and dy from the control's centre.
    private fun rim(cs: Int, dx: Float, dy: Float) = edit.findViewById<View>(cs).run { touch(width / 2f + dx, height / 2f + dy) }

    @Test
    fun dressUpAdjustsStickerAndNextOpensEdit2() {
        // The screen starts with a single suit sticker.
        assertEquals(listOf("Suit"), tags)
        // Picking a wing shows the angel pager and hides the suits pager.
        pick(R.id.ll_angel, R.id.vp_angel, R.id.tab_angel, 2, 1)
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.ll_vp_angel).visibility)
        assertEquals(View.GONE, edit.findViewById<View>(R.id.ll_vp_suits).visibility)
        assertEquals(listOf("Suit", "Wing"), tags)
        val wing = sticker(1)
        val art = BitmapFactory.decodeResource(edit.resources, R.drawable.image_angel_wing_02)
        // Placed stickers are two thirds of their art, with integer division: art 300 wide would
        // give 200.
        assertEquals(art.width * 2 / 3, wing.bitmap!!.width)
        val shot = edit.findViewById<View>(R.id.fl_save).capture()
        val cx = wing.left + wing.width / 2
        val cy = wing.top + wing.height / 2
        // The centre of the wing is covered by its art, not by the red picture.
        assertNotEquals(Color.RED, shot.getPixel(cx, cy))
        // Alpha ring at 3 o'clock (a quarter of 255), rotation ring at 6 o'clock (half of 360).
        rim(R.id.cs_alpha, 30f, 0f)
        assertEquals(64, wing.bitmapAlpha)
        rim(R.id.cs_rotation, 0f, 30f)
        assertEquals(180f, wing.rotation)

        click(R.id.ll_next)
        waitFor { shadowOf(edit).peekNextStartedActivity() != null }
        val next = shadowOf(edit).nextStartedActivity
        assertEquals(Edit2Activity::class.java.name, next.component!!.className)
        // Next writes the captured fl_save to a file and passes its path to Edit2Activity.
        val saved = BitmapFactory.decodeFile(next.path())
        val save = edit.findViewById<View>(R.id.fl_save)
        assertEquals(save.width, saved.width)
        // The saved file has fl_save's width, and a pixel near its top centre is the red picture.
        assertEquals(Color.RED, saved.getPixel(save.width / 2, 3))
        // Borders were hidden before the capture: the wing's top-left corner shows the picture.
        assertEquals(Color.RED, saved.getPixel(wing.left + 1, wing.top + 1))
        // Edit finishes itself once Edit2 has been started.
        assertTrue(edit.isFinishing)
    }

    private fun suit(tab: Int, piece: Int) = pick(R.id.ll_suits, R.id.vp_suits, R.id.tab_suits, tab, piece)
    private fun angel(tab: Int, piece: Int) = pick(R.id.ll_angel, R.id.vp_angel, R.id.tab_angel, tab, piece)
    private fun style(tab: Int, piece: Int) = pick(R.id.ll_styles, R.id.vp_styles, R.id.tab_styles, tab, piece)
    // Crowns and hairs are always picked from tab 0.
    private fun crown(piece: Int) = pick(R.id.ll_crowns, R.id.vp_crowns, R.id.tab_crowns, 0, piece)
    private fun hair(piece: Int) = pick(R.id.ll_hairs, R.id.vp_hairs, R.id.tab_hairs, 0, piece)

    @Test
    fun singleTagsReplacePairsCapAtTwoGlitterAddsStackedInOrder() {
        val suit = sticker(0)
        // A second suit reuses the existing suit view instead of adding another one.
        suit(1, 1)
        assertEquals(listOf("Suit"), tags)
        assertTrue(suit === sticker(0))
        // The new art is 80 high, so the sticker is 80 * 2 / 3 = 53 by integer division.
        assertEquals(80 * 2 / 3, suit.bitmap!!.height)
        style(0, 0)
        crown(0)
        hair(0)
        // A second crown replaces the first, so only one Crown tag remains.
        crown(1)
        // it % 2 picks pieces 0, 1, 0. Wings cap at two, so the third pick replaces a wing instead
        // of adding one.
        repeat(3) { angel(2, it % 2) }
        // Three glitter taps give three glitter stickers: glitter always adds.
        repeat(3) { style(4, 0) }
        style(3, 0)
        style(3, 1)
        // The same eyes piece picked twice still leaves exactly two Eyes tags.
        style(3, 1)
        // Only the glitter tab's art stands on grey; Picasso fills each tile with its art.
        val glitter = item(R.id.vp_styles, 4, 0)
        assertEquals(edit.getColor(R.color.colorGrey), (glitter.background as ColorDrawable).color)
        assertNull(item(R.id.vp_styles, 3, 0).background)
        waitFor { glitter.bitmap() != null }
        val glitterArt = BitmapFactory.decodeResource(edit.resources, AppResources.getStickers(4, 4)[0])
        assertEquals(glitterArt.getPixel(glitterArt.width / 2, glitterArt.height / 2), glitter.bitmap()!!.run { getPixel(width / 2, height / 2) })
        // The order is by kind, not by pick order: the styles, hair and crown picked first end up
        // above the later wings and glitter.
        assertEquals(listOf("Suit", "Wing", "Wing", "Glitter", "Glitter", "Glitter", "Eyes", "Eyes", "Hair", "Crown", "Sunglass"), tags)
        // The third wing went to the selected (second) wing, the first keeps its art.
        val wingArt = BitmapFactory.decodeResource(edit.resources, R.drawable.image_angel_wing_01)
        // Expected art: the first wing scaled unfiltered to two thirds, like every placed sticker.
        assertTrue(sticker(1).bitmap!!.sameAs(Bitmap.createScaledBitmap(wingArt, wingArt.width * 2 / 3, wingArt.height * 2 / 3, false)))
        assertTrue(sticker(2).bitmap!!.sameAs(sticker(1).bitmap))
        // With a crown selected, a new wing still goes to a wing, never to the crown.
        crown(0)
        // Child 9 is the Crown in the list above.
        val crown = sticker(9).bitmap
        angel(2, 1)
        // Still 11 children: the new wing replaced a wing, and the crown's art is unchanged.
        assertEquals(11, stickers.childCount)
        assertTrue(sticker(9).bitmap!!.sameAs(crown))
        click(R.id.ll_suits)
        assertEquals(View.GONE, edit.findViewById<View>(R.id.ll_vp_angel).visibility)
        // Opening suits hides the angel pager again and shows the suits pager.
        assertTrue(edit.findViewById<View>(R.id.vp_suits).isShown)
    }

    @Test
    fun deleteRemovesSelectedThenSelectsTopmost() {
        crown(0)
        angel(2, 0)
        // Two wings; the second one picked is the selected sticker.
        angel(2, 1)
        assertEquals(listOf("Suit", "Wing", "Wing", "Crown"), tags)
        val (first, crown) = sticker(1) to sticker(3)
        // Delete removes the selected second wing, at index 2; the first wing keeps its view and
        // index.
        click(R.id.iv_sticker_delete_edit)
        assertEquals(listOf("Suit", "Wing", "Crown"), tags)
        assertTrue(first === sticker(1))
        // The remaining wing is highlighted: its border is drawn.
        assertEquals(edit.getColor(R.color.colorPrimary), first.capture().getPixel(1, first.height / 2))
        // After the delete, the alpha ring changes the crown and leaves the wing at full alpha.
        rim(R.id.cs_alpha, 30f, 0f)
        assertEquals(64, crown.bitmapAlpha)
        assertEquals(255, first.bitmapAlpha)
        click(R.id.iv_sticker_delete_edit)
        click(R.id.iv_sticker_delete_edit)
        // Each further delete removes the current sticker, so three more empty the frame and hide
        // the alpha and sticker menus.
        click(R.id.iv_sticker_delete_edit)
        assertEquals(0, stickers.childCount)
        assertEquals(View.GONE, edit.findViewById<View>(R.id.fl_alpha).visibility)
        assertEquals(View.GONE, edit.findViewById<View>(R.id.ll_sticker_menu).visibility)
        // A delete with nothing left must not throw.
        click(R.id.iv_sticker_delete_edit)
    }

    @Test
    fun imageEditModeMovesFadesAndErasesThePicture() {
        val main = edit.findViewById<ImageView>(R.id.iv_main)
        // The princess button switches image edit mode on; pressing it again further down switches
        // it off.
        click(R.id.iv_princess)
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.tv_image_edit_mode).visibility)
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.iv_image_erase).visibility)
        assertTrue(edit.shows("Main Image EditMode Enabled"))
        val canvas = edit.findViewById<View>(R.id.fl_save)
        // A drag of (+30, +10) on fl_save moves the main image by the same amount.
        canvas.touch(100f, 100f, 115f, 105f, 130f, 110f)
        assertEquals(30f, main.translationX)
        assertEquals(10f, main.translationY)
        rim(R.id.cs_alpha, 30f, 0f)
        // In this mode the alpha ring fades the picture to a quarter of 255, while the suit
        // sticker stays at 255.
        assertEquals(64, main.imageAlpha)
        assertEquals(255, sticker(0).bitmapAlpha)

        click(R.id.iv_image_erase)
        waitFor { shadowOf(edit).peekNextStartedActivityForResult() != null }
        val started = shadowOf(edit).nextStartedActivityForResult
        assertEquals(EraseCropActivity::class.java.name, started.intent.component!!.className)
        assertTrue(started.intent.getBooleanExtra(edit.getString(R.string.text_erase_mode), false))
        // The erase screen gets a file holding the current main bitmap.
        assertTrue(BitmapFactory.decodeFile(started.intent.path()).sameAs(main.bitmap()))
        val erased = writePicture("erased", 120, 160, Color.BLUE)
        // The result is delivered by hand and carries the erased file under the image-path key.
        shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(edit.getString(R.string.text_image_path), erased))
        // The 120x160 blue picture replaces the main bitmap; (60, 80) is its centre.
        assertEquals(Color.BLUE, main.bitmap()!!.getPixel(60, 80))

        click(R.id.iv_princess)
        assertEquals(View.GONE, edit.findViewById<View>(R.id.tv_image_edit_mode).visibility)
        // With edit mode off, the drag leaves the image where it was.
        canvas.touch(100f, 100f, 150f, 150f)
        assertEquals(30f, main.translationX)
    }

    @Test
    fun helpSendsVideoIntentOrSaysUnavailable() {
        click(R.id.iv_image_help)
        // The first help tap starts a VIEW intent aimed at the YouTube package.
        val video = shadowOf(edit).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, video.action)
        assertEquals("com.google.android.youtube", video.`package`)
        // With checkActivities(true), Robolectric throws when no activity resolves an intent, so
        // the second tap reaches the not-available message.
        shadowOf(edit.application).checkActivities(true)
        click(R.id.iv_image_help)
        assertTrue(edit.shows("Youtube is Not Available"))
    }

    @Test
    fun stickerEraseResultReplacesItAndFlipMirrors() {
        val suit = sticker(0)
        click(R.id.iv_sticker_erase_edit)
        waitFor { shadowOf(edit).peekNextStartedActivityForResult() != null }
        val started = shadowOf(edit).nextStartedActivityForResult
        assertEquals(EraseCropActivity::class.java.name, started.intent.component!!.className)
        assertTrue(started.intent.getBooleanExtra(edit.getString(R.string.text_erase_mode), false))
        // The erase screen gets the suit's current bitmap, written to a file.
        assertTrue(BitmapFactory.decodeFile(started.intent.path()).sameAs(suit.bitmap))
        val erased = writePicture("sticker", 40, 30, Color.RED, Color.BLUE)
        shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(edit.getString(R.string.text_image_path), erased))
        // The result replaces the bitmap of the same suit view.
        assertTrue(suit.bitmap!!.sameAs(BitmapFactory.decodeFile(erased)))
        click(R.id.iv_sticker_flip_edit)
        // The erased art was red on the left and blue on the right, so blue at (0, 0) and red at
        // (39, 29) show a left-right mirror.
        assertEquals(Color.BLUE, suit.bitmap!!.getPixel(0, 0))
        assertEquals(Color.RED, suit.bitmap!!.getPixel(39, 29))
    }
}
