/*
 * Robolectric tests for Edit2Activity's effects list, text stickers and saving, and for the share
 * button on the final screen. There is no media-store provider, so keepMediaStoreWrites registers
 * output streams for the first image rows and records every write in order. The tests decode those
 * bytes to check what was saved and which row the next screen and the share intent point to. Each
 * test opens Edit2 on a flat 160x240 picture, drives it with clicks, dialogs and hand-built touch
 * events, and idles the main looper after each step.
 */
package com.telrania.princessy

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telrania.princessy.textSticker.TextSticker
import com.telrania.princessy.textSticker.TextStickerView
import com.telrania.princessy.utils.GPUImageFilterTools
import com.telrania.princessy.view.Edit2Activity
import com.telrania.princessy.view.FinalActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File

/** What is written to one media-store row; [closed] once the writer has closed it. */
internal class Kept : ByteArrayOutputStream() {
    /**
     * Set by close, so a test can check that every writer closed its stream.
     */
    var closed = false
    /**
     * Only marks the stream closed; the written bytes stay readable afterwards.
     */
    override fun close() { closed = true }
}

/** The media store has no provider under Robolectric: keeps what is written to the rows inserts create, in order. */
internal fun keepMediaStoreWrites(): MutableList<Pair<Uri, Kept>> {
    val written = mutableListOf<Pair<Uri, Kept>>()
    val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
    // Streams exist for the row ids 1 to 4 under the external images URI; the tests read up to the
    // third.
    for (i in 1..4) {
        val uri = Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/$i")
        // The supplier runs on every open and makes a new Kept each time, so a row opened twice
        // gives two entries.
        resolver.registerOutputStreamSupplier(uri) { Kept().also { written += uri to it } }
    }
    return written
}

/**
 * Decodes the captured bytes back into a picture.
 */
internal fun ByteArrayOutputStream.picture(): Bitmap = toByteArray().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

