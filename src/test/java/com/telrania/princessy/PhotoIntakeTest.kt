/*
 * Drives the photo intake flow under Robolectric: picking a picture on the preview screen,
 * free-form cropping, erasing, magic erase, lasso, move and zoom, and handing the result to the
 * edit screen. The test pictures are PNGs written to the cache directory, mostly four solid colour
 * quadrants, so one pixel sampled in a quarter shows where that part of the picture ended up.
 * Colours are compared with a tolerance of 12, and transparency by alpha alone. Touches are built
 * as MotionEvents. Erase-screen points are mapped from bitmap pixels to view coordinates using the
 * activity's zoom and translation. Screens are chained by reading the intent each one started and
 * building the next activity from that same intent.
 */
package com.telrania.princessy

import android.Manifest.permission.READ_MEDIA_IMAGES
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import com.telrania.princessy.view.EditActivity
import com.telrania.princessy.view.EraseCropActivity
import com.telrania.princessy.view.FreeCropActivity
import com.telrania.princessy.view.MainActivity
import com.telrania.princessy.view.PreviewActivity
import org.junit.After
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Opaque ARGB colours for the quadrants. The hex literals are Long, and toInt keeps the same
 * 32-bit pattern.
 */
private const val RED = 0xFFFF0000.toInt()
private const val GREEN = 0xFF00FF00.toInt()
private const val BLUE = 0xFF0000FF.toInt()
private const val YELLOW = 0xFFFFFF00.toInt()

/**
 * Looked up on every use, so it always returns the application of the current test.
 */
private val app get() = RuntimeEnvironment.getApplication()
/**
 * The intent extra key under which one screen passes an image file path to the next.
 */
private val pathKey get() = app.getString(R.string.text_image_path)

/**
 * Runs the main-looper tasks that fall due within ms of virtual time. The default of 0 runs only
 * tasks already due.
 */
private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** A PNG the test writes: [w]x[h], drawn by [draw]. */
private fun png(name: String, w: Int, h: Int, draw: Canvas.(Paint) -> Unit): File {
    // Draws on a new ARGB bitmap and writes it to the cache directory, replacing any older file
    // with the same name.
    val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    Canvas(b).draw(Paint())
    // PNG is lossless, so the colours drawn here decode back unchanged.
    return File(app.cacheDir, name).apply { outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}

/** Four solid quadrants: red, green / blue, yellow. */
private fun quadrants(name: String, w: Int, h: Int) = png(name, w, h) { p ->
    listOf(RED, GREEN, BLUE, YELLOW).forEachIndexed { i, c ->
        p.color = c
        // Index i selects column i % 2 and row i / 2. Example with w=640 and h=940: i=2 (blue)
        // gives the rectangle from (0, 470) to (320, 940), the bottom-left quarter.
        drawRect((i % 2) * w / 2f, (i / 2) * h / 2f, (i % 2 + 1) * w / 2f, (i / 2 + 1) * h / 2f, p)
    }
}


private fun alpha(c: Int) = Color.alpha(c)

/** One finger: down at the first point, a move to each next one, up at the last. */
private fun stroke(v: View, vararg pts: Pair<Float, Float>) {
    // All events share one down time and each comes 10 ms after the one before, so with three
    // points the up is at t+30.
    val t = SystemClock.uptimeMillis()
    pts.forEachIndexed { i, (x, y) ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
        // The first point is ACTION_DOWN and every later point is ACTION_MOVE. A single point
        // therefore gives only a down and an up, which is a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, y, 0))
    }
    val (x, y) = pts.last()
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + pts.size * 10, MotionEvent.ACTION_UP, x, y, 0))
}

/**
 * Idles first, so work queued by the last action has run before the text is checked.
 */
private fun shows(a: Activity, text: String): Boolean { idle(); return a.shows(text) }

