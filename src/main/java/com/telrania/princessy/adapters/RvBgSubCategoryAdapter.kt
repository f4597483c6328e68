/*
 * Shows one category's background images as portrait thumbnails and hands the chosen image to the
 * listener as a Bitmap. Picasso loads each thumbnail from bgModel.imageUrl joined with the item's
 * image name. A tap loads the same URL again through ImageUtils and reports either the bitmap or a
 * failure.
 */
package com.telrania.princessy.adapters

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.telrania.princessy.R
import com.telrania.princessy.network.model.BgModel
import com.telrania.princessy.network.utils.ImageUtils
import com.squareup.picasso.Picasso

class RvBgSubCategoryAdapter(private val context: Context, private val layoutInflater: LayoutInflater, private val bgModel: BgModel, private val width: Int, private val onClickListener: OnClickListener) : RecyclerView.Adapter<RvBgSubCategoryAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return bgModel.list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Portrait height comes from the width: width 360 gives 499, because 360 * 1.3888888 is
        // just below 500 and toInt truncates.
        val height = (width * 1.3888888f).toInt()
        val params = LinearLayout.LayoutParams(width, height)
        holder.mIvRvBgSubCategory.layoutParams = params
        Picasso.get().load(bgModel.imageUrl + bgModel.list[position].image).placeholder(R.drawable.image_loading_portrait).resize(width, height).into(holder.mIvRvBgSubCategory)
        holder.mIvRvBgSubCategory.setOnClickListener {
            if (holder.adapterPosition >= 0) {
                // The progress dialog is requested before the load starts. The callback then calls
                // onClick with a non-null bitmap, or loadingFailed when the bitmap is null.
                onClickListener.showProgressDialog()
                ImageUtils().getImageUsingGlide(bgModel.imageUrl + bgModel.list[holder.adapterPosition].image, context) { bitmap ->
                    if (bitmap != null) onClickListener.onClick(bitmap) else onClickListener.loadingFailed()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = layoutInflater.inflate(R.layout.item_rv_bg_sub_category, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val mIvRvBgSubCategory: ImageView

        init {
            mIvRvBgSubCategory = itemView.findViewById(R.id.iv_rv_bg_sub_category)
        }
    }

    interface OnClickListener {
        fun onClick(bitmap: Bitmap)
        fun showProgressDialog()
        fun loadingFailed()
    }

}