/**
 * Runs the main-looper work that is due now. Unlike settle, it does not advance the clock.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EffectsTextShareTest {

    private val app get() = RuntimeEnvironment.getApplication()
    // The flat colour of the test picture: any pixel still equal to it was left unchanged.
    private val colour = Color.rgb(90, 140, 200)
    private lateinit var written: MutableList<Pair<Uri, Kept>>

    @After
    fun tearDown() = closeScreens()

    @Before
    fun setUp() {
        startProviders()
        // The photo permission is granted so saving goes ahead; the last test denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        written = keepMediaStoreWrites()
    }

    private fun edit2(): Edit2Activity {
        val file = File(app.cacheDir, "picture.png")
        val picture = Bitmap.createBitmap(160, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
        // A uniform picture written as lossless PNG, so saved pixels can be compared exactly.
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val intent = Intent(app, Edit2Activity::class.java).putExtra(app.getString(R.string.text_image_path), file.path)
        // visible() attaches the window, so clicks, touches and drawing behave as they would on
        // screen.
        return buildScreen(Edit2Activity::class.java, intent).setup().visible().get().also { idle() }
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    /** Saves and waits for the next screen to be started. */
    private fun Edit2Activity.save(): Intent {
        click(R.id.ll_save)
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is kept in next and not read a
        // second time.
        waitFor { next = shadowOf(this).nextStartedActivity; next != null }
        return next!!
    }

    private fun tile(rv: RecyclerView, pos: Int): View {
        // Scrolling first binds the row; otherwise findViewHolderForAdapterPosition can return
        // null and the !! throws.
        rv.scrollToPosition(pos)
        idle()
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** Types into the text dialog that is showing and presses OK. */
    private fun enterText(text: String) {
        // Uses the most recently shown dialog, so the text dialog must already be open.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.dialogEditText).setText(text)
        dialog.findViewById<View>(R.id.dialog_ok).performClick()
        idle()
    }

    private fun TextStickerView.touch(action: Int, x: Float, y: Float, down: Long, at: Long = down) {
        // Down and event times come from the caller, so taps can be spaced to count as a double
        // tap or not.
        dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0))
        idle()
    }

    private fun TextStickerView.tap(x: Float, y: Float, at: Long) {
        touch(MotionEvent.ACTION_DOWN, x, y, at)
        // UP comes 10 ms after DOWN at the same point.
        touch(MotionEvent.ACTION_UP, x, y, at, at + 10)
    }

    private fun TextStickerView.snap() = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

    @Test
    fun effectsListAndPickedCurveIsSaved() {
        val a = edit2()
        a.click(R.id.ll_effects)
        val rv = a.findViewById<RecyclerView>(R.id.rv_effects)
        assertEquals(View.VISIBLE, rv.visibility)
        // 25 rows: None followed by 24 distinct effect names.
        assertEquals(25, rv.adapter!!.itemCount)
        val names = (0 until 25).map { tile(rv, it).findViewById<TextView>(R.id.item_effect_tv).text.toString() }
        assertEquals("None", names[0])
        assertEquals("Lomo", names[9])
        assertEquals(24, names.drop(1).toSet().size)
        // Row 9 is Lomo, as the name check above shows.
        tile(rv, 9).findViewById<View>(R.id.item_effect_iv).performClick()
        idle()
        a.save()
        val curve = GPUImageFilterTools.createFilterForType(a, GPUImageFilterTools.FilterType.ACV_LOMO)
        // Expected colour: the Lomo curve applied to a single pixel of the flat colour. The
        // picture is uniform, so its centre must match exactly.
        val expected = curve.applyTo(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }).getPixel(0, 0)
        // The curve must actually change this colour; otherwise the check below would prove
        // nothing.
        assertNotEquals(colour, expected)
        // The first row written is the saved picture.
        val picture = written[0].second.picture()
        assertEquals(expected, picture.getPixel(picture.width / 2, picture.height / 2))
    }

    @Test
    fun textIsAddedFromTheDialogAndItsToolsChangeIt() {
        val a = edit2()
        val tsv = a.findViewById<TextStickerView>(R.id.tsv_edit2)
        // Text tools used before any text exists only show a hint.
        a.click(R.id.iv_bold_text)
        assertTrue(a.shows("please add text sticker"))
        a.click(R.id.ll_text)
        val dialog = ShadowDialog.getLatestDialog()
        // Empty text is refused: the dialog stays open and no sticker is added.
        enterText("")
        assertTrue(dialog.isShowing)
        assertNull(tsv.getCurrentSticker())
        enterText("Hi")
        assertFalse(dialog.isShowing)
        val sticker = tsv.getCurrentSticker() as TextSticker
        assertEquals("Hi", sticker.getText())
        assertTrue(a.shows("Double tap text to edit text"))
        val c = sticker.getMappedCenterPoint()
        // A single tap on the sticker's centre opens the text tool panel.
        tsv.tap(c.x, c.y, 1000)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_text_layout).visibility)

        // Every tool must change what the view draws, checked by snapshots taken before and after.
        fun changes(action: () -> Unit) {
            val before = tsv.snap()
            action()
            idle()
            assertFalse(before.sameAs(tsv.snap()))
        }
        changes { a.click(R.id.iv_bold_text) }
        changes { a.click(R.id.iv_italic_text) }
        changes { a.click(R.id.iv_underline_text) }
        changes { a.findViewById<SeekBar>(R.id.sb_text_size).progress = 40 }
        // Size progress becomes the text size unchanged.
        assertEquals(40f, sticker.getTextsize())
        changes { a.findViewById<SeekBar>(R.id.sb_text_shadow).progress = 40 }
        // Progress 40 on the shadow bar gives a shadow of 5, so the bar value is scaled, not used
        // as it is.
        assertEquals(5, sticker.getShadowValue())
        changes { a.findViewById<SeekBar>(R.id.sb_text_opacity).progress = 120 }
        changes { tile(a.findViewById(R.id.rv_text_font), 8).performClick() }
        changes { tile(a.findViewById(R.id.rv_text_color), 4).findViewById<View>(R.id.item_iv_color).performClick() }
    }

    @Test
    fun stickerIconsZoomFlipDeleteAndDoubleTapEdits() {
        val a = edit2()
        val tsv = a.findViewById<TextStickerView>(R.id.tsv_edit2)
        a.click(R.id.ll_text)
        enterText("Hi")
        val sticker = tsv.getCurrentSticker()!!
        val c = sticker.getMappedCenterPoint()
        tsv.tap(c.x, c.y, 1000)
        // A second tap 100 ms after the first counts as a double tap and opens the edit dialog
        // with the current text.
        tsv.tap(c.x, c.y, 1100)
        val edit = ShadowDialog.getLatestDialog()
        assertTrue(edit.isShowing)
        assertEquals("Hi", edit.findViewById<EditText>(R.id.dialogEditText).text.toString())
        edit.findViewById<View>(R.id.dialog_cancel).performClick()

        // Zoom icon (bottom right): dragged away from the centre to twice the distance.
        val p = sticker.getMappedBoundPoints()
        // Bound points are x,y pairs: [0,1] top-left, [2,3] top-right, [4,5] bottom-left, [6,7]
        // bottom-right. Target = 2 * corner - centre; a corner at 100 with the centre at 60 gives
        // 140, 80 from the centre instead of 40.
        val x = 2 * p[6] - c.x
        val y = 2 * p[7] - c.y
        tsv.touch(MotionEvent.ACTION_DOWN, p[6], p[7], 2000)
        tsv.touch(MotionEvent.ACTION_MOVE, x, y, 2000, 2050)
        tsv.touch(MotionEvent.ACTION_UP, x, y, 2000, 2100)
        val z = sticker.getMappedBoundPoints()
        // The top edge doubled in length, within one pixel.
        assertEquals(2 * (p[2] - p[0]), z[2] - z[0], 1f)

        // Flip icon (top left) mirrors it: its own left edge moves to the right.
        tsv.tap(z[0], z[1], 3000)
        val f = sticker.getMappedBoundPoints()
        // Once flipped, the mapped left corner lies to the right of the right corner.
        assertTrue(f[0] > f[2])

        // Delete icon (top right on screen) removes it.
        tsv.tap(maxOf(f[0], f[2]), minOf(f[1], f[5]), 4000)
        assertNull(tsv.getCurrentSticker())
        // The snapshot equals a blank bitmap of the same size: nothing is drawn once the sticker
        // is gone.
        assertTrue(tsv.snap().sameAs(Bitmap.createBitmap(tsv.width, tsv.height, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun saveWritesTheLayoutAndOpensFinalWithIt() {
        val a = edit2()
        a.click(R.id.ll_effects)
        // Row 0, None, keeps the picture's own colour.
        tile(a.findViewById(R.id.rv_effects), 0).findViewById<View>(R.id.item_effect_iv).performClick()
        idle()
        a.click(R.id.ll_text)
        enterText("Hi")
        val tsv = a.findViewById<TextStickerView>(R.id.tsv_edit2)
        val p = tsv.getCurrentSticker()!!.getMappedBoundPoints()
        // The middle of the sticker's top edge, where the view draws its border.
        val border = Pair(((p[0] + p[2]) / 2).toInt(), p[1].toInt())
        assertNotEquals(Color.TRANSPARENT, tsv.snap().getPixel(border.first, border.second))

        val next = a.save()
        assertEquals(FinalActivity::class.java.name, next.component!!.className)
        assertTrue(a.isFinishing)
        // SaveFinalBitmapTask's row comes first, then the gallery copy.
        val path = next.getStringExtra(a.getString(R.string.text_image_path))
        // The final screen gets the uri of the first row as its path.
        assertEquals(written[0].first.toString(), path)
        val saved = written[0].second.picture()
        assertEquals(colour, saved.getPixel(2, 2))
        // The border pixel is plain picture colour in the saved file, so the border is not saved,
        // while the text inside the box is.
        assertEquals(colour, saved.getPixel(border.first, border.second))
        val box = (p[0].toInt() until p[2].toInt()).flatMap { x -> (p[1].toInt() until p[5].toInt()).map { saved.getPixel(x, it) } }
        assertTrue(box.any { it != colour })
        val gallery = written[1].second.picture()
        // The gallery copy has the same width as the saved picture.
        assertEquals(saved.width, gallery.width)

        val f = buildScreen(FinalActivity::class.java, next).setup().get()
        idle()
        // Opening the final screen writes a third row, and that row is the one shared.
        val shown = written[2].second.picture()
        assertEquals(colour, shown.getPixel(2, 2))
        f.findViewById<View>(R.id.llShare).performClick()
        val chooser = shadowOf(f).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share stream is the uri of that third row.
        assertEquals(written[2].first, share.getParcelableExtra(Intent.EXTRA_STREAM))
        // Every writer closed its stream.
        assertTrue(written.all { it.second.closed })
    }

    @Test
    fun saveWithoutPhotoPermissionAsksForItAndStays() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val a = edit2()
        a.click(R.id.ll_text)
        enterText("Hi")
        // Without the permission, saving starts only the system permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", a.save().action)
        assertFalse(a.isFinishing)
        // A single row was written, and no gallery copy followed.
        assertEquals(1, written.size)
        // The text stays editable: a drag still moves it.
        val tsv = a.findViewById<TextStickerView>(R.id.tsv_edit2)
        val x = tsv.getCurrentSticker()!!.getMappedCenterPoint().x
        val y = tsv.getCurrentSticker()!!.getMappedCenterPoint().y
        tsv.touch(MotionEvent.ACTION_DOWN, x, y, 5000)
        tsv.touch(MotionEvent.ACTION_MOVE, x + 20, y, 5000, 5050)
        tsv.touch(MotionEvent.ACTION_UP, x + 20, y, 5000, 5100)
        // The drag moved the centre 20 pixels right, within one pixel.
        assertEquals(x + 20, tsv.getCurrentSticker()!!.getMappedCenterPoint().x, 1f)
    }
}
