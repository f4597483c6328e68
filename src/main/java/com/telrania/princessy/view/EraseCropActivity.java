/*
 * An Android screen that decodes an image from a path passed in the launching Intent, scales it to
 * the display, and lets the user remove pixels in several ways: brush strokes, a lasso outline, or
 * a tolerance-based flood fill. Removed areas can be painted back from the scaled source. Each
 * committed edit is appended to four index-aligned lists (paths, erasing tags, brush sizes, target
 * points). Undo and redo move entries between these and the redo lists, and UpdateCanvas replays
 * them over lastEditedBitmap into bitmapMaster, the bitmap shown in the EraseImageView. On Done,
 * makeHighResolutionOutput applies the edits to the full-size original and hands the result to
 * ErasePresenter, whose openEditActivity callback returns the saved path or opens EditActivity.
 */
package com.telrania.princessy.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.telrania.princessy.R;
import com.telrania.princessy.customViews.BrushView;
import com.telrania.princessy.customViews.EraseImageView;
import com.telrania.princessy.presenters.ErasePresenter;
import com.telrania.princessy.utils.HideStatusBar;
import com.telrania.princessy.utils.MultiTouchListener;
import com.telrania.princessy.utils.ProgressDialog;
import com.google.android.material.snackbar.Snackbar;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

/**
 * Implements ErasePresenter.View, so the presenter drives the progress dialog, the snackbar
 * messages and the final navigation through the overridden callbacks near the end of the class.
 */
public class EraseCropActivity extends AppCompatActivity implements ErasePresenter.View {

    private ErasePresenter mErasePresenter;
    /**
     * Read from an Intent extra in onCreate. When true, openEditActivity hands the path back as an
     * activity result instead of starting EditActivity.
     */
    private boolean mIsRequestMode;

    /**
     * Brush diameter in screen pixels. The size seek bar maps progress 0..150 to 20..170.
     * moveToPoint divides it by the current zoom to get the stroke width in bitmap pixels, so 70
     * at zoom 2 becomes 35.
     */
    private float BRUSH_SIZE = 70;
    /**
     * DRAWING_MODE picks the active tool. INITIAL_DRAWING_COUNT counts move events of the current
     * gesture up to the limit of 20. TOLERANCE is the per-channel limit used by compareColor.
     * UNDO_LIMIT caps the history length. OFFSET is subtracted from touch y so strokes land above
     * the finger.
     */
    private int DRAWING_MODE = RED, INITIAL_DRAWING_COUNT_LIMIT = 20, INITIAL_DRAWING_COUNT, TOLERANCE = 50,
            UPDATED_BRUSH_SIZE, UNDO_LIMIT = 10, OFFSET = 10;
    /**
     * Subtracted from touch y before a target-tool tap is mapped to a bitmap pixel, in the same
     * way OFFSET is for strokes.
     */
    private float TARGET_OFFSET;
    /**
     * NONE, RED, ZOOM are values of MODE; RED, REDRAW, TARGET_COLOR, TARGET_AREA and LASSO are
     * values of DRAWING_MODE; RED, REDRAW, TARGET and LASSO are the tags stored in erasing.
     */
    private static final int NONE = 0;
    private static final int RED = 1;
    private static final int REDRAW = 2;
    private static final int TARGET_COLOR = 3;
    private static final int TARGET_AREA = 4;
    private static final int ZOOM = 5;
    private static final int TARGET = 6;
    private static final int LASSO = 7;
    /**
     * Gesture state. It is RED from ACTION_DOWN of a drawing gesture, ZOOM while touches are
     * forwarded for panning or pinching, and NONE between gestures. Undo and redo return early
     * unless it is NONE.
     */
    private int MODE = NONE;
    /**
     * Read by setBitmap: when true, the editing base is loaded from the file written in onDestroy
     * instead of from the freshly scaled image.
     */
    private boolean wasImageSaved;
    /**
     * When true, the delayed flood fill first removes the previous TARGET entry, so a threshold
     * change replaces the last fill instead of stacking a second one.
     */
    private boolean isAsyncExecuteForThresholdChange;
    /**
     * Set only when resizeBitmapByCanvas produced a smaller copy. makeHighResolutionOutput then
     * has to scale the edits back up to the original's size.
     */
    private boolean isImageResized;
    /**
     * Set once any moved point of the current stroke falls strictly inside the bitmap. Strokes
     * drawn wholly outside it are not recorded on lift.
     */
    private boolean isTouchOnBitmap;

    /**
     * Becomes true after 20 move events of one gesture. From then on a second finger no longer
     * switches the gesture into zooming.
     */
    private boolean IS_MULTIPLE_TOUCH_ERASING;

    private EraseImageView drawingImageView;
    private BrushView brush;

    /**
     * Full-resolution decoded image; only makeHighResolutionOutput reads it after setup.
     */
    private Bitmap originalBitmap;

    /**
     * Base bitmap that UpdateCanvas replays history onto. When the history is full, the oldest
     * entry is painted into it permanently.
     */
    private Bitmap lastEditedBitmap;
    /**
     * Result built on Done and passed to the presenter.
     */
    private Bitmap highResolutionOutput;
    private Point mainViewSize;
    /**
     * The editable, displayed bitmap. It is created with lastEditedBitmap's size, which equals
     * resizedBitmap's, so both share one coordinate space.
     */
    private Bitmap bitmapMaster;

    /**
     * Current stroke or lasso outline in bitmap coordinates. On commit the object itself is stored
     * in paths and a new Path takes its place.
     */
    private Path drawingPath;

    /**
     * Canvas bound to bitmapMaster; it is recreated whenever bitmapMaster is replaced in
     * setBitmap.
     */
    private Canvas canvasMaster;
    /**
     * Stroke width in bitmap pixels for each history entry, kept index-aligned with paths.
     */
    private Vector<Integer> brushSizes = new Vector<Integer>();
    /**
     * Bitmap coordinates of the lasso's first point, recorded in moveToPoint when LASSO is active.
     */
    private int lassoStartX;
    private int lassoStartY;
    private float currentX = 0, currentY = 0;
    /**
     * Decoded in onCreate from the Intent's path and adopted as originalBitmap by loadImage.
     */
    private Bitmap receivedBitmap;

    /**
     * ERASING FOR
     * RED -> ERASING
     * REDRAW -> REDRAW
     **/
    private Vector<Integer> erasing = new Vector<Integer>();

    /**
     * Display-sized copy of the original that is never edited. It is the source for restore
     * strokes, for the green restore preview, for undoing a fill, and for reset.
     */
    private Bitmap resizedBitmap;
    /**
     * When true, every touch is forwarded to the image view for zooming; each tool button sets it
     * back to false.
     */
    private boolean isPanning = false;

    private int density;
    /**
     * Set from the display size in setUiSize and used as the box that resizeBitmapByCanvas fits
     * the image into.
     */
    private int imageViewWidth;
    private int imageViewHeight;
    private TextView mTvErase;
    private ImageView mIvErase;
    private TextView mTvRestore;
    private ImageView mIvRestore;
    private TextView mTvReset;
    private ImageView mIvReset;
    private TextView mTvUndo;
    private ImageView mIvUndo;
    private TextView mTvRedo;
    private ImageView mIvRedo;
    private LinearLayout mLlErase;
    private LinearLayout mLlRestore;
    private LinearLayout mLlReset;
    private LinearLayout mLlUndo;
    private LinearLayout mLlRedo;
    private LinearLayout mLlDone;
    private LinearLayout mLlSeekBar;
    private LinearLayout mLlSbThreshold;
    /**
     * Redo lists mirror the four history lists. Undo pushes onto their ends and redo pops from
     * their ends, so they stay aligned with each other.
     */
    private Vector<Integer> redoBrushSizes = new Vector<>();
    private Vector<Integer> redoErasing = new Vector<>();
    private TextView mTvDone;
    private ImageView mIvDone;
    private LinearLayout mLlCrop;
    private ImageView mIvCrop;
    private TextView mTvCrop;
    private ImageView mIvMagicErase;
    private LinearLayout mLlMagicErase;
    private TextView mTvMagicErase;
    private TextView mTvMove;
    private LinearLayout mLlMove;
    private ImageView mIvMove;
    /**
     * True while the move tool owns the image view's touch listener; setHighlight clears it.
     */
    private Boolean movemode = false;

