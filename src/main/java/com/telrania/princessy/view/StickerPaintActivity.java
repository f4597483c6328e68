/*
 * Lets the user paint hair color over an image in a KtStickerPaintView. The image named in the
 * launching intent is resized to the width and height passed with it. A horizontal RecyclerView of
 * color swatches sets the brush color. A bottom bar switches single or multi color mode, undoes,
 * redoes, or finishes. Done renders the paint view into a bitmap and hands it to PaintPresenter.
 * The presenter reports back through the View callbacks here, and openEditActivity returns the
 * resulting path to the caller as this activity's result. Only one bottom bar entry is tinted at a
 * time.
 */
package com.telrania.princessy.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrania.princessy.R;
import com.telrania.princessy.customViews.CircleImageView;
import com.telrania.princessy.customViews.KtStickerPaintView;
import com.telrania.princessy.presenters.PaintPresenter;
import com.telrania.princessy.utils.BitmapResizer;
import com.telrania.princessy.utils.HideStatusBar;
import com.telrania.princessy.utils.ProgressDialog;
import com.google.android.material.snackbar.Snackbar;

public class StickerPaintActivity extends AppCompatActivity implements PaintPresenter.View {

    /**
     * Brush colors applied on tap. Index i pairs with mArrHairThumbnailColors[i] and with the i-th
     * entry of the hair_color_names array. Both color arrays hold twenty entries.
     */
    private final int[] mArrHairColors = new int[]{
            R.color.colorBrown,
            R.color.colorCoffee,
            R.color.colorMocha,
            R.color.colorPeanut,
            R.color.colorCarob,
            R.color.colorHickory,
            R.color.colorWood,
            R.color.colorPecan,
            R.color.colorWalnut,
            R.color.colorCaramel,
            R.color.colorGingerBread,
            R.color.colorSyrup,
            R.color.colorChocolate,
            R.color.colorTortilla,
            R.color.colorUmber,
            R.color.colorTawny,
            R.color.colorBrunette,
            R.color.colorCinnamon,
            R.color.colorPenny,
            R.color.colorCedar,
    };

    /**
     * Swatch tints shown in the list, blended with SCREEN mode, in the same order as
     * mArrHairColors.
     */
    private final int[] mArrHairThumbnailColors = new int[]{
            R.color.colorBrownThumbnail,
            R.color.colorCoffeeThumbnail,
            R.color.colorMochaThumbnail,
            R.color.colorPeanutThumbnail,
            R.color.colorCarobThumbnail,
            R.color.colorHickoryThumbnail,
            R.color.colorWoodThumbnail,
            R.color.colorPecanThumbnail,
            R.color.colorWalnutThumbnail,
            R.color.colorCaramelThumbnail,
            R.color.colorGingerBreadThumbnail,
            R.color.colorSyrupThumbnail,
            R.color.colorChocolateThumbnail,
            R.color.colorTortillaThumbnail,
            R.color.colorUmberThumbnail,
            R.color.colorTawnyThumbnail,
            R.color.colorBrunetteThumbnail,
            R.color.colorCinnamonThumbnail,
            R.color.colorPennyThumbnail,
            R.color.colorCedarThumbnail,
    };

    private int mActivatedColor;
    private int mDeactivatedColor;
    /**
     * Label color for list entries that are not selected.
     */
    private int mWhiteColor;

    private ImageView mImageDone;
    private ImageView mImageUndo;
    private ImageView mImageRedo;
    private ImageView mImageSingleMode;
    private ImageView mImageMultiMode;

    private RecyclerView mRvHairColors;

    private PaintPresenter mPaintPresenter;
    private ProgressDialog mProgressDialog;

    private KtStickerPaintView mStickerPaintView;

    private TextView mTextDone;
    private TextView mTextUndo;
    private TextView mTextRedo;
    private TextView mTextSingleMode;
    private TextView mTextMultiMode;

    /**
     * The item count comes from the hair_color_names string array, not from the color arrays. The
     * selected entry is kept in mViewPosition and shown only by its label color.
     */
    public class RvHairColorsAdapter extends RecyclerView.Adapter<RvHairColorsAdapter.ViewHolder> {

