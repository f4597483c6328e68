/*
 * Shows sticker categories as square thumbnails, marks the tapped one with a background shape and
 * passes its refCode as an Int to an optional listener. Rows are plain ImageViews built in code
 * rather than inflated. Selection lives in mClickedPosition and starts at 0, so the first category
 * is highlighted before any tap.
 */
package com.telrania.princessy.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.telrania.princessy.R
import com.telrania.princessy.network.model.StickersModel
import com.telrania.princessy.utils.SizeUtils
import com.squareup.picasso.Picasso

class RvStickersCategoryAdapter(
    private val context: Context,
    private val stickersModel: StickersModel,
    private val mWidth: Int,
    private val mOnClickListener: OnClickListener?
) : RecyclerView.Adapter<RvStickersCategoryAdapter.ViewHolder>() {
    interface OnClickListener{
        fun onClick(pos :Int)
    }
    private var mClickedPosition : Int = 0

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val mImage : ImageView

        init {
            mImage = itemView as ImageView
            // Each cell is a square of mWidth pixels per side, with 5dp padding on all four sides.
            val layoutParams = ViewGroup.MarginLayoutParams(mWidth, mWidth)
            val padding = SizeUtils.convertDpToPx(5,context)
            itemView.setLayoutParams(layoutParams)
            itemView.setPadding(padding,padding,padding,padding)
        }

    }

    override fun getItemCount(): Int {
        return stickersModel.list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        Picasso.get()
            .load(stickersModel.imageUrl + stickersModel.list[position].image)
            .placeholder(R.drawable.image_loading_portrait)
            .into(holder.mImage)

        holder.mImage.setOnClickListener {
            if (holder.adapterPosition >= 0) {
                // With a null listener, a tap still moves the highlight.
                mOnClickListener?.onClick(stickersModel.list[holder.adapterPosition].refCode.toInt())
                mClickedPosition = holder.adapterPosition
                notifyDataSetChanged()
            }
        }

        // Resource 0 clears the background, so only the selected row shows the shape and recycled
        // rows drop a stale highlight.
        holder.mImage.setBackgroundResource(when(mClickedPosition == position){true -> R.drawable.shape_sticker_category_background false ->0})
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = ImageView(context)
        return ViewHolder(view)
    }
}