    /**
     * Pixels cleared by the current target action. Stored per history entry so replays clear
     * exactly the same pixels, whatever the tolerance later becomes.
     */
    private Vector<Point> targetPoints;
    private ArrayList<Path> paths = new ArrayList<Path>();
    private ArrayList<Path> redoPaths = new ArrayList<Path>();
    private ArrayList<Vector<Point>> redoTargetPointsArray = new ArrayList<Vector<Point>>();
    private ArrayList<Vector<Point>> targetPointsArray = new ArrayList<Vector<Point>>();
    /**
     * Written to shared preferences in onDestroy.
     */
    private int SAVE_COUNT = 0;
    private int mFocusedColor;
    private int mDeFocusedColor;

    private SeekBar mSbSize;
    private SeekBar mSbOffset;
    private SeekBar mSbThreshold;
    /**
     * Written to shared preferences only when not null.
     */
    private String imagePath;
    /**
     * True after a target tap landed on the bitmap and changed something. The threshold seek bar
     * reapplies the operation only while it is true.
     */
    private boolean isBitmapUpdated;

    /**
     * Bitmap pixel of the last accepted target tap. It is kept so that a threshold change can
     * rerun the fill from the same seed.
     */
    private int targetValueX;
    private int targetValueY;
    private ProgressBar mProgressBar;

    private ProgressDialog mProgressDialog;

    /**
     * Creates the stroke path and the target point list. onCreate calls it after loadImage and
     * before the touch listener can fire.
     */
    private void AllocateVariable() {

        drawingPath = new Path();
        targetPoints = new Vector<Point>();
    }

    /**
     * Scanline flood fill from pt. Each dequeued point that still matches walks left (w) and right
     * (e) along its row. The walk sets each matching pixel to the replacement, records it in
     * targetPoints, and queues matching pixels directly above and below. Matching always compares
     * with the seed colour, so tolerance is measured from the tapped pixel, not from neighbours.
     * With the replacement the caller passes, Color.TRANSPARENT, filled pixels stop matching in
     * compareColor, which is what lets the loop end.
     */
    private void FloodFill(Bitmap bmp, Point pt, int targetColor, int replacementColor) {
        // Validate that the target color isnt already replaced
        if (targetColor == Color.TRANSPARENT) {
            isBitmapUpdated = false;
            return;
        }
        Queue<Point> q = new LinkedList<Point>();
        q.add(pt);
        while (q.size() > 0) {
            Point n = q.poll();
            // A point can be queued several times before its row is filled; this recheck skips the
            // copies that were already cleared.
            if (compareColor(bmp.getPixel(n.x, n.y), targetColor)) {
                // e starts one column to the right, so the seed column is handled only by the
                // leftward walk.
                Point w = new Point(n.x, n.y), e = new Point(n.x + 1, n.y);
                while (w.x >= 0 && compareColor(bmp.getPixel(w.x, w.y), targetColor)) {
                    bmp.setPixel(w.x, w.y, replacementColor);
                    targetPoints.add(new Point(w.x, w.y));
                    // Row bounds are checked before each getPixel; reading at y -1 or at the
                    // height would throw.
                    if (w.y > 0 && compareColor(bmp.getPixel(w.x, w.y - 1), targetColor)) {
                        q.add(new Point(w.x, w.y - 1));
                    }
                    if (w.y < bmp.getHeight() - 1 && compareColor(bmp.getPixel(w.x, w.y + 1), targetColor)) {
                        q.add(new Point(w.x, w.y + 1));
                    }
                    w.x--;
                }
                while (e.x < bmp.getWidth() && compareColor(bmp.getPixel(e.x, e.y), targetColor)) {
                    bmp.setPixel(e.x, e.y, replacementColor);
                    targetPoints.add(new Point(e.x, e.y));
                    if (e.y > 0 && compareColor(bmp.getPixel(e.x, e.y - 1), targetColor)) {
                        q.add(new Point(e.x, e.y - 1));
                    }
                    if (e.y < bmp.getHeight() - 1 && compareColor(bmp.getPixel(e.x, e.y + 1), targetColor)) {
                        q.add(new Point(e.x, e.y + 1));
                    }
                    e.x++;
                }
            }
        }
    }

    /**
     * Commits the current drawingPath and targetPoints as one history entry. With 10 entries
     * already stored, the oldest is first painted into lastEditedBitmap and then removed from all
     * four lists. This keeps the lists aligned and the count at 10 after the add.
     */
    private void addDrawingPathToArrayList() {
        if (paths.size() >= UNDO_LIMIT) {
            // Must run before the removals below, since it reads index 0 of the lists.
            UpdateLastEditedBitmapForUndoLimit();
            targetPointsArray.remove(0);
            paths.remove(0);
            erasing.remove(0);
            brushSizes.remove(0);
        }
        // On the first entry, undo becomes available and redo is turned off.
        if (paths.size() == 0) {
            mLlUndo.setEnabled(true);
            mLlRedo.setEnabled(false);
        }

        // Both target tools store TARGET, because their replay only needs the recorded pixel list,
        // not how it was chosen.
        switch (DRAWING_MODE) {
            case RED:
                erasing.add(RED);
                break;
            case REDRAW:
                erasing.add(REDRAW);
                break;
            case TARGET_COLOR:
            case TARGET_AREA:
                erasing.add(TARGET);
                break;
            case LASSO:
                erasing.add(LASSO);
                break;
        }
        brushSizes.add(UPDATED_BRUSH_SIZE);
        paths.add(drawingPath);
        // A fresh Path and Vector are required because the stored entry keeps references to the
        // old objects; reusing them would alter history.
        drawingPath = new Path();
        targetPointsArray.add(targetPoints);
        targetPoints = new Vector<Point>();
    }

    /**
     * Maps a tap to a bitmap pixel as (screen − translation) / zoom. For example, x 500 with
     * translation 100 at zoom 2 gives pixel 200. Only taps inside the bitmap store the seed and
     * start the fill; taps outside leave isBitmapUpdated false, so later threshold changes do
     * nothing.
     */
    private void applyFloodFil(float inputX, float inputY) {
        isBitmapUpdated = false;
        float mCurrentZoom = getImageViewZoom();
        inputY = inputY - TARGET_OFFSET;
        PointF mCurrentTransform = getImageViewTranslation();
        int trueX = (int) ((inputX - mCurrentTransform.x) / mCurrentZoom);
        int trueY = (int) ((inputY - mCurrentTransform.y) / mCurrentZoom);

        if (trueX >= 0 && trueX < bitmapMaster.getWidth() && trueY >= 0 && trueY < bitmapMaster.getHeight()) {
            isBitmapUpdated = true;
            targetValueX = trueX;
            targetValueY = trueY;
            // A fresh tap starts a new fill instead of replacing the previous one.
            isAsyncExecuteForThresholdChange = false;
            applyFloodFillWithProgressBar();
        }
    }