        private final String[] mArrHairColorNames;

        /**
         * Index of the selected swatch. It starts at 0, so the first entry is highlighted from
         * launch.
         */
        private int mViewPosition;

        private RvHairColorsAdapter() {
            mArrHairColorNames = getResources().getStringArray(R.array.hair_color_names);
            mViewPosition = 0;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private final CircleImageView mCiv;
            private final LinearLayout mLl;
            private final TextView mTextName;

            public ViewHolder(@NonNull final View itemView) {
                super(itemView);
                mLl = itemView.findViewById(R.id.ll);
                mCiv = itemView.findViewById(R.id.civ_hair_color);
                mTextName = itemView.findViewById(R.id.text_name);
            }
        }

        @Override
        public int getItemCount() {
            return mArrHairColorNames.length;
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

            // If the names array is longer than the color arrays, the lookup throws and is only
            // printed. setColorFilter fails before setText, so that row keeps the tint and text of
            // its recycled view.
            try {
                holder.mCiv.setColorFilter(ContextCompat.getColor(StickerPaintActivity.this, mArrHairThumbnailColors[position]), PorterDuff.Mode.SCREEN);
                holder.mTextName.setText(mArrHairColorNames[position]);
            } catch (final ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                arrayIndexOutOfBoundsException.printStackTrace();
            }

            // The adapter position is read at click time rather than taken from the bound
            // position, so it stays correct after rows shift. NO_POSITION (-1) would throw and is
            // caught. notifyDataSetChanged rebinds every row so only the new selection keeps the
            // highlighted label.
            holder.mLl.setOnClickListener(view -> {
                try {
                    mStickerPaintView.setBrushColor(ContextCompat.getColor(StickerPaintActivity.this, mArrHairColors[holder.getAdapterPosition()]));
                    mViewPosition = holder.getAdapterPosition();
                    notifyDataSetChanged();
                } catch (final ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                    arrayIndexOutOfBoundsException.printStackTrace();
                }
            });

            // Example: after tapping item 3, mViewPosition is 3. On rebind, item 3's label turns
            // colorPrimary and all others turn white.
            holder.mTextName.setTextColor(mViewPosition == position ? mActivatedColor : mWhiteColor);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            return new ViewHolder(getLayoutInflater().inflate(R.layout.item_rv_hair_colors, parent, false));
        }
    }

    /**
     * Sets all five bottom bar icons and labels to black, then tints the entry whose layout id
     * matches. An id outside these five leaves all of them black.
     */
    private void setColorFilter(@IdRes final int id) {

        mImageUndo.setColorFilter(mDeactivatedColor);
        mImageRedo.setColorFilter(mDeactivatedColor);
        mImageSingleMode.setColorFilter(mDeactivatedColor);
        mImageMultiMode.setColorFilter(mDeactivatedColor);
        mImageDone.setColorFilter(mDeactivatedColor);

        mTextUndo.setTextColor(mDeactivatedColor);
        mTextRedo.setTextColor(mDeactivatedColor);
        mTextSingleMode.setTextColor(mDeactivatedColor);
        mTextMultiMode.setTextColor(mDeactivatedColor);
        mTextDone.setTextColor(mDeactivatedColor);

        switch (id) {
            case R.id.ll_undo:
                mImageUndo.setColorFilter(mActivatedColor);
                mTextUndo.setTextColor(mActivatedColor);
                break;

            case R.id.ll_redo:
                mImageRedo.setColorFilter(mActivatedColor);
                mTextRedo.setTextColor(mActivatedColor);
                break;

            case R.id.ll_single_mode:
                mImageSingleMode.setColorFilter(mActivatedColor);
                mTextSingleMode.setTextColor(mActivatedColor);
                break;

            case R.id.ll_multi_mode:
                mImageMultiMode.setColorFilter(mActivatedColor);
                mTextMultiMode.setTextColor(mActivatedColor);
                break;

            case R.id.ll_done:
                mImageDone.setColorFilter(mActivatedColor);
                mTextDone.setTextColor(mActivatedColor);
                break;
        }
    }