/** The next activity [a] started, past the system's permission screens. */
private fun started(a: Activity): Intent {
    // Drains the queue of started activities and skips permission-request intents. waitFor retries
    // until some other intent appears. Skipped intents are dequeued and lost.
    var next: Intent? = null
    waitFor {
        next = generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.action != ASK }
        next != null
    }
    return next!!
}

/**
 * The action of the intent Android starts to show a permission request. started() skips intents
 * with this action.
 */
private const val ASK = "android.content.pm.action.REQUEST_PERMISSIONS"

/** Opens the screen [a] started, checking it is [c]. */
private fun <T : Activity> next(a: Activity, c: Class<T>): T {
    // Fails unless the started intent names class c. It then builds that activity from the same
    // intent, so the activity receives every extra, including the image path.
    val intent = started(a)
    assertEquals(c.name, intent.component!!.className)
    return buildScreen(c, intent).setup().get().also { idle() }
}

/** What the view draws, as a bitmap. */
private fun shot(v: View): Bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

/**
 * Opens the free-crop screen on a file path passed under the image-path key, then idles.
 */
private fun freeCrop(file: File): FreeCropActivity = buildScreen(FreeCropActivity::class.java,
    Intent(app, FreeCropActivity::class.java).putExtra(pathKey, file.path)).setup().get().also { idle() }

/**
 * With request set, the erase-mode extra is added as true. In that mode done returns a result and
 * opens no next screen.
 */
private fun eraseCrop(file: File, request: Boolean = false): EraseCropActivity {
    val i = Intent(app, EraseCropActivity::class.java).putExtra(pathKey, file.path)
    if (request) i.putExtra(app.getString(R.string.text_erase_mode), true)
    return buildScreen(EraseCropActivity::class.java, i).setup().get().also { idle() }
}

/** A point on the erase screen's image view over bitmap pixel (bx, by); lines are drawn [offset] above the finger. */
private fun EraseCropActivity.at(bx: Int, by: Int, offset: Float = 10f): Pair<Float, Float> {
    // View x is the translation plus bitmap x times the zoom. View y is computed the same way plus
    // offset. Example: with zoom 0.5 and translation (20, 30), pixel (80, 120) maps to (60, 100)
    // at offset 10.
    val z = imageViewZoom
    val t = imageViewTranslation
    return (t.x + bx * z) to (t.y + by * z + offset)
}

private fun EraseCropActivity.picture(): Bitmap = findViewById<ImageView>(R.id.erase_image_view).bitmap()!!

/**
 * Idles after the click, so the click's queued work runs before the next step.
 */
private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }

/** Two fingers at (x0, 150) and (x1, 150). */
private fun two(action: Int, x0: Float, x1: Float, t: Long = SystemClock.uptimeMillis()) = MotionEvent.obtain(t, t, action, 2,
    Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
    arrayOf(MotionEvent.PointerCoords().apply { x = x0; y = 150f }, MotionEvent.PointerCoords().apply { x = x1; y = 150f }),
    0, 0, 1f, 1f, 0, 0, 0, 0)

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoIntakeTest {

    @After
    fun tearDown() = closeScreens()

    @Before
    fun setUp() = startProviders()

    @Test
    fun pickAsksForPermissionThenSavesTheResizedPhotoAndOpensFreeCrop() {
        // Permission starts out denied. The gallery button requests it with code 3, and every
        // activity started so far is a permission screen.
        shadowOf(app).denyPermissions(READ_MEDIA_IMAGES)
        val preview = buildScreen(PreviewActivity::class.java).setup().get()
        val sp = shadowOf(preview)
        preview.click(R.id.fab_gallery)
        assertEquals(3, sp.lastRequestedPermission.requestCode)
        assertTrue(generateSequence { sp.nextStartedActivityForResult }.all { it.intent.action == ASK })

        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES)
        preview.onRequestPermissionsResult(3, arrayOf(READ_MEDIA_IMAGES), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val pick = started(preview)
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        // The picker answers with a file Uri to a 640x940 quadrant PNG.
        sp.receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(quadrants("photo.png", 640, 940))))

        // The photo is saved, and the path of the saved file goes to free crop in the intent
        // extra.
        val next = started(preview)
        assertEquals(FreeCropActivity::class.java.name, next.component!!.className)
        val saved = BitmapFactory.decodeFile(next.getStringExtra(pathKey))
        val dm = preview.resources.displayMetrics
        // The saved file is resized to the display's pixel size. Red stays at the top-left quarter
        // point and yellow at the bottom-right.
        assertEquals(dm.widthPixels to dm.heightPixels, saved.width to saved.height)
        assertNear(RED, saved.getPixel(saved.width / 4, saved.height / 4), 12)
        assertNear(YELLOW, saved.getPixel(saved.width * 3 / 4, saved.height * 3 / 4), 12)
        // The preview screen finishes after it hands the photo on.
        assertTrue(preview.isFinishing)
    }

    @Test
    fun pickRefusesGifAndUndecodableFile() {
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES)
        val preview = buildScreen(PreviewActivity::class.java).setup().get()
        val sp = shadowOf(preview)
        // A real 1x1 GIF that decodes, and a ".png" that does not.
        val gif = File(app.cacheDir, "anim.gif").apply {
            writeBytes(byteArrayOf(71, 73, 70, 56, 57, 97, 1, 0, 1, 0, -128, 0, 0, -1, 0, 0, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 68, 1, 0, 59))
        }
        // The GIF decodes, so the screen refuses it for its format and not because decoding
        // failed.
        assertTrue(BitmapFactory.decodeFile(gif.path) != null)
        val broken = File(app.cacheDir, "broken.png").apply { writeText("not a picture") }
        // Both files take the same path. The message must be absent before the pick and shown
        // after it. The 5 s of idle lets it disappear before the next round checks for its
        // absence.
        for (file in listOf(gif, broken)) {
            assertFalse(shows(preview, "Unsupported image"))
            preview.click(R.id.fab_gallery)
            sp.receiveResult(started(preview), Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            assertTrue(shows(preview, "Unsupported image"))
            idle(5000)
        }
        // Neither file opens another screen, and the preview screen stays open.
        assertNull(sp.peekNextStartedActivity())
        assertFalse(preview.isFinishing)
    }

    @Test
    fun freeCropCropsToTheDrawnPathSavesAndOpensEraseCrop() {
        val crop = freeCrop(quadrants("crop.png", 320, 470))
        crop.click(R.id.image_instruction)
        val fcv = crop.findViewById<View>(R.id.fcv)
        // Stroke points are fractions of the crop view's size, so the path lands in the same place
        // however the view is laid out.
        val (w, h) = fcv.width.toFloat() to fcv.height.toFloat()
        // Around the red quarter, closed on lift.
        stroke(fcv, w * .05f to h * .05f, w * .45f to h * .05f, w * .45f to h * .45f, w * .05f to h * .45f)
        // Lifting the finger closes the path, and the screen prompts the user to crop.
        assertTrue(shows(crop, "Click on Crop Button..."))
        // Blur is applied before the crop, and the shot records the blurred edge for the
        // comparison after saving.
        crop.click(R.id.ll_blur)
        val preview = shot(fcv)
        // A point on the path's left edge, at the middle height of the red quarter, where blur
        // changes the alpha.
        val edge = (w * .05f).toInt() to (h * .25f).toInt()
        shadowOf(crop).clickMenuItem(R.id.action_crop)

        val next = started(crop)
        assertEquals(EraseCropActivity::class.java.name, next.component!!.className)
        val out = BitmapFactory.decodeFile(next.getStringExtra(pathKey))
        // The output has the crop view's size. Red inside the path remains, and the green and
        // yellow areas outside it are fully transparent.
        assertEquals(fcv.width to fcv.height, out.width to out.height)
        assertNear(RED, out.getPixel(out.width / 4, out.height / 4), 12)
        assertEquals(0, alpha(out.getPixel(out.width * 3 / 4, out.height * 3 / 4)))
        assertEquals(0, alpha(out.getPixel(out.width * 3 / 4, out.height / 4)))
        // The blurred edge is saved as previewed.
        assertEquals(alpha(preview.getPixel(edge.first, edge.second)), alpha(out.getPixel(edge.first, edge.second)))
        // The crop screen finishes after it opens the erase screen.
        assertTrue(crop.isFinishing)
    }

    @Test
    fun freeCropFlipRotateBlurOnlyAfterPathResetAndBackDialog() {
        val crop = freeCrop(quadrants("tools.png", 320, 470))
        val fcv = crop.findViewById<View>(R.id.fcv)
        val bar = crop.findViewById<SeekBar>(R.id.sb_blur)
        // Before any path exists, blur shows only a prompt and leaves the blur slider hidden.
        crop.click(R.id.ll_blur)
        assertTrue(shows(crop, "Please Crop the Image..."))
        assertEquals(View.GONE, bar.visibility)

        // After flip, green is at the top-left quarter point.
        crop.click(R.id.ll_flip)
        shot(fcv).let { assertNear(GREEN, it.getPixel(it.width / 4, it.height / 4), 12) }
        crop.click(R.id.ll_rotate)
        // After rotate, the view is wider than tall. The quarter colours show the new orientation.
        val turned = shot(fcv)
        assertTrue(turned.width > turned.height)
        assertNear(BLUE, turned.getPixel(turned.width / 4, turned.height / 4), 12)
        assertNear(RED, turned.getPixel(turned.width * 3 / 4, turned.height / 4), 12)

        val (w, h) = fcv.width.toFloat() to fcv.height.toFloat()
        // A rectangle over the middle half of the view in both directions.
        stroke(fcv, w * .25f to h * .25f, w * .75f to h * .25f, w * .75f to h * .75f, w * .25f to h * .75f)
        // With a path drawn, blur shows its slider. Outside the path the shot is transparent, 10
        // px inside the left edge the alpha is partial (60..230), and at the centre it is almost
        // opaque.
        crop.click(R.id.ll_blur)
        assertEquals(View.VISIBLE, bar.visibility)
        val nearEdge = (w * .25f + 10).toInt() to (h / 2).toInt()
        shot(fcv).let {
            assertEquals(0, alpha(it.getPixel(1, 1)))
            assertTrue(alpha(it.getPixel(nearEdge.first, nearEdge.second)) in 60..230)
            assertTrue(alpha(it.getPixel(it.width / 2, it.height / 2)) > 245)
        }
        // Setting progress 2 brings the same near-edge point to an alpha above 250.
        bar.progress = 2
        shot(fcv).let { assertTrue(alpha(it.getPixel(nearEdge.first, nearEdge.second)) > 250) }

        // Reset removes the path and its transparency but keeps the rotation: the corner pixel is
        // blue again.
        crop.click(R.id.ll_reset)
        shot(fcv).let { assertNear(BLUE, it.getPixel(1, 1), 12) }

        // Back must show the exit dialog.
        crop.backShowsExitDialog()
    }

    @Test
    fun eraseStrokeClearsPixelsUndoRedoAndRestoreBringsThemBack() {
        val erase = eraseCrop(quadrants("erase.png", 640, 940))
        val iv = erase.findViewById<View>(R.id.erase_image_view)
        // A horizontal stroke along working-picture row 120 crosses the red area. Pixel (80, 120)
        // becomes transparent, and blue below and green to the right stay as they were.
        stroke(iv, erase.at(40, 120), erase.at(80, 120), erase.at(120, 120))
        assertEquals(0, alpha(erase.picture().getPixel(80, 120)))
        assertNear(BLUE, erase.picture().getPixel(80, 350), 12)
        assertNear(GREEN, erase.picture().getPixel(280, 120), 12)

        // Undo brings the red back, and redo clears it again.
        erase.click(R.id.ll_undo)
        assertNear(RED, erase.picture().getPixel(80, 120), 12)
        erase.click(R.id.ll_redo)
        assertEquals(0, alpha(erase.picture().getPixel(80, 120)))

        // In restore mode, a stroke over the same spot brings the red back. The colour is checked
        // after switching back to erase.
        erase.click(R.id.ll_restore)
        stroke(iv, erase.at(60, 120), erase.at(80, 120), erase.at(100, 120))
        erase.click(R.id.ll_erase)
        assertNear(RED, erase.picture().getPixel(80, 120), 12)
    }

    @Test
    fun undoKeepsTheLastTenStrokesAndANewStrokeDropsRedo() {
        val erase = eraseCrop(quadrants("undo.png", 640, 940))
        val size = erase.findViewById<SeekBar>(R.id.sb_size)
        // A tap at the bar's left padding sets its progress to 0.
        stroke(size, size.paddingLeft.toFloat() to size.height / 2f)
        assertEquals(0, size.progress)
        val iv = erase.findViewById<View>(R.id.erase_image_view)
        // Eleven rows, 20, 60 and so on up to 420, each 40 px apart, one stroke per row.
        val rows = (0..10).map { 20 + it * 40 }
        rows.forEach { stroke(iv, erase.at(100, it), erase.at(120, it)) }
        assertTrue(rows.all { alpha(erase.picture().getPixel(110, it)) == 0 })

        // Eleven undos against a ten-step history. Undo ends up disabled.
        repeat(11) { erase.click(R.id.ll_undo) }
        assertFalse(erase.findViewById<View>(R.id.ll_undo).isEnabled)
        // The oldest stroke went past the limit and stays; the ten others come back.
        assertEquals(0, alpha(erase.picture().getPixel(110, rows[0])))
        rows.drop(1).forEach { assertEquals(255, alpha(erase.picture().getPixel(110, it))) }

        // Redo applies the rows[1] stroke again.
        erase.click(R.id.ll_redo)
        assertEquals(0, alpha(erase.picture().getPixel(110, rows[1])))
        // A new stroke clears the redo history, so the next redo leaves rows[2] opaque.
        stroke(iv, erase.at(250, 300), erase.at(270, 300))
        erase.click(R.id.ll_redo)
        assertEquals(255, alpha(erase.picture().getPixel(110, rows[2])))
    }

    @Test
    fun magicEraseClearsTheTouchedColourWithinTheThreshold() {
        // The left half holds a (top) and near (bottom), and the right half is far. near differs
        // from a by (20, 20, 10) per channel, and far differs from a by 40 in red only.
        val a = Color.rgb(200, 40, 40)
        val near = Color.rgb(220, 60, 30)
        val far = Color.rgb(160, 40, 40)
        val erase = eraseCrop(png("magic.png", 640, 940) { p ->
            p.color = a; drawRect(0f, 0f, 320f, 470f, p)
            p.color = near; drawRect(0f, 470f, 320f, 940f, p)
            p.color = far; drawRect(320f, 0f, 640f, 940f, p)
        })
        // Magic-erase mode. A zero offset puts the tap exactly on pixel (80, 120).
        erase.click(R.id.ll_magic_erase)
        val (x, y) = erase.at(80, 120, 0f)
        stroke(erase.findViewById(R.id.erase_image_view), x to y)
        // Idling 500 ms lets the fill's queued work complete before pixels are read.
        idle(500)
        val pic = erase.picture()
        // Both shades on the left go, up to the picture's edge column.
        listOf(80 to 120, 80 to 350, 0 to 120).forEach { (px, py) -> assertEquals(0, alpha(pic.getPixel(px, py))) }
        // The far colour survives at the default threshold, including the picture's last column.
        assertNear(far, pic.getPixel(240, 120), 12)
        assertNear(far, pic.getPixel(pic.width - 1, 120), 12)

        // Raising the threshold to 45 redoes the fill from the same point, now taking the far colour too.
        val bar = erase.findViewById<SeekBar>(R.id.sb_threshold)
        // A tap at 90% of the track, measured between the paddings, sets progress 45. The fill is
        // redone from the last touch point.
        val bx = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * 0.9f
        stroke(bar, bx to bar.height / 2f)
        assertEquals(45, bar.progress)
        idle(500)
        listOf(240, pic.width - 1).forEach { assertEquals(0, alpha(erase.picture().getPixel(it, 120))) }
    }

    @Test
    fun lassoKeepsOnlyTheTracedAreaAndResetReturnsThePicture() {
        val erase = eraseCrop(quadrants("lasso.png", 640, 940))
        // Crop mode turns a stroke into a lasso. The last point comes back close to the first,
        // which closes the shape.
        erase.click(R.id.ll_crop)
        stroke(erase.findViewById(R.id.erase_image_view),
            erase.at(40, 40), erase.at(280, 40), erase.at(280, 430), erase.at(40, 430), erase.at(40, 45))
        val pic = erase.picture()
        assertNear(RED, pic.getPixel(100, 100), 12)
        assertNear(YELLOW, pic.getPixel(220, 400), 12)
        // Points outside the traced rectangle become transparent: a corner, a point at the middle
        // of the picture, and a point below the lasso.
        listOf(10 to 10, 310 to 235, 160 to 460).forEach { (px, py) -> assertEquals(0, alpha(pic.getPixel(px, py))) }

        // A lasso given up for a pinch leaves nothing behind: the next one keeps only its own area.
        val iv = erase.findViewById<View>(R.id.erase_image_view)
        // This lasso gets a down and several moves but no up. A second finger then goes down, and
        // the final up ends the gesture.
        val t = SystemClock.uptimeMillis()
        listOf(erase.at(180, 50), erase.at(270, 50), erase.at(270, 200), erase.at(180, 200)).forEachIndexed { i, (x, y) ->
            iv.dispatchTouchEvent(MotionEvent.obtain(t, t, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, x, y, 0))
        }
        // Pointer index 1 goes down, encoded in the index bits of the action.
        iv.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300f, 330f))
        iv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300f, 150f, 0))
        // The new lasso covers 50..150 by 50..200. Pixel (220, 120) lies only inside the abandoned
        // lasso, so it turns transparent.
        stroke(iv, erase.at(50, 50), erase.at(150, 50), erase.at(150, 200), erase.at(50, 200), erase.at(50, 55))
        assertNear(RED, erase.picture().getPixel(100, 100), 12)
        assertEquals(0, alpha(erase.picture().getPixel(220, 120)))

        // Reset asks for confirmation. Its negative button is the one that resets here: the full
        // picture returns and undo is disabled.
        erase.click(R.id.ll_reset)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertNear(RED, erase.picture().getPixel(10, 10), 12)
        assertFalse(erase.findViewById<View>(R.id.ll_undo).isEnabled)
    }

    @Test
    fun moveDragsAndPinchZoomsThePicture() {
        val erase = eraseCrop(quadrants("move.png", 640, 940))
        // In move mode, a drag of (+30, +20) translates the view by the same amounts.
        erase.click(R.id.ll_move)
        val iv = erase.findViewById<View>(R.id.erase_image_view)
        stroke(iv, 100f to 100f, 130f to 120f)
        assertEquals(30f, iv.translationX, 0.5f)
        assertEquals(20f, iv.translationY, 0.5f)

        // The fingers start 100 px apart and spread to 200 px apart, so the view scales by 2. Both
        // stay on y=150, so there is no rotation.
        val t = SystemClock.uptimeMillis()
        iv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 150f, 0))
        iv.dispatchTouchEvent(two(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 200f))
        iv.dispatchTouchEvent(two(MotionEvent.ACTION_MOVE, 50f, 250f))
        assertEquals(2f, iv.scaleX, 0.01f)
        assertEquals(0f, iv.rotation, 0.01f)
    }

    @Test
    fun doneSavesTheFullResolutionOutputAndOpensEdit() {
        val erase = eraseCrop(quadrants("done.png", 640, 940))
        stroke(erase.findViewById(R.id.erase_image_view), erase.at(40, 120), erase.at(80, 120), erase.at(120, 120))
        // Done saves an output the size of the 640x940 source. The erased spot shows at (160,
        // 240), twice the working-picture point (80, 120) the stroke passed through.
        erase.click(R.id.ll_done)
        val next = started(erase)
        assertEquals(EditActivity::class.java.name, next.component!!.className)
        val out = BitmapFactory.decodeFile(next.getStringExtra(pathKey))
        assertEquals(640 to 940, out.width to out.height)
        assertEquals(0, alpha(out.getPixel(160, 240)))
        assertNear(RED, out.getPixel(40, 440), 12)
        assertNear(YELLOW, out.getPixel(480, 700), 12)
        assertTrue(erase.isFinishing)
    }

    @Test
    fun requestModeReturnsTheSavedPathAsResult() {
        // Request mode: done returns RESULT_OK with the saved path in the result intent and starts
        // no activity.
        val erase = eraseCrop(quadrants("request.png", 640, 940), request = true)
        erase.click(R.id.ll_done)
        // The screen does not finish within the click's idle, so the test polls until it does.
        waitFor { erase.isFinishing }
        assertNull(shadowOf(erase).peekNextStartedActivity())
        assertEquals(Activity.RESULT_OK, shadowOf(erase).resultCode)
        val out = BitmapFactory.decodeFile(shadowOf(erase).resultIntent.getStringExtra(pathKey))
        assertEquals(640 to 940, out.width to out.height)
    }

    @Test
    fun madeUpPhotoRunsFromMainThroughPreviewFreeCropAndEraseCropToEdit() {
        // The full flow: start opens the preview, the gallery pick opens free crop, the crop opens
        // the erase screen, and done opens the edit screen.
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES)
        val main = buildScreen(MainActivity::class.java).setup().get()
        main.click(R.id.btn_start)
        val preview = next(main, PreviewActivity::class.java)
        preview.click(R.id.fab_gallery)
        val sp = shadowOf(preview)
        sp.receiveResult(started(preview), Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(quadrants("flow.png", 640, 940))))

        val crop = next(preview, FreeCropActivity::class.java)
        val fcv = crop.findViewById<View>(R.id.fcv)
        val (w, h) = fcv.width.toFloat() to fcv.height.toFloat()
        // The path covers the full width of the 5%..45% height band, so only that band of red and
        // green reaches the erase screen.
        stroke(fcv, w * .05f to h * .05f, w * .95f to h * .05f, w * .95f to h * .45f, w * .05f to h * .45f)
        shadowOf(crop).clickMenuItem(R.id.action_crop)

        val erase = next(crop, EraseCropActivity::class.java)
        // A short stroke in the working picture near the top clears a spot that the edit screen
        // then shows as transparent.
        stroke(erase.findViewById(R.id.erase_image_view), erase.at(150, 60), erase.at(160, 60), erase.at(170, 60))
        erase.click(R.id.ll_done)

        val edit = next(erase, EditActivity::class.java)
        val shown = edit.findViewById<ImageView>(R.id.iv_main).bitmap()!!
        // The edit screen shows red left of centre. The bottom area, outside the crop path, is
        // transparent.
        assertNear(RED, shown.getPixel(shown.width / 4, shown.height * 3 / 10), 12)
        assertEquals(0, alpha(shown.getPixel(shown.width / 2, shown.height / 8)))
        assertEquals(0, alpha(shown.getPixel(shown.width / 2, shown.height * 3 / 4)))
    }
}
