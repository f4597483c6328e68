/*
 * Drives StickerPaintActivity on small generated pictures and checks the pixels its paint view
 * captures. open builds the screen from a path intent with paint_width and paint_height extras.
 * Each helper settles the looper after it acts, so the next capture sees the result. brush
 * predicts a stroke pixel by passing a colour resource, that colour's alpha and the pixel below to
 * over. Screens are built through buildScreen and destroyed in tearDown, and startProviders runs
 * before each test.
 */
package com.telrania.princessy

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telrania.princessy.customViews.KtStickerPaintView
import com.telrania.princessy.customViews.NewStickerView
import com.telrania.princessy.view.EditActivity
import com.telrania.princessy.view.StickerPaintActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StickerPaintTest {

    private lateinit var paint: StickerPaintActivity
    /**
     * The view is looked up on every access, so it always belongs to the current paint screen,
     * even after paint is reassigned.
     */
    private val view get() = paint.findViewById<KtStickerPaintView>(R.id.sticker_paint_view)

    @After
    fun tearDown() = closeScreens()

    @Before
    fun start() = startProviders()

    private fun open(path: String?, w: Int = 64, h: Int = 64) {
        paint = buildScreen(StickerPaintActivity::class.java, pathIntent(StickerPaintActivity::class.java, path)
            .putExtra("paint_width", w).putExtra("paint_height", h)).setup().get()
        settle()
    }

    /**
     * The list is scrolled first because RecyclerView has holders only for rows that are laid out.
     * For any other row findViewHolderForAdapterPosition gives null, and the !! would throw.
     */
    private fun colour(row: Int) {
        val list = paint.findViewById<RecyclerView>(R.id.rv_hair_colors)
        list.scrollToPosition(row)
        settle()
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        settle()
    }

    private fun click(id: Int) = paint.findViewById<View>(id).performClick().also { settle() }
    private fun c(id: Int) = paint.getColor(id)
    private fun at(x: Int, y: Int) = view.capture().getPixel(x, y)
    /**
     * This is the pixel a stroke with this colour should leave: the colour at its own alpha laid
     * over the pixel under it.
     */
    private fun brush(id: Int, under: Int) = over(c(id), Color.alpha(c(id)), under)

    @Test
    fun paintedStickerGoesBackToEdit() {
        // EditActivity opens on a 200x300 grey picture, and its first sticker is sent on to be
        // painted.
        val edit = buildScreen(EditActivity::class.java,
            pathIntent(EditActivity::class.java, writePicture("face", 200, 300, Color.GRAY))).setup().get()
        settle()
        val suit = edit.findViewById<FrameLayout>(R.id.fl_stickers).getChildAt(0) as NewStickerView
        edit.findViewById<View>(R.id.iv_sticker_paint_edit).performClick()
        // The paint screen is started for a result and Robolectric does not launch it, so the test
        // waits for the shadow to record the intent and then replays it.
        waitFor { shadowOf(edit).peekNextStartedActivityForResult() != null }
        val started = shadowOf(edit).nextStartedActivityForResult
        assertEquals(StickerPaintActivity::class.java.name, started.intent.component!!.className)
        // The width extra, under the key from text_paint_width, must equal the sticker bitmap's
        // width. A 0 here means the extra was not sent.
        assertEquals(suit.bitmap!!.width, started.intent.getIntExtra(edit.getString(R.string.text_paint_width), 0))
        paint = buildScreen(StickerPaintActivity::class.java, started.intent).setup().get()
        settle()
        assertEquals(suit.bitmap!!.width, view.width)
        val before = view.capture()
        colour(2)
        val row = paint.findViewById<RecyclerView>(R.id.rv_hair_colors).findViewHolderForAdapterPosition(2)!!.itemView
        // Selecting row 2 shows its name in colorPrimary.
        assertEquals(c(R.color.colorPrimary), row.findViewById<TextView>(R.id.text_name).currentTextColor)
        // The arguments are x,y pairs: one horizontal stroke along y=32 from x=2 to x=62.
        view.touch(2f, 32f, 30f, 32f, 62f, 32f)
        val painted = view.capture()
        // Opaque art under the stroke takes the brush colour; transparent art stays transparent.
        val x = (4..20).first { Color.alpha(before.getPixel(it, 32)) == 255 }
        assertNear(brush(R.color.colorMocha, before.getPixel(x, 32)), painted.getPixel(x, 32))
        // Every pixel that had alpha 0 before the stroke must still have alpha 0 after it.
        assertTrue((0 until 64).all { Color.alpha(before.getPixel(it, 32)) != 0 || Color.alpha(painted.getPixel(it, 32)) == 0 })

        click(R.id.ll_done)
        // brushVisibility must be false once Done is pressed.
        assertFalse(view.brushVisibility)
        waitFor { paint.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(paint).resultCode)
        val result = shadowOf(paint).resultIntent
        val saved = BitmapFactory.decodeFile(result.path())
        // The file at the result path must match the view's current capture pixel for pixel.
        assertTrue(saved.sameAs(view.capture()))
        // The result is passed back to EditActivity with the request intent. After that the
        // sticker's bitmap must equal the saved file.
        shadowOf(edit).receiveResult(started.intent, Activity.RESULT_OK, result)
        assertTrue(suit.bitmap!!.sameAs(saved))
        assertNear(brush(R.color.colorMocha, before.getPixel(x, 32)), suit.bitmap!!.getPixel(x, 32))
    }

    @Test
    fun singleModeRecoloursAllMultiKeepsEachUndoRedoInOrder() {
        // The picture is a fully opaque 64x64 grey, so every stroke pixel is brush over grey.
        open(writePicture("opaque", 64, 64, Color.GRAY))
        val grey = at(10, 10)
        view.touch(2f, 10f, 62f, 10f)
        colour(5)
        // In single mode, the colour picked after a stroke recolours it. The stroke at y=10 was
        // drawn before colour 5 was chosen, yet it ends up Hickory.
        assertNear(brush(R.color.colorHickory, grey), at(30, 10))
        // In multi mode, colour 7 is picked and a stroke is drawn at y=50. Colour 9 then changes
        // only that stroke to Pecan, while y=10 keeps Hickory.
        click(R.id.ll_multi_mode)
        colour(7)
        view.touch(2f, 50f, 62f, 50f)
        colour(9)
        assertNear(brush(R.color.colorHickory, grey), at(30, 10))
        assertNear(brush(R.color.colorPecan, grey), at(30, 50))
        // The first undo takes away the y=50 stroke and leaves y=10 as it was, so steps are undone
        // last first.
        click(R.id.ll_undo)
        assertEquals(grey, at(30, 50))
        assertNear(brush(R.color.colorHickory, grey), at(30, 10))
        // After three undos in total, y=10 is grey again. The three redos replay in order: Hickory
        // at y=10 returns before the y=50 stroke does.
        click(R.id.ll_undo)
        click(R.id.ll_undo)
        assertEquals(grey, at(30, 10))
        click(R.id.ll_redo)
        assertNear(brush(R.color.colorHickory, grey), at(30, 10))
        assertEquals(grey, at(30, 50))
        click(R.id.ll_redo)
        click(R.id.ll_redo)
        assertNear(brush(R.color.colorPecan, grey), at(30, 50))
        // Switching back to single mode must not recolour strokes that already exist.
        click(R.id.ll_single_mode)
        assertNear(brush(R.color.colorHickory, grey), at(30, 10))
        assertNear(brush(R.color.colorPecan, grey), at(30, 50))
    }

    @Test
    fun missingPictureShowsErrorAndFinishes() {
        // A path to a file that does not exist must show the text_unknown_error toast and finish
        // the screen.
        open("/nonexistent/sticker.png")
        assertEquals(paint.getString(R.string.text_unknown_error), ShadowToast.getTextOfLatestToast())
        assertTrue(paint.isFinishing)
    }
}