    @Override
    public void dismissProgressDialog() {

        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        HideStatusBar.hideStatusBar(this);

        setContentView(R.layout.activity_sticker_paint);

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        mPaintPresenter = new PaintPresenter(this);

        mActivatedColor = ContextCompat.getColor(this, R.color.colorPrimary);
        mDeactivatedColor = ContextCompat.getColor(this, R.color.color_black);
        mWhiteColor = ContextCompat.getColor(this, R.color.colorwhite);

        mImageUndo = findViewById(R.id.image_undo);
        mImageRedo = findViewById(R.id.image_redo);
        mImageSingleMode = findViewById(R.id.image_single_mode);
        mImageMultiMode = findViewById(R.id.image_multi_mode);
        mImageDone = findViewById(R.id.image_done);

        mTextUndo = findViewById(R.id.text_undo);
        mTextRedo = findViewById(R.id.text_redo);
        mTextSingleMode = findViewById(R.id.text_single_mode);
        mTextMultiMode = findViewById(R.id.text_multi_mode);
        mTextDone = findViewById(R.id.text_done);

        mStickerPaintView = findViewById(R.id.sticker_paint_view);

        // Single color mode is shown as selected at launch.
        setColorFilter(R.id.ll_single_mode);

        mRvHairColors = findViewById(R.id.rv_hair_colors);
        mRvHairColors.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mRvHairColors.setAdapter(new RvHairColorsAdapter());

        final String imagePath = getIntent().getStringExtra(getString(R.string.text_image_path));

        // Missing size extras default to 300 by 300 before the image is resized.
        final int width = getIntent().getIntExtra(getString(R.string.text_paint_width), 300);
        final int height = getIntent().getIntExtra(getString(R.string.text_paint_height), 300);
        final Bitmap bitmap = new BitmapResizer().resizeBitmap(imagePath, width, height);

        // mProgressDialog is created only on this branch. The failure branch shows a toast and
        // finishes instead.
        if (bitmap != null) {

            mStickerPaintView.setBitmap(bitmap);
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);

        } else {
            Toast.makeText(this, getString(R.string.text_unknown_error), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter from the list before the activity is torn down.
        mRvHairColors.setAdapter(null);
        super.onDestroy();
    }

    /**
     * Highlights the tapped bottom bar entry, then forwards the action to the paint view.
     */
    public void onStickerPaintActivityClick(@NonNull final View v) {

        switch (v.getId()) {

            case R.id.ll_undo:

                setColorFilter(R.id.ll_undo);
                mStickerPaintView.onUndoClick();

                break;
            case R.id.ll_redo:

                setColorFilter(R.id.ll_redo);
                mStickerPaintView.onRedoClick();

                break;

            case R.id.ll_single_mode:

                setColorFilter(R.id.ll_single_mode);
                mStickerPaintView.setMultiColorMode(false);

                break;

            case R.id.ll_multi_mode:

                setColorFilter(R.id.ll_multi_mode);
                mStickerPaintView.setMultiColorMode(true);

                break;

            case R.id.ll_done:

                setColorFilter(R.id.ll_done);

                // The brush is hidden before capture so it does not appear in the saved image, and
                // it is not shown again here. The drawing cache is enabled, read through
                // createBitmap, handed to the presenter and then disabled again.
                mStickerPaintView.setBrushVisibility(false);
                mStickerPaintView.setDrawingCacheEnabled(true);

                final Bitmap bitmap = Bitmap.createBitmap(mStickerPaintView.getDrawingCache());
                mPaintPresenter.onDoneClick(this, bitmap);

                mStickerPaintView.setDrawingCacheEnabled(false);

                break;

        }
    }

    @Override
    public void openEditActivity(@Nullable final String path) {
        // Always returns RESULT_OK, even when path is null, with the path under the same extra key
        // that was used to launch this activity.
        setResult(RESULT_OK, new Intent().putExtra(getString(R.string.text_image_path), path));
        finish();
    }

    @Override
    public void showPopUp(@NonNull final String message) {
        // Anchored to the paint view, since the layout has no coordinator layout referenced here.
        Snackbar.make(findViewById(R.id.sticker_paint_view), message, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void showProgressDialog(@NonNull final String message) {

        // Dismissing first lets the new message replace one already showing.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }
}