    /**
     * Blocks all window touches with FLAG_NOT_TOUCHABLE, shows the progress bar and disables the
     * threshold slider. The fill then runs 100 ms later on the main thread's Handler, which gives
     * the progress bar a chance to draw before the fill occupies the thread. After another 100 ms
     * the controls are restored.
     */
    private void applyFloodFillWithProgressBar() {
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mSbThreshold.setEnabled(false);
            new Handler().postDelayed(() -> {
                // For a threshold change, the previous fill's entry is removed and its pixels are
                // copied back from resizedBitmap, so the new fill starts from unfilled pixels.
                if (isAsyncExecuteForThresholdChange) {
                    undoForThresholdChange();
                }
                // The seed colour is read at run time, which after an undo is the restored
                // original colour.
                FloodFill(bitmapMaster, new Point(targetValueX, targetValueY), bitmapMaster.getPixel(targetValueX, targetValueY), Color.TRANSPARENT);
                // FloodFill may have cleared the flag for a transparent seed; only real fills
                // become history and discard redo.
                if (isBitmapUpdated) {
                    addDrawingPathToArrayList();
                    resetRedoPathArrays();
                    mLlUndo.setEnabled(true);
                    mLlRedo.setEnabled(false);
                }
                new Handler().postDelayed(() -> {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mSbThreshold.setEnabled(true);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }, 100);
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the pixels inside the closed lasso outline. A copy of bitmapMaster is taken,
     * bitmapMaster is cleared, and the path is filled with an opaque paint; filling implicitly
     * closes the outline. The copy is then drawn with SRC_IN, so it survives only where the fill
     * left coverage.
     */
    private void applyLasso() {
        Bitmap tempBitmap = bitmapMaster.copy(bitmapMaster.getConfig(), true);
        Canvas tempCanvas = new Canvas(tempBitmap);
        tempCanvas.drawBitmap(bitmapMaster, 0, 0, null);
        canvasMaster.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint paintLasso = new Paint();
        paintLasso.setAntiAlias(true);
        canvasMaster.drawPath(drawingPath, paintLasso);
        paintLasso.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvasMaster.drawBitmap(tempBitmap, 0, 0, paintLasso);
        drawingImageView.invalidate();
    }

    /**
     * Removes every pixel in the whole bitmap whose colour is within TOLERANCE of the tapped
     * pixel, not just a connected region. A history entry is added, and redo is discarded, only if
     * at least one pixel changed; tapping a transparent pixel does nothing.
     */
    private void applyRePlaceColor(float inputX, float inputY) {
        isBitmapUpdated = false;
        float mCurrentZoom = getImageViewZoom();
        inputY = inputY - TARGET_OFFSET;
        PointF mCurrentTransform = getImageViewTranslation();
        int trueX = (int) ((inputX - mCurrentTransform.x) / mCurrentZoom);
        int trueY = (int) ((inputY - mCurrentTransform.y) / mCurrentZoom);

        if (trueX >= 0 && trueX < bitmapMaster.getWidth() && trueY >= 0 && trueY < bitmapMaster.getHeight()) {
            if (bitmapMaster.getPixel(trueX, trueY) != Color.TRANSPARENT) {
                targetValueX = trueX;
                targetValueY = trueY;
                replaceColorOfBitmap(bitmapMaster, bitmapMaster.getPixel(trueX, trueY),
                        Color.TRANSPARENT);
                if (targetPoints.size() != 0) {
                    isBitmapUpdated = true;
                    if (redoPaths.size() > 0) {
                        resetRedoPathArrays();
                    }
                    addDrawingPathToArrayList();
                }
            }
        }
    }

    /**
     * Redraws the whole current path on each move event. For RED, a transparent colour with the
     * SRC mode writes alpha 0 into the pixels; the default mode would blend transparent over them
     * and change nothing. For REDRAW, a BitmapShader of resizedBitmap paints the unedited pixels
     * back at the same coordinates, since both bitmaps share origin and size.
     */
    private void drawOnTouchMove() {
        Paint paint = new Paint();
        switch (DRAWING_MODE) {
            case REDRAW:
                paint.setStrokeWidth(UPDATED_BRUSH_SIZE);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                Shader shader = new BitmapShader(resizedBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                paint.setColor(Color.WHITE);
                paint.setShader(shader);
                break;
            case RED:
                paint.setStrokeWidth(UPDATED_BRUSH_SIZE);
                paint.setColor(Color.TRANSPARENT);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                break;
            default:
                break;
        }
        canvasMaster.drawPath(drawingPath, paint);
        drawingImageView.invalidate();
    }

    /**
     * When coming from REDRAW with history present, UpdateCanvas rebuilds bitmapMaster from
     * history. DRAWING_MODE is already RED at that point, so the green restore tint is not
     * redrawn.
     */
    private void eraseBtnClicked() {
        mLlSbThreshold.setVisibility(View.GONE);
        setHighlight(1);
        mLlSeekBar.setVisibility(View.VISIBLE);
        if (DRAWING_MODE == REDRAW) {
            DRAWING_MODE = RED;
            if (paths.size() > 0) {
                UpdateCanvas(false);
            }
        }
        isPanning = false;
        DRAWING_MODE = RED;
        brush.setMode(1);
        brush.invalidate();
    }

    /**
     * Resets zoom only between gestures.
     */
    private void fitBtnClicked() {
        if (MODE == NONE) {
            drawingImageView.resetZoom();
        }
    }

    /**
     * Leaving REDRAW replays history with DRAWING_MODE already LASSO, which removes the green
     * restore tint before lasso cutting.
     */
    private void lassoBtnClicked() {
        mLlSbThreshold.setVisibility(View.GONE);
        setHighlight(2);
        mLlSeekBar.setVisibility(View.VISIBLE);
        if (DRAWING_MODE == REDRAW) {
            DRAWING_MODE = LASSO;
            UpdateCanvas(false);
        }
        isPanning = false;
        DRAWING_MODE = LASSO;
        brush.setMode(3);
        brush.invalidate();
    }

    /**
     * Extends the stroke to the touch point, with y shifted up by OFFSET and mapped through zoom
     * and translation. The move counter stops at 20 and then enables multi-touch erasing. The
     * inside-bitmap test is strict, so points on row 0 or column 0 do not count.
     */
    private void lineToPoint(Bitmap bitmap, float x, float y) {
        if (INITIAL_DRAWING_COUNT < INITIAL_DRAWING_COUNT_LIMIT) {
            INITIAL_DRAWING_COUNT++;
            if (INITIAL_DRAWING_COUNT == INITIAL_DRAWING_COUNT_LIMIT) {
                IS_MULTIPLE_TOUCH_ERASING = true;
            }
        }

        float mCurrentZoom = getImageViewZoom();
        y = y - OFFSET;
        PointF mCurrentTransform = getImageViewTranslation();
        int trueX = (int) ((x - mCurrentTransform.x) / mCurrentZoom);
        int trueY = (int) ((y - mCurrentTransform.y) / mCurrentZoom);

        if (!isTouchOnBitmap && trueX > 0 && trueX < bitmap.getWidth() && trueY > 0 && trueY < bitmap.getHeight()) {
            isTouchOnBitmap = true;
        }
        drawingPath.lineTo(trueX, trueY);
    }

    /**
     * Recycles any previous bitmaps and adopts receivedBitmap as the original. wasImageSaved is
     * cleared so setBitmap starts from the scaled image rather than the stored file.
     */
    private void loadImage() {
        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap = null;
        }

        if (resizedBitmap != null) {
            resizedBitmap.recycle();
            resizedBitmap = null;
        }
        if (bitmapMaster != null) {
            bitmapMaster.recycle();
            bitmapMaster = null;
        }
        originalBitmap = receivedBitmap;
        wasImageSaved = false;
        fitBtnClicked();
        setBitmap();
    }

    /**
     * When the image was scaled, a full-size mask is built: it is filled white, then bitmapMaster
     * is stretched over it with DST_OUT, leaving white only where bitmapMaster is transparent. The
     * original is then drawn and the mask is applied with DST_OUT, so full-resolution pixels
     * remain where bitmapMaster was opaque. Colours come from the original, only the coverage
     * comes from bitmapMaster. When the image was not scaled, bitmapMaster is copied as is.
     */
    private void makeHighResolutionOutput() {
        if (isImageResized) {
            Bitmap sideBySide = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
            Canvas mBitmapCanvas = new Canvas(sideBySide);
            Paint paintBackground = new Paint();
            paintBackground.setColor(Color.argb(255, 255, 255, 255));
            Rect rectBitmapMaster = new Rect(0, 0, bitmapMaster.getWidth(), bitmapMaster.getHeight());
            Rect rectOriginalImage = new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
            mBitmapCanvas.drawRect(rectOriginalImage, paintBackground);
            paintBackground.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            mBitmapCanvas.drawBitmap(bitmapMaster, rectBitmapMaster, rectOriginalImage, paintBackground);
            highResolutionOutput = null;
            highResolutionOutput = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
            Canvas mCanvas = new Canvas(highResolutionOutput);
            mCanvas.drawBitmap(originalBitmap, 0, 0, null);
            Paint mPaint = new Paint();
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            mCanvas.drawBitmap(sideBySide, 0, 0, mPaint);
        } else {
            highResolutionOutput = null;
            highResolutionOutput = bitmapMaster.copy(bitmapMaster.getConfig(), true);
        }
    }

    /**
     * Hands touch handling to MultiTouchListener. The drawing listener comes back the next time
     * setHighlight runs, since it calls setErase.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void moveBtnClicked() {
        this.movemode = true;
        mLlSeekBar.setVisibility(View.GONE);
        setHighlight(8);
        drawingImageView.setOnTouchListener(new MultiTouchListener(null));
    }

    /**
     * Starts a stroke at the mapped bitmap point and discards redo, because a new edit makes it
     * stale. The stroke width is fixed for the whole stroke from the zoom at touch-down, for
     * example 70 / 2 = 35, so the drawn width matches the on-screen brush.
     */
    private void moveToPoint(float x, float y) {
        float mCurrentZoom = getImageViewZoom();
        y = y - OFFSET;
        if (redoPaths.size() > 0) {
            resetRedoPathArrays();
        }
        PointF mCurrentTransform = getImageViewTranslation();
        int trueX = (int) ((x - mCurrentTransform.x) / mCurrentZoom);
        int trueY = (int) ((y - mCurrentTransform.y) / mCurrentZoom);

        drawingPath.moveTo(trueX, trueY);

        if (DRAWING_MODE == LASSO) {
            lassoStartX = trueX;
            lassoStartY = trueY;
        }
        UPDATED_BRUSH_SIZE = (int) (BRUSH_SIZE / mCurrentZoom);
    }

    /**
     * Builds the restore preview: a snapshot of bitmapMaster is taken, resizedBitmap is drawn
     * underneath, a green tint with alpha 150 is laid over, and the snapshot goes back on top.
     * Erased areas thus show the tinted original. Skipped when already in REDRAW so the tint is
     * not stacked twice.
     */
    private void onRestoreClick() {
        setHighlight(3);
        mLlSeekBar.setVisibility(View.GONE);
        mLlSbThreshold.setVisibility(View.GONE);
        if (DRAWING_MODE != REDRAW) {
            Bitmap copyBitmap = bitmapMaster.copy(bitmapMaster.getConfig(), false);
            canvasMaster.drawBitmap(resizedBitmap, 0, 0, null);
            canvasMaster.drawColor(Color.argb(150, 0, 255, 20));
            canvasMaster.drawBitmap(copyBitmap, 0, 0, null);
        }
        isPanning = false;
        DRAWING_MODE = REDRAW;
        brush.setMode(1);
        brush.invalidate();
    }

    /**
     * Moves the newest redo entry from each redo list back onto the end of history and replays it.
     * Redo is disabled when the last entry is taken.
     */
    private void redoBtnClicked() {
        setHighlight(6);
        mLlSeekBar.setVisibility(View.GONE);
        mLlSbThreshold.setVisibility(View.GONE);
        if (MODE != NONE)
            return;
        isBitmapUpdated = false;
        int redoCount = redoPaths.size();
        if (redoCount != 0) {
            if (redoCount == 1) {
                mLlRedo.setEnabled(false);
            }
            targetPointsArray.add(redoTargetPointsArray.remove(redoCount - 1));
            paths.add(redoPaths.remove(redoCount - 1));
            erasing.add(redoErasing.remove(redoCount - 1));
            brushSizes.add(redoBrushSizes.remove(redoCount - 1));
            if (!mLlUndo.isEnabled()) {
                mLlUndo.setEnabled(true);
            }
            UpdateCanvas(false);
        }
    }

    /**
     * Asks before resetting. Confirming clears both history and redo and sets bitmapMaster and
     * lastEditedBitmap back to resizedBitmap. This also discards entries already merged into
     * lastEditedBitmap by the undo limit.
     */
    private void resetBtnClicked() {
        setHighlight(4);
        mLlSeekBar.setVisibility(View.GONE);
        mLlSbThreshold.setVisibility(View.GONE);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Warning!");
        alertDialog.setMessage("Progress will be lost. Are you sure?");
        alertDialog.setNeutralButton("No", (dialog, which) -> {
            dialog.cancel();
        });
        alertDialog.setNegativeButton("Yes", (dialog, which) -> {
            resetPathArrays();
            canvasMaster.drawBitmap(resizedBitmap, 0, 0, null);
            if (lastEditedBitmap != null) {
                lastEditedBitmap.recycle();
                lastEditedBitmap = null;
            }
            lastEditedBitmap = resizedBitmap.copy(resizedBitmap.getConfig(), true);
            drawingImageView.invalidate();
            mLlUndo.setEnabled(false);
            mLlRedo.setEnabled(false);
            isBitmapUpdated = false;
        });
        alertDialog.show();
    }

    /**
     * Clears history and redo together and disables both buttons, keeping all eight lists empty
     * and aligned.
     */
    private void resetPathArrays() {
        mLlUndo.setEnabled(false);
        mLlRedo.setEnabled(false);
        targetPointsArray.clear();
        redoTargetPointsArray.clear();
        paths.clear();
        brushSizes.clear();
        erasing.clear();
        redoPaths.clear();
        redoBrushSizes.clear();
        redoErasing.clear();
    }

    /**
     * Called when a new edit is made, since redoing old entries on top of it would no longer
     * match.
     */
    private void resetRedoPathArrays() {
        mLlRedo.setEnabled(false);
        redoTargetPointsArray.clear();
        redoPaths.clear();
        redoBrushSizes.clear();
        redoErasing.clear();
    }

    /**
     * Fits the image to the display by its longer side. A 4000×3000 image on a 1080-wide screen
     * has ratio 1.33, so it becomes 1080×810 at scale 0.27. If either new side would exceed the
     * original, as with 800×600, the original object itself is returned and isImageResized stays
     * false.
     */
    private Bitmap resizeBitmapByCanvas() {
        float widthOriginal = originalBitmap.getWidth();
        float heightOriginal = originalBitmap.getHeight();
        float ratioOriginal = widthOriginal / heightOriginal;
        float widthNew, heightNew;

        if (ratioOriginal > 1) {
            widthNew = imageViewWidth;
            heightNew = imageViewWidth * heightOriginal / widthOriginal;
        } else {
            heightNew = imageViewHeight;
            widthNew = imageViewHeight * widthOriginal / heightOriginal;
        }
        if (widthNew > widthOriginal || heightNew > heightOriginal) {
            return originalBitmap;
        }
        Bitmap newbmp = Bitmap.createBitmap((int) widthNew, (int) heightNew, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newbmp);
        float scale = (widthNew) / (widthOriginal);
        Matrix m = new Matrix();
        m.postTranslate(0, ((heightNew - (heightOriginal * scale)) / 2));
        // preScale applies the scale before the vertical translation. Both sides come from the
        // same ratio, so the centring offset is zero apart from float rounding.
        m.preScale(scale, scale);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(originalBitmap, m, paint);
        isImageResized = true;
        return newbmp;
    }

    /**
     * The order matters: the scaled image is made first, then the editing base is chosen.
     * bitmapMaster is then created at the base's size and painted with it, shown in the view, and
     * history is cleared. Decoded bitmaps are copied to mutable ARGB_8888 because later setPixel
     * and Canvas calls need mutable pixels.
     */
    private void setBitmap() {
        isImageResized = false;

        if (resizedBitmap != null) {
            resizedBitmap.recycle();
            resizedBitmap = null;
        }
        if (bitmapMaster != null) {
            bitmapMaster.recycle();
            bitmapMaster = null;
        }
        canvasMaster = null;
        resizedBitmap = resizeBitmapByCanvas();
        if (wasImageSaved) {
            Bitmap storedBitmap = getBitmapEditedFromInternalStorage();
            if (storedBitmap != null) {
                lastEditedBitmap = storedBitmap.copy(Bitmap.Config.ARGB_8888, true);
                storedBitmap.recycle();
            } else {
                lastEditedBitmap = resizedBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
        } else {
            lastEditedBitmap = resizedBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        bitmapMaster = Bitmap.createBitmap(lastEditedBitmap.getWidth(),
                lastEditedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        canvasMaster = new Canvas(bitmapMaster);
        canvasMaster.drawBitmap(lastEditedBitmap, 0, 0, null);
        drawingImageView.setImageBitmap(bitmapMaster);
        resetPathArrays();
    }

    /**
     * Installs the drawing touch handler. A gesture that is panning, or that uses several fingers
     * before 20 moves, is treated as zoom. Any partly drawn stroke is discarded by replaying
     * history (RED, REDRAW) or by clearing the lasso preview, and events go to the image view.
     * Otherwise DOWN starts a stroke and MOVE extends and draws it. UP either applies a target
     * tool or commits a stroke that moved at least once and touched the bitmap.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setErase() {
        drawingImageView.setOnTouchListener((v, event) -> {
            int action = event.getAction();
            if (isPanning || (event.getPointerCount() > 1 && !IS_MULTIPLE_TOUCH_ERASING)) {
                if (INITIAL_DRAWING_COUNT > 0) {

                    switch (DRAWING_MODE) {
                        case REDRAW:
                        case RED:
                            UpdateCanvas(false);
                            drawingPath.reset();
                            break;
                        case LASSO:
                            brush.lessoLineDrawingPath.reset();
                            brush.invalidate();
                            drawingPath.reset();
                            break;
                        default:
                            break;
                    }
                    INITIAL_DRAWING_COUNT = 0;
                }
                drawingImageView.onTouchEvent(event);
                MODE = ZOOM;
            } else {
                if (action == MotionEvent.ACTION_DOWN) {
                    isTouchOnBitmap = false;
                    // The image view also receives the down event, so it knows where the gesture
                    // starts if it later turns into a zoom.
                    drawingImageView.onTouchEvent(event);
                    MODE = RED;
                    INITIAL_DRAWING_COUNT = 0;
                    IS_MULTIPLE_TOUCH_ERASING = false;
                    if (DRAWING_MODE == RED || DRAWING_MODE == REDRAW
                            || DRAWING_MODE == LASSO)
                        moveToPoint(event.getX(), event.getY());

                    if (DRAWING_MODE == LASSO) {
                        brush.resetLessoLineDrawingPath(event.getX(), event.getY());
                    }
                    updateBrush(event.getX(), event.getY());
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // Moves are ignored once the gesture has switched to ZOOM.
                    if (MODE == RED) {
                        currentX = event.getX();
                        currentY = event.getY();
                        if (DRAWING_MODE == LASSO) {
                            brush.addLineToLessoLineDrawingPath(event.getX(), event.getY());
                        }
                        updateBrush(currentX, currentY);
                        if (DRAWING_MODE == RED || DRAWING_MODE == REDRAW || DRAWING_MODE == LASSO) {
                            lineToPoint(bitmapMaster, currentX, currentY);
                            if (DRAWING_MODE != LASSO) {
                                drawOnTouchMove();
                            }
                        }
                    }
                } else if (action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_POINTER_UP) {
                    if (MODE == RED) {
                        if (DRAWING_MODE == TARGET_AREA) {
                            // Each magic-erase tap resets the tolerance to 25 and moves the slider
                            // to match before filling.
                            TOLERANCE = 25;
                            mSbThreshold.setProgress(25);
                            applyFloodFil(event.getX(), event.getY());
                        } else if (DRAWING_MODE == TARGET_COLOR) {
                            applyRePlaceColor(event.getX(), event.getY());
                        } else if ((DRAWING_MODE == RED || DRAWING_MODE == REDRAW ||
                                DRAWING_MODE == LASSO)
                                && INITIAL_DRAWING_COUNT > 0) {
                            if (DRAWING_MODE == LASSO) {
                                brush.lessoLineDrawingPath.reset();
                                brush.invalidate();
                                // A lasso drawn entirely outside the bitmap is neither applied nor
                                // recorded.
                                if (isTouchOnBitmap) {
                                    applyLasso();
                                }
                            }
                            if (isTouchOnBitmap) {
                                addDrawingPathToArrayList();
                            }
                        }
                    }
                    IS_MULTIPLE_TOUCH_ERASING = false;
                    INITIAL_DRAWING_COUNT = 0;
                    MODE = NONE;
                }
            }
            // Ensures MODE ends as NONE after lift in the zoom branch too, otherwise undo and redo
            // would keep returning early.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                MODE = NONE;
            }
            // Consuming every event means the image view sees touches only through the explicit
            // onTouchEvent calls above.
            return true;
        });
    }

    /**
     * Every tool button passes through here. It clears move mode and reinstalls the drawing
     * listener, dims all tabs, then highlights the chosen one. The numbers are 1 erase, 2 crop, 3
     * restore, 4 reset, 5 undo, 6 redo, 7 done, 8 move and 9 magic erase; 0 highlights nothing.
     */
    private void setHighlight(int tab) {
        movemode = false;
        setErase();
        mLlSbThreshold.setVisibility(View.GONE);
        mIvErase.setColorFilter(mDeFocusedColor);
        mIvCrop.setColorFilter(mDeFocusedColor);
        mIvRestore.setColorFilter(mDeFocusedColor);
        mIvReset.setColorFilter(mDeFocusedColor);
        mIvUndo.setColorFilter(mDeFocusedColor);
        mIvRedo.setColorFilter(mDeFocusedColor);
        mIvDone.setColorFilter(mDeFocusedColor);
        mTvErase.setTextColor(mDeFocusedColor);
        mTvCrop.setTextColor(mDeFocusedColor);
        mTvRestore.setTextColor(mDeFocusedColor);
        mTvReset.setTextColor(mDeFocusedColor);
        mTvUndo.setTextColor(mDeFocusedColor);
        mTvRedo.setTextColor(mDeFocusedColor);
        mTvDone.setTextColor(mDeFocusedColor);
        mIvMove.setColorFilter(mDeFocusedColor);
        mTvMove.setTextColor(mDeFocusedColor);
        mIvMagicErase.setColorFilter(mDeFocusedColor);
        mTvMagicErase.setTextColor(mDeFocusedColor);

        switch (tab) {
            case 1:
                mIvErase.setColorFilter(mFocusedColor);
                mTvErase.setTextColor(mFocusedColor);
                break;
            case 2:
                mIvCrop.setColorFilter(mFocusedColor);
                mTvCrop.setTextColor(mFocusedColor);
                break;
            case 3:
                mIvRestore.setColorFilter(mFocusedColor);
                mTvRestore.setTextColor(mFocusedColor);
                break;
            case 4:
                mIvReset.setColorFilter(mFocusedColor);
                mTvReset.setTextColor(mFocusedColor);
                break;
            case 5:
                mIvUndo.setColorFilter(mFocusedColor);
                mTvUndo.setTextColor(mFocusedColor);
                break;
            case 6:
                mIvRedo.setColorFilter(mFocusedColor);
                mTvRedo.setTextColor(mFocusedColor);
                break;
            case 7:
                mIvDone.setColorFilter(mFocusedColor);
                mTvDone.setTextColor(mFocusedColor);
                break;
            case 8:
                mIvMove.setColorFilter(mFocusedColor);
                mTvMove.setTextColor(mFocusedColor);
                break;
            case 9:
                mIvMagicErase.setColorFilter(mFocusedColor);
                mTvMagicErase.setTextColor(mFocusedColor);
                break;
        }
    }

    private void setIds() {
        drawingImageView = findViewById(R.id.erase_image_view);
        brush = findViewById(R.id.brush_view);
        mLlSeekBar = findViewById(R.id.ll_seek_bar);
        mLlSbThreshold = findViewById(R.id.ll_sb_threshold);

        // Focused and unfocused tints used by setHighlight for tab icons and labels.
        mFocusedColor = getResources().getColor(R.color.colorPrimary);
        mDeFocusedColor = getResources().getColor(R.color.colorPrimaryText);

        mSbSize = findViewById(R.id.sb_size);
        mSbSize.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        mSbOffset = findViewById(R.id.sb_offset);
        mSbOffset.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        mSbThreshold = findViewById(R.id.sb_threshold);
        mSbThreshold.getThumb().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        mLlErase = findViewById(R.id.ll_erase);
        mLlCrop = findViewById(R.id.ll_crop);
        mLlMagicErase = findViewById(R.id.ll_magic_erase);
        mLlRestore = findViewById(R.id.ll_restore);
        mLlMove = findViewById(R.id.ll_move);
        mLlReset = findViewById(R.id.ll_reset);
        mLlUndo = findViewById(R.id.ll_undo);
        mLlRedo = findViewById(R.id.ll_redo);
        mLlDone = findViewById(R.id.ll_done);
        mIvErase = findViewById(R.id.iv_erase);
        mIvCrop = findViewById(R.id.iv_crop);
        mIvMagicErase = findViewById(R.id.iv_magic_erase);
        mIvRestore = findViewById(R.id.iv_restore);
        mIvMove = findViewById(R.id.iv_move);
        mIvReset = findViewById(R.id.iv_reset);
        mIvUndo = findViewById(R.id.iv_undo);
        mIvRedo = findViewById(R.id.iv_redo);
        mIvDone = findViewById(R.id.iv_done);
        mTvErase = findViewById(R.id.tv_erase);
        mTvCrop = findViewById(R.id.tv_crop);
        mTvMagicErase = findViewById(R.id.tv_magic_erase);
        mTvRestore = findViewById(R.id.tv_restore);
        mTvMove = findViewById(R.id.tv_move);
        mTvReset = findViewById(R.id.tv_reset);
        mTvUndo = findViewById(R.id.tv_undo);
        mTvRedo = findViewById(R.id.tv_redo);
        mTvDone = findViewById(R.id.tv_done);
    }

    /**
     * Done builds highResolutionOutput synchronously before the presenter receives it; reversing
     * the two calls would pass a stale or null bitmap.
     */
    private void setOnClickActionsMethods() {
        mLlErase.setOnClickListener((v) -> eraseBtnClicked());
        mLlCrop.setOnClickListener((v) -> lassoBtnClicked());
        mLlMagicErase.setOnClickListener((v) -> targetAreaBtnClicked());
        mLlRestore.setOnClickListener((v) -> onRestoreClick());
        mLlMove.setOnClickListener((v) -> moveBtnClicked());
        mLlReset.setOnClickListener((v) -> resetBtnClicked());
        mLlUndo.setOnClickListener((v) -> undoBtnClicked());
        mLlRedo.setOnClickListener((v) -> redoBtnClicked());
        mLlDone.setOnClickListener((v) -> {
            shareBtnClicked();
            mErasePresenter.onDoneClick(this, highResolutionOutput);
        });
    }

    /**
     * The image is fitted to the full display size, not to the view's measured size.
     */
    private void setUiSize() {
        Display display = getWindowManager().getDefaultDisplay();
        mainViewSize = new Point();
        display.getSize(mainViewSize);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = (int) (metrics.density);
        imageViewWidth = mainViewSize.x;
        imageViewHeight = mainViewSize.y;
    }

    /**
     * In REDRAW, bitmapMaster carries the green restore tint. It is therefore rebuilt without the
     * tint before the output is made, and the tint is drawn again afterwards so editing can
     * continue.
     */
    private void shareBtnClicked() {
        setHighlight(7);
        mLlSeekBar.setVisibility(View.GONE);
        mLlSbThreshold.setVisibility(View.GONE);
        if (DRAWING_MODE == REDRAW) {
            UpdateCanvas(true);
            makeHighResolutionOutput();
            Bitmap copyBitmap = bitmapMaster.copy(
                    bitmapMaster.getConfig(), false);
            canvasMaster.drawBitmap(resizedBitmap, 0, 0, null);
            canvasMaster.drawColor(Color.argb(150, 0, 255, 20));
            canvasMaster.drawBitmap(copyBitmap, 0, 0, null);
        } else {
            makeHighResolutionOutput();
        }

    }

    /**
     * Switching into magic erase clears isBitmapUpdated, so moving the threshold slider cannot
     * refill a seed left from before. Leaving REDRAW replays history to remove the green tint.
     */
    private void targetAreaBtnClicked() {
        setHighlight(9);
        mLlSbThreshold.setVisibility(View.VISIBLE);
        mLlSeekBar.setVisibility(View.GONE);
        if (DRAWING_MODE != TARGET_AREA) {
            isBitmapUpdated = false;
        }
        if (DRAWING_MODE == REDRAW) {
            DRAWING_MODE = TARGET_AREA;
            UpdateCanvas(false);
        }
        brush.setMode(2);
        DRAWING_MODE = TARGET_AREA;
        brush.setMode(4);
        isPanning = false;
        brush.invalidate();
    }

    /**
     * Moves the newest history entry onto the redo lists and rebuilds the canvas. Entries already
     * merged into lastEditedBitmap by the undo limit cannot be undone.
     */
    private void undoBtnClicked() {
        setHighlight(5);
        mLlSeekBar.setVisibility(View.GONE);
        mLlSbThreshold.setVisibility(View.GONE);
        if (MODE != NONE) {
            return;
        }
        isBitmapUpdated = false;
        int paths_count = paths.size();
        if (paths_count != 0) {
            if (paths_count == 1) {
                mLlUndo.setEnabled(false);
            }
            redoTargetPointsArray.add(targetPointsArray.remove(paths_count - 1));
            redoPaths.add(paths.remove(paths_count - 1));
            redoErasing.add(erasing.remove(paths_count - 1));
            redoBrushSizes.add(brushSizes.remove(paths_count - 1));
            if (!mLlRedo.isEnabled()) {
                mLlRedo.setEnabled(true);
            }
            UpdateCanvas(false);
        }
    }

    /**
     * Rebuilds bitmapMaster from scratch by clearing it, drawing lastEditedBitmap and replaying
     * every entry in order. Order matters because a lasso keeps only what earlier entries left
     * inside it, and a later restore can paint over an earlier erase. TARGET entries clear their
     * recorded pixels directly, and LASSO entries mask the bitmap as applyLasso does. With
     * isLastRendering true, the green tint and the view refresh are skipped; that is used for the
     * output and for saving.
     */
    public void UpdateCanvas(boolean isLastRendering) {
        canvasMaster.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvasMaster.drawBitmap(lastEditedBitmap, 0, 0, null);
        for (int i = 0; i < paths.size(); i++) {
            int updatedBrush = brushSizes.get(i);
            int drawMode = erasing.get(i);
            Paint paint = new Paint();

            switch (drawMode) {
                case RED:
                    paint.setColor(Color.TRANSPARENT);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAntiAlias(true);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    paint.setStrokeWidth(updatedBrush);
                    break;
                case REDRAW:
                    paint.setStrokeWidth(updatedBrush);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAntiAlias(true);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    Shader shader = new BitmapShader(resizedBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    paint.setColor(Color.WHITE);
                    paint.setShader(shader);
                    break;
                case TARGET:
                    // The recorded coordinates are replayed instead of a new colour match, so the
                    // result does not depend on the current TOLERANCE.
                    Vector<Point> targetPoints = targetPointsArray.get(i);
                    for (int k = 0; k < targetPoints.size(); k++) {
                        Point coordinate = targetPoints.get(k);
                        bitmapMaster.setPixel(coordinate.x, coordinate.y, Color.TRANSPARENT);
                    }
                    continue;
                case LASSO:
                    Bitmap tempBitmap = bitmapMaster.copy(bitmapMaster.getConfig(), true);
                    Canvas tempCanvas = new Canvas(tempBitmap);
                    tempCanvas.drawBitmap(bitmapMaster, 0, 0, null);
                    Canvas canvasLasso = new Canvas(bitmapMaster);
                    canvasLasso.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    Paint paintLasso = new Paint();
                    paintLasso.setAntiAlias(true);
                    canvasLasso.drawPath(paths.get(i), paintLasso);
                    paintLasso.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvasLasso.drawBitmap(tempBitmap, 0, 0, paintLasso);
                    continue;
                default:
                    continue;
            }
            canvasMaster.drawPath(paths.get(i), paint);
        }

        if (isLastRendering) {
            return;
        }

        if (DRAWING_MODE == REDRAW) {
            Bitmap copyBitmap = bitmapMaster.copy(bitmapMaster.getConfig(),
                    false);
            canvasMaster.drawBitmap(resizedBitmap, 0, 0, null);
            canvasMaster.drawColor(Color.argb(150, 0, 255, 20));
            canvasMaster.drawBitmap(copyBitmap, 0, 0, null);
        }
        drawingImageView.invalidate();
    }

    /**
     * Paints history entry 0 permanently into lastEditedBitmap, using the same drawing rules as
     * UpdateCanvas. It expects the lists to be non-empty and must run before index 0 is removed.
     * The loop body runs once, for i = 0.
     */
    public void UpdateLastEditedBitmapForUndoLimit() {
        Canvas canvasEdit = new Canvas(lastEditedBitmap);
        for (int i = 0; i < 1; i++) {
            int updatedBrush = brushSizes.get(i);
            int drawMode = erasing.get(i);
            Paint paint = new Paint();

            switch (drawMode) {
                case RED:
                    paint.setColor(Color.TRANSPARENT);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAntiAlias(true);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    paint.setStrokeWidth(updatedBrush);
                    break;
                case REDRAW:
                    paint.setStrokeWidth(updatedBrush);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAntiAlias(true);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    Shader shader = new BitmapShader(resizedBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    paint.setColor(Color.WHITE);
                    paint.setShader(shader);
                    break;
                case TARGET:
                    Vector<Point> targetPoints = targetPointsArray.get(i);
                    for (int k = 0; k < targetPoints.size(); k++) {
                        Point coordinate = targetPoints.get(k);
                        lastEditedBitmap.setPixel(coordinate.x, coordinate.y, Color.TRANSPARENT);
                    }
                    continue;
                case LASSO:
                    Bitmap tempBitmap = lastEditedBitmap.copy(lastEditedBitmap.getConfig(), true);
                    Canvas tempCanvas = new Canvas(tempBitmap);
                    tempCanvas.drawBitmap(lastEditedBitmap, 0, 0, null);
                    canvasEdit = new Canvas(lastEditedBitmap);
                    canvasEdit.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    Paint paintLasso = new Paint();
                    paintLasso.setAntiAlias(true);
                    canvasEdit.drawPath(paths.get(i), paintLasso);
                    paintLasso.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvasEdit.drawBitmap(tempBitmap, 0, 0, paintLasso);
                    continue;
                default:
                    continue;
            }
            canvasEdit.drawPath(paths.get(i), paint);
        }
    }

    /**
     * Fully transparent pixels never match, which keeps fills from rematching cleared pixels.
     * Equal values match at once. Otherwise each of red, green and blue must differ by at most
     * TOLERANCE, and alpha is ignored. With TOLERANCE 25, (200,100,50) against (220,90,60) gives
     * differences 20, 10 and 10 and matches, while a red of 230 differs by 30 and does not.
     */
    public boolean compareColor(int color1, int color2) {
        if (color1 == Color.TRANSPARENT || color2 == Color.TRANSPARENT) {
            return false;
        }
        if (color1 == color2) {
            return true;
        }
        int redError = Math.abs(Color.red(color1) - Color.red(color2));
        int blueError = Math.abs(Color.blue(color1) - Color.blue(color2));
        int greenError = Math.abs(Color.green(color1) - Color.green(color2));

        return (redError <= TOLERANCE) && (blueError <= TOLERANCE) &&
                (greenError <= TOLERANCE);
    }

    @Override
    public void dismissProgressDialog() {
        if (mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
    }

    /**
     * Reads the app-private file written by saveBmEditedToInternalStorage. Returns null when it is
     * missing or unreadable, and setBitmap then falls back to the scaled image.
     */
    public Bitmap getBitmapEditedFromInternalStorage() {
        FileInputStream fis = null;
        try {
            fis = openFileInput("BITMAP_EDITED");
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            return bitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Both getters read the EraseImageView's current translation and zoom. Every screen-to-bitmap
     * mapping in this class divides by that zoom.
     */
    public PointF getImageViewTranslation() {
        return drawingImageView.getTransForm();
    }

    public float getImageViewZoom() {
        return drawingImageView.getCurrentZoom();
    }

    /**
     * Exit must be confirmed, and the dialog cannot be dismissed by touching outside it.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Are you sure want to exit?");
        alertDialog.setMessage("All of the changes will lost!")
                .setCancelable(false)
                .setPositiveButton("Exit", (dialog, which) -> finish())
                .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        alertDialog.create().show();
    }

    /**
     * The call order matters. Views are looked up and the display size is read before loadImage,
     * because setBitmap sizes and displays the bitmap with them. setHighlight(0) installs the
     * touch listener, and eraseBtnClicked makes erasing the starting tool. wasImageSaved is set
     * only after the first load, so the stored file is not used for the initial image.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HideStatusBar.hideStatusBar(this);
        setContentView(R.layout.activity_erasecrop);
        mErasePresenter = new ErasePresenter(this);
        mProgressDialog = new com.telrania.princessy.utils.ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mIsRequestMode = getIntent().getBooleanExtra(getString(R.string.text_erase_mode), false);
        // decodeFile returns null if the path cannot be decoded, and the bitmap setup that follows
        // expects a real bitmap.
        receivedBitmap = BitmapFactory.decodeFile(getIntent().getStringExtra(getString(R.string.text_image_path)));
        mProgressBar = findViewById(R.id.progressbar);
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary),
                PorterDuff.Mode.MULTIPLY);
        setIds();
        setUiSize();
        loadImage();
        AllocateVariable();
        setHighlight(0);
        mLlRestore.setVisibility(View.GONE);
        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(50, 50);
        lp.gravity = Gravity.START | Gravity.END;
        eraseBtnClicked();
        setOnClickActionsMethods();
        wasImageSaved = true;
        // Places the brush cursor in the middle of the screen before any touch.
        updateBrush(mainViewSize.x / 2, mainViewSize.y / 2);
        mSbSize.setMax(150);
        // Progress is stored as size minus 20, so 70 shows as 50.
        mSbSize.setProgress((int) (BRUSH_SIZE - 20));
        mSbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress 0..150 to diameters of 20..170. The cursor updates at once; stroke
                // width changes from the next touch-down.
                BRUSH_SIZE = progress + 20;
                updateBrushWidth();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
        mSbOffset.setMax(350);
        mSbOffset.setProgress(OFFSET);
        mSbOffset.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Offset ranges over 0..350 screen pixels. The cursor moves by the change right
                // away.
                OFFSET = progress;
                updateBrushOffset();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Tolerance range 0..50, starting at 25, the same value each magic-erase tap resets to.
        mSbThreshold.setMax(50);
        mSbThreshold.setProgress(25);
        mSbThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The threshold is applied on release rather than on every drag step. For magic erase
            // the previous fill is undone and run again from the stored seed. For colour replace
            // the matching runs again over the current bitmap from the stored tap point.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (DRAWING_MODE != TARGET_COLOR && DRAWING_MODE != TARGET_AREA) {
                    return;
                }
                TOLERANCE = seekBar.getProgress();
                if (!isBitmapUpdated) {
                    return;
                }
                if (DRAWING_MODE == TARGET_AREA) {
                    isAsyncExecuteForThresholdChange = true;
                    applyFloodFillWithProgressBar();
                } else if (DRAWING_MODE == TARGET_COLOR) {
                    replaceColorOfBitmap(bitmapMaster, bitmapMaster.getPixel(targetValueX, targetValueY), Color.TRANSPARENT);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Before the fields are cleared, the bitmap is rebuilt without the restore tint and saved.
        // setBitmap reads that file back when wasImageSaved is true.
        mErasePresenter.onDestroy();
        super.onDestroy();
        updateImagePathToSharedPreference();
        UpdateCanvas(true);
        saveBmEditedToInternalStorage(bitmapMaster);
        if (lastEditedBitmap != null) {
            lastEditedBitmap = null;
        }
        if (originalBitmap != null) {
            originalBitmap = null;
        }
        if (resizedBitmap != null) {
            resizedBitmap = null;
        }
        if (bitmapMaster != null) {
            bitmapMaster = null;
        }
        if (highResolutionOutput != null) {
            highResolutionOutput = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A null path means the presenter failed to produce output; a message is shown and the screen
     * stays open.
     */
    @Override
    public void openEditActivity(String path) {
        if (path != null) {
            if (mIsRequestMode) {
                Log.i("erased", "resultok");
                setResult(RESULT_OK, new Intent().putExtra(getString(R.string.text_image_path), path));
            } else {
                startActivity(new Intent(EraseCropActivity.this, EditActivity.class).putExtra(
                        getString(R.string.text_image_path), path));
            }
            finish();
        } else {
            showPopUp(getString(R.string.unknown_error));
        }
    }

    /**
     * Scans every pixel column by column and clears each one that matches oldColor. Every cleared
     * pixel is recorded in targetPoints so the change can be committed and replayed.
     */
    public void replaceColorOfBitmap(Bitmap bmp, int oldColor, int newColor) {
        for (int i = 0; i < bmp.getWidth(); i++) {
            for (int j = 0; j < bmp.getHeight(); j++) {
                if (compareColor(bmp.getPixel(i, j), oldColor)) {
                    bmp.setPixel(i, j, newColor);
                    targetPoints.add(new Point(i, j));
                }
            }
        }
        drawingImageView.invalidate();
    }

    /**
     * PNG keeps the alpha channel, so erased areas survive the round trip. The quality argument
     * has no effect for this lossless format. MODE_PRIVATE replaces any earlier file.
     */
    public void saveBmEditedToInternalStorage(Bitmap bm_save) {
        FileOutputStream fos;
        try {
            fos = openFileOutput("BITMAP_EDITED", Context.MODE_PRIVATE);
            bm_save.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showPopUp(String message) {
        if (message!=null){
            Snackbar.make(findViewById(R.id.rl_root),message,Snackbar.LENGTH_SHORT).show();
        }

    }

    /**
     * An open dialog is dismissed and shown again. A null message keeps the text from the previous
     * call.
     */
    @Override
    public void showProgressDialog(String message) {
        if (mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        if (message!=null){
            mProgressDialog.setMessage(message);
        }
        mProgressDialog.show();
    }

    /**
     * Reverses the newest entry if it is a TARGET fill, copying its recorded pixels back from
     * resizedBitmap and dropping the entry without adding it to redo. Expects history to be
     * non-empty.
     */
    public void undoForThresholdChange() {
        int lastIndex = paths.size() - 1;
        int drawMode = erasing.get(lastIndex);
        if (drawMode == TARGET) {
            Vector<Point> targetPoints = targetPointsArray.get(lastIndex);
            for (int k = 0; k < targetPoints.size(); k++) {
                Point coordinate = targetPoints.get(k);
                bitmapMaster.setPixel(coordinate.x, coordinate.y,
                        resizedBitmap.getPixel(coordinate.x, coordinate.y));
            }
            targetPointsArray.remove(lastIndex);
            paths.remove(lastIndex);
            erasing.remove(lastIndex);
            brushSizes.remove(lastIndex);
        }
    }

    /**
     * Moves the brush cursor to the touch point. The view's width field receives half the brush
     * diameter.
     */
    public void updateBrush(float x, float y) {
        brush.offset = OFFSET;
        brush.centerx = x;
        brush.centery = y;
        brush.width = BRUSH_SIZE / 2;
        brush.invalidate();
    }

    /**
     * Shifts the cursor by the change in offset, then stores the new value. Going from 10 to 50
     * moves it 40 pixels.
     */
    public void updateBrushOffset() {
        brush.centery += OFFSET - brush.offset;
        brush.offset = OFFSET;
        brush.invalidate();
    }

    public void updateBrushWidth() {
        brush.width = BRUSH_SIZE / 2;
        brush.invalidate();
    }

    /**
     * SAVE_COUNT is always written, the image path only when set. apply() commits the changes to
     * storage in the background.
     */
    public void updateImagePathToSharedPreference() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        if (imagePath != null)
            editor.putString("imagePath", imagePath);
        editor.putInt("saveCount", SAVE_COUNT);
        editor.apply();
    }
}
