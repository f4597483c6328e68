/*
 * Shows sticker thumbnails in a RecyclerView, each loaded by Picasso from the model's imageUrl
 * joined to the item's image name, with a loading placeholder until it arrives. Tapping a cell
 * loads that same URL again, this time as a Bitmap through a Picasso Target, and passes it to the
 * optional listener. Load failures are ignored, so the listener then hears nothing. Each holder
 * makes its frame a square of mWidth pixels, and gives its card a white background when mType is
 * "stickers".
 */
package com.telrania.princessy.adapters

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.telrania.princessy.R
import com.telrania.princessy.network.model.StickersModel
import com.squareup.picasso.Picasso

/**
 * mWidth is used as both the width and the height, in pixels, of every cell's frame. When
 * mOnClickListener is null, loaded bitmaps are dropped.
 */
class RvStickersSubCategoryAdapter(
    private val mLayoutInflater: LayoutInflater,
    private val mStickersModel: StickersModel,
    private val mWidth: Int,
    private val mType: String,
    private val mOnClickListener: OnClickListener?
) :
    RecyclerView.Adapter<RvStickersSubCategoryAdapter.ViewHolder>() {

    /**
     * Called only after Picasso has decoded a non-null bitmap for the tapped sticker.
     */
    interface OnClickListener {
        fun onClick(bitmap: Bitmap)
    }

    override fun getItemCount(): Int {
        return mStickersModel.list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The URL is plain string concatenation, so imageUrl must carry any separator the image
        // name lacks. For example, "base/" plus "a.png" gives "base/a.png".
        Picasso.get()
            .load(mStickersModel.imageUrl + mStickersModel.list[position].image)
            .placeholder(R.drawable.image_loading_portrait)
            .into(holder.mIvRvSubCategories)
        // On click, load the full image as a bitmap and hand it to the listener
        holder.mIvRvSubCategories.setOnClickListener {
            // The position is read at click time rather than taken from the bound position,
            // because the item may have moved since binding. A negative value (NO_POSITION) means
            // the holder has no current item, so the tap is ignored.
            if (holder.adapterPosition >= 0) {
                // The also block runs before into is called, so the holder already holds the new
                // target when loading starts. It replaces any target left from an earlier tap.
                Picasso.get().load(
                    mStickersModel.imageUrl + mStickersModel.list[holder.adapterPosition].image
                ).into(object : com.squareup.picasso.Target {
                    // Errors are swallowed, and no callback or message follows a failed load.
                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        if (bitmap != null) {
                            mOnClickListener?.onClick(bitmap)
                        }
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                }.also { holder.mTarget = it })


            }
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mLayoutInflater.inflate(R.layout.item_rv_stickers_sub_categories, parent, false)
        return ViewHolder(view)
    }

    /**
     * Declared inner so its init block can read the adapter's mWidth and mType.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val mIvRvSubCategories: ImageView =
            itemView.findViewById(R.id.iv_rv_sticker_sub_categories)
        // Picasso holds a target only weakly, so the holder keeps the one loading its full image.
        internal var mTarget: com.squareup.picasso.Target? = null
        private val mFlRvSubCategories: FrameLayout =
            itemView.findViewById(R.id.fl_rv_sticker_sub_categories)
        private val mCvRvSubCategories: CardView =
            itemView.findViewById(R.id.cv_rv_sticker_sub_categories)

        init {
            // This swaps in plain ViewGroup.LayoutParams sized mWidth by mWidth. For example,
            // mWidth 300 gives a 300×300 px cell.
            mFlRvSubCategories.layoutParams = ViewGroup.LayoutParams(mWidth, mWidth)
            // Only the exact string "stickers" turns the card white. Other types keep the layout's
            // card colour.
            if (mType == "stickers") {
                mCvRvSubCategories.setCardBackgroundColor(Color.WHITE)
            }
        }
    }
}
