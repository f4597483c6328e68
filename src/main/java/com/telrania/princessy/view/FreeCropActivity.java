/*
 * Runs a free-form crop screen. It decodes the image whose path arrives in the launching intent
 * into a FreeCropView, and lets the user reset, rotate, flip or blur it from a bottom category
 * bar. The toolbar crop action calls FreeCropView.onCropClick. The cropped bitmap comes back
 * through the onCompleted listener callback and goes on to FreeCropPresenter. The presenter's View
 * callbacks below let it show progress and pop-ups and, given a saved path, open
 * EraseCropActivity. The blur slider only acts once the view reports the image as cropped.
 */
package com.telrania.princessy.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.telrania.princessy.R;
import com.telrania.princessy.customViews.FreeCropView;
import com.telrania.princessy.presenters.FreeCropPresenter;
import com.telrania.princessy.utils.HideStatusBar;
import com.telrania.princessy.utils.ProgressDialog;
import com.google.android.material.snackbar.Snackbar;

public final class FreeCropActivity extends AppCompatActivity
        implements FreeCropView.ImageTouchListener, FreeCropPresenter.View {

    /**
     * Shown as the action bar title by setUpActionBar.
     */
    private static final String ACTION_BAR_TITLE = "Crop Image";

    /**
     * colorPrimary, read in onCreate; it tints the selected category entry and the blur slider.
     */
    private int mActivatedColor;
    /**
     * Text color used for every category entry that is not selected.
     */
    private int mDeactivatedColor;

    private FreeCropPresenter mFreeCropPresenter;

    private FreeCropView mFreeCropView;

    private ImageView mImageBlur;
    private ImageView mImageFlip;
    private ImageView mImageInstruction;
    private ImageView mImageReset;
    private ImageView mImageRotate;

    private ProgressDialog mProgressDialog;

    /**
     * Only assigned and used inside openEraseCropActivity.
     */
    private Intent mIntent;

    private SeekBar mSbBlur;

    private TextView mTextBlur;
    private TextView mTextFlip;
    private TextView mTextReset;
    private TextView mTextRotate;

    private Toolbar mToolbar;

    /**
     * Returns this activity; onCreate uses it to register the activity as FreeCropView's listener.
     */
    private FreeCropActivity getInstance() {
        return this;
    }

    /**
     * First resets all four category icons and labels to the deactivated color, then tints the one
     * matching id: 1 is reset, 2 rotate, 3 flip and 4 blur. Any other id, such as the -1 passed
     * from onCreate, matches no case and leaves all four deactivated.
     */
    private void setColorFilterForMainCategory(final int id) {

        mImageReset.setColorFilter(mDeactivatedColor);
        mImageRotate.setColorFilter(mDeactivatedColor);
        mImageFlip.setColorFilter(mDeactivatedColor);
        mImageBlur.setColorFilter(mDeactivatedColor);

        mTextReset.setTextColor(mDeactivatedColor);
        mTextRotate.setTextColor(mDeactivatedColor);
        mTextFlip.setTextColor(mDeactivatedColor);
        mTextBlur.setTextColor(mDeactivatedColor);

        switch (id) {
            case 1:
                mImageReset.setColorFilter(mActivatedColor);
                mTextReset.setTextColor(mActivatedColor);
                break;

            case 2:
                mImageRotate.setColorFilter(mActivatedColor);
                mTextRotate.setTextColor(mActivatedColor);
                break;

            case 3:
                mImageFlip.setColorFilter(mActivatedColor);
                mTextFlip.setTextColor(mActivatedColor);
                break;

            case 4:
                mImageBlur.setColorFilter(mActivatedColor);
                mTextBlur.setTextColor(mActivatedColor);
                break;
        }
    }

    private void setUpActionBar() {

        setSupportActionBar(mToolbar);

        // getSupportActionBar can return null, so the home button and title are only set when a
        // bar is present.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(ACTION_BAR_TITLE);
        }
    }

    @Override
    public void dismissProgressDialog() {

        // Only a showing dialog is dismissed.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() { // Ask for confirmation before leaving

        // super.onBackPressed is not called, so the activity stays open unless Exit is chosen.
        // setCancelable(false) means only the two buttons close the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Are you sure want to exit?");
        builder.setMessage("All of the changes will lost!")
                .setCancelable(false)
                .setPositiveButton("Exit", (dialog, which) -> finish())
                .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.create().show();
    }

    @Override
    public void onCompleted(@NonNull final Bitmap bitmap) {
        // Passes this activity and the cropped bitmap to the presenter, which is created at the
        // end of onCreate.
        mFreeCropPresenter.onCropClick(this, bitmap);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        HideStatusBar.hideStatusBar(this);

        setContentView(R.layout.activity_free_crop);

        mToolbar = findViewById(R.id.toolbar_crop);
        setUpActionBar();

        mActivatedColor = getResources().getColor(R.color.colorPrimary);
        mDeactivatedColor = getResources().getColor(R.color.colorPrimaryText);

        mImageReset = findViewById(R.id.image_reset);
        mImageRotate = findViewById(R.id.image_rotate);
        mImageFlip = findViewById(R.id.image_flip);
        mImageBlur = findViewById(R.id.image_blur);

        mTextReset = findViewById(R.id.text_reset);
        mTextRotate = findViewById(R.id.text_rotate);
        mTextFlip = findViewById(R.id.text_flip);
        mTextBlur = findViewById(R.id.text_blur);

        // -1 matches no category, so the bar starts with nothing highlighted.
        setColorFilterForMainCategory(-1);

        mImageInstruction = findViewById(R.id.image_instruction);
        // Once tapped, the instruction overlay is gone for the rest of this activity's life;
        // nothing here shows it again.
        mImageInstruction.setOnClickListener(view -> mImageInstruction.setVisibility(View.GONE));

        mFreeCropView = findViewById(R.id.fcv);
        mFreeCropView.setListener(getInstance());

        // The extra key comes from a string resource, so the sender must use the same resource. If
        // the extra is missing the view gets no bitmap. BitmapFactory.decodeFile returns null for
        // a file it cannot decode, and that null is passed on.
        final String path = getIntent().getStringExtra(getString(R.string.text_image_path));

        if (path != null) {
            mFreeCropView.setOriginalBitmap(BitmapFactory.decodeFile(path));
        }

        mSbBlur = findViewById(R.id.sb_blur);

        // SRC_ATOP recolors both the track and the thumb with the primary color while keeping
        // their shapes.
        mSbBlur.getProgressDrawable().setColorFilter(mActivatedColor, PorterDuff.Mode.SRC_ATOP);
        mSbBlur.getThumb().setColorFilter(mActivatedColor, PorterDuff.Mode.SRC_ATOP);
        mSbBlur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, int progress, final boolean fromUser) {
                // Every progress change goes through here, including setProgress calls from code.
                // Before a crop, a pop-up is shown instead. Progress 0 is skipped, so dragging to
                // 0 leaves the last non-zero blur applied.
                if (mFreeCropView.isImageCropped()) {
                    if (progress > 0) {
                        mFreeCropView.setBlur(progress);
                    }
                } else {
                    showPopUp("Please Crop the Image...");
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false); // Cannot be cancelled by back press

        // The presenter is created last and receives this activity as its View.
        mFreeCropPresenter = new FreeCropPresenter(this);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.action_free_crop, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hides the blur slider first, so it reappears only when blur is chosen on a cropped image;
     * the other categories act on the view directly.
     */
    public void onCropMainCategoryClick(@NonNull final View view) {

        mSbBlur.setVisibility(View.GONE);

        switch (view.getId()) {
            case R.id.ll_blur:
                setColorFilterForMainCategory(4);
                if (mFreeCropView.isImageCropped()) {
                    mSbBlur.setVisibility(View.VISIBLE);
                    // Blur opens at 40, with the slider and the view set to the same value. If the
                    // slider held another value, setProgress also fires onProgressChanged, which
                    // applies the same 40 again.
                    mSbBlur.setProgress(40);
                    mFreeCropView.setBlur(40);
                } else {
                    showPopUp("Please Crop the Image...");
                }
                break;

            case R.id.ll_flip:
                setColorFilterForMainCategory(3);
                mFreeCropView.onFlipClick();
                break;

            case R.id.ll_reset:
                setColorFilterForMainCategory(1);
                mFreeCropView.onResetClick();
                break;

            case R.id.ll_rotate:
                setColorFilterForMainCategory(2);
                mFreeCropView.onRotateClick();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // The presenter is released before the activity's own teardown.
        mFreeCropPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == R.id.action_crop) {
            // Starts the crop in FreeCropView, whose listener is this activity.
            mFreeCropView.onCropClick();
            return true;
        }
        // For default options like back to home button
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void openEraseCropActivity(@Nullable final String path) {

        if (path != null) {
            mIntent = new Intent(this, EraseCropActivity.class);
            mIntent.putExtra(getString(R.string.text_image_path), path);
            startActivity(mIntent);
            finish();
        } else {
            showPopUp(getString(R.string.unknown_error));
        }
    }

    @Override
    public void showPopUp(@NonNull final String message) {
        // Anchored to the coordinator layout.
        Snackbar.make(findViewById(R.id.coordinator_layout_free_crop), message,
                Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void showProgressDialog(@Nullable final String message) {

        // Dismissing first lets a new message replace one already on screen. A null message keeps
        // the dialog's previous text.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        if (message != null) {
            mProgressDialog.setMessage(message);
        }

        mProgressDialog.show();
    }
}
