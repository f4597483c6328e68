/*
 * Robolectric tests for the beauty screen. Pictures are written to the cache and the screen is
 * opened with their path. Tools are chosen by clicking, strokes are dragged across the BeautyView,
 * and its drawn pixels are compared with colours blended by over. The expected shade is always a
 * tool colour at alpha 100 over the skin, and assertNear absorbs the rounding. One test makes the
 * round trip through EditActivity: it builds BeautyActivity from the exact intent Edit started and
 * hands the result back by hand. Every helper that acts settles the main looper afterwards, so
 * pixel reads see the frames it drew.
 */
package com.telrania.princessy

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.telrania.princessy.customViews.BeautyView
import com.telrania.princessy.view.BeautyActivity
import com.telrania.princessy.view.EditActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BeautyTest {

    private lateinit var beauty: BeautyActivity
    private val view get() = beauty.findViewById<BeautyView>(R.id.beauty_view)
    /**
     * An opaque mid-brown. It fills the test pictures and is the under colour in every expected
     * blend.
     */
    private val skin = Color.rgb(0x80, 0x60, 0x40)

    @After
    fun tearDown() = closeScreens()

    @Before
    fun start() = startProviders()

    private fun open(path: String) {
        // The only input is the image path in the intent. Settling lets layout and the first draw
        // happen before any pixel is read.
        beauty = buildScreen(BeautyActivity::class.java, pathIntent(BeautyActivity::class.java, path)).setup().get()
        settle()
    }

    private fun click(id: Int) = beauty.findViewById<View>(id).performClick().also { settle() }
    /**
     * Draws the view as it is now, so the pixel reflects every stroke and tool so far. Coordinates
     * are view pixels.
     */
    private fun at(x: Int, y: Int) = view.capture().getPixel(x, y)
    /**
     * A horizontal drag at height y from x=5 through 60 to 115, covering most of a 120-wide
     * picture.
     */
    private fun stroke(y: Float) = view.touch(5f, y, 60f, y, 115f, y)
    /**
     * Expected stroke colour: the resource colour at alpha 100 over the opaque under colour. For
     * example, a red channel r over skin's 0x80 gives (r*100 + 128*155 + 127) / 255.
     */
    private fun shade(id: Int, under: Int) = over(beauty.getColor(id), 100, under)

    private fun pickColour(row: Int) {
        // The row must already be laid out; otherwise findViewHolderForAdapterPosition returns
        // null and the !! throws.
        beauty.findViewById<RecyclerView>(R.id.rv_beauty).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        settle()
    }

    @Test
    fun editOpensBeautyAndShowsTheResult() {
        val edit = buildScreen(EditActivity::class.java,
            pathIntent(EditActivity::class.java, writePicture("portrait", 200, 300, skin))).setup().get()
        settle()
        edit.findViewById<View>(R.id.ll_beauty).performClick()
        // The beauty screen is started for a result. The test waits for that intent and builds
        // BeautyActivity from it, so the beauty screen gets exactly what Edit sent.
        waitFor { shadowOf(edit).peekNextStartedActivityForResult() != null }
        val started = shadowOf(edit).nextStartedActivityForResult
        assertEquals(BeautyActivity::class.java.name, started.intent.component!!.className)
        beauty = buildScreen(BeautyActivity::class.java, started.intent).setup().get()
        settle()
        val main = edit.findViewById<ImageView>(R.id.iv_main).bitmap()!!
        // The beauty view takes the width of the main image's bitmap.
        assertEquals(main.width, view.width)
        click(R.id.ll_foundation)
        pickColour(3)
        // A drag along y=40 from x=20 to 100; (60, 40) lies in its middle.
        view.touch(20f, 40f, 60f, 40f, 100f, 40f)
        val shaded = shade(R.color.colorFoundation03, skin)
        assertNear(shaded, at(60, 40))
        shadowOf(beauty).clickMenuItem(R.id.action_done)
        waitFor { beauty.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(beauty).resultCode)
        val result = shadowOf(beauty).resultIntent
        // Robolectric does not return results by itself, so the beauty screen's result intent is
        // delivered to Edit by hand.
        shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, result)
        val shown = edit.findViewById<ImageView>(R.id.iv_main).bitmap()!!
        assertTrue(shown.sameAs(BitmapFactory.decodeFile(result.path())))
        assertNear(shaded, shown.getPixel(60, 40))
        // A pixel well below the stroke keeps the exact skin colour.
        assertEquals(skin, shown.getPixel(60, 150))
        // The next beauty round starts from this result.
        edit.findViewById<View>(R.id.ll_beauty).performClick()
        waitFor { shadowOf(edit).peekNextStartedActivityForResult() != null }
        val again = BitmapFactory.decodeFile(shadowOf(edit).nextStartedActivityForResult.intent.path())
        assertNear(shaded, again.getPixel(60, 40))
    }

    @Test
    fun strokesStayInsideAndNoneRemoveZoomWork() {
        // The left half is skin and the right half is fully transparent, so strokes can be checked
        // to colour only the opaque half.
        open(writePicture("half", 120, 100, skin, Color.TRANSPARENT))
        click(R.id.ll_foundation)
        stroke(30f)
        assertNear(shade(R.color.colorFoundation01, skin), at(30, 30))
        // x=90 is in the transparent half, and the stroke left its alpha at 0.
        assertEquals(0, Color.alpha(at(90, 30)))
        click(R.id.ll_remove)
        // A short remove drag at the very left: x=15 goes back to skin while x=50 keeps its
        // foundation, so removal stays local to the touch.
        view.touch(0f, 30f, 2f, 30f, 4f, 30f)
        assertEquals(skin, at(15, 30))
        assertNear(shade(R.color.colorFoundation01, skin), at(50, 30))

        click(R.id.ll_hair_color)
        // Switching to hair colour no longer shows the foundation stroke at (50, 30).
        assertEquals(skin, at(50, 30))
        stroke(70f)
        assertNear(shade(R.color.colorHair01, skin), at(30, 70))
        // Picking row 0 clears the hair stroke, and a later stroke paints nothing.
        pickColour(0)
        assertEquals(skin, at(30, 70))
        stroke(70f)
        assertEquals(skin, at(30, 70))

        click(R.id.ll_zoom)
        // The zoom drag goes to the root layout in its own coordinates, so the points start from
        // the beauty view's offset inside it.
        val (l, t) = view.left + 10f to view.top + 10f
        beauty.findViewById<View>(R.id.fl_root).touch(l, t, l + 20f, t + 10f, l + 40f, t + 20f)
        // The drag moved 40 in x, so the view is panned by 40 while its drawn content stays the
        // same.
        assertEquals(40f, view.translationX)
        assertEquals(skin, at(30, 70))
    }

    @Test
    fun blemishAndWhiteningChangeThePictureResetReloads() {
        // Two different halves put an edge between x=59 and x=60 (x < 120/2 is left), which the
        // blemish tool can soften.
        val left = Color.rgb(0x60, 0x50, 0x40)
        val path = writePicture("two", 120, 100, left, Color.rgb(0x40, 0x50, 0x80))
        open(path)
        click(R.id.ll_blemish)
        val bar = beauty.findViewById<SeekBar>(R.id.sb_blemish)
        assertEquals(View.VISIBLE, bar.visibility)
        val edge = at(59, 50)
        // A tap at 90% of the bar's width sets a high progress.
        bar.touch(bar.width * 0.9f, bar.height / 2f)
        // The edge pixel is waited on, not read at once, because the change does not show
        // immediately.
        waitFor { at(59, 50) != edge }
        // Far from the edge, the left colour stays exact.
        assertEquals(left, at(5, 50))
        click(R.id.ll_whitening)
        val whitener = beauty.findViewById<SeekBar>(R.id.sb_whitener)
        whitener.touch(whitener.width * 0.9f, whitener.height / 2f)
        waitFor { at(5, 50) != left }
        // Whitening raised both the red and the blue of the left colour.
        assertTrue(Color.red(at(5, 50)) > Color.red(left) && Color.blue(at(5, 50)) > Color.blue(left))
        assertNotEquals(View.GONE, beauty.findViewById<View>(R.id.iv_reset).visibility)
        click(R.id.iv_reset)
        // Reset reloads the picture, and the view then draws exactly the pixels of the original
        // file.
        assertTrue(view.capture().sameAs(BitmapFactory.decodeFile(path)))
    }
}
