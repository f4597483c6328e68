/*
 * Shows drawable thumbnails for one category and tab, each inside a card. A tap reports the item's
 * drawable id along with the categoryId and tabPosition the adapter was built with, so one
 * listener can tell apart taps from several adapters.
 */
package com.telrania.princessy.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.telrania.princessy.R
import com.squareup.picasso.Picasso

class RvCategoriesAdapter(private val layoutInflater: LayoutInflater, private val drawableIds: IntArray, private val categoryId: Int, private val tabPosition: Int, private val mGreyColor: Int, private val mItemWidth: Int, private val mItemHeight: Int, private val onClickListener: OnClickListener) : RecyclerView.Adapter<RvCategoriesAdapter.ViewHolder>() {

    private fun loadImageWithPicasso(drawableId: Int, view: ImageView) {
        // drawableIds holds drawable resource ids, which Picasso loads as resources and scales to
        // the item size.
        Picasso.get().load(drawableId).resize(mItemWidth, mItemHeight).into(view)
    }

    override fun getItemCount(): Int {
        return drawableIds.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        loadImageWithPicasso(drawableIds[position], holder.mItemIv)
        holder.mItemIv.setOnClickListener {
            // adapterPosition is negative while the item is not bound to a valid adapter position,
            // and taps at that time are dropped.
            if (holder.adapterPosition >= 0) {
                onClickListener.onClick(drawableIds[holder.adapterPosition], categoryId, tabPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = layoutInflater.inflate(R.layout.item_rv_faces, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val mItemIv: ImageView = itemView.findViewById(R.id.iv_rv_item)
        private val mItemCv: CardView = itemView.findViewById(R.id.cv_rv_item)

        init {
            // The card size is set only when both dimensions are positive; otherwise the inflated
            // layout keeps its own size. With 200 by 150, the card becomes 200 by 140 with a 5
            // pixel margin on each side.
            if (mItemHeight > 0 && mItemWidth > 0) {
                val params = ViewGroup.MarginLayoutParams(mItemWidth, mItemHeight - 10)
                params.setMargins(5, 5, 5, 5)
                mItemCv.layoutParams = params
            }
            // Only the pairing of category 4 and tab 4 puts the grey background behind each image.
            if (categoryId == 4 && tabPosition == 4) {
                mItemIv.setBackgroundColor(mGreyColor)
            }
        }
    }

    interface OnClickListener {
        fun onClick(drawableId: Int, categoryId: Int, tabPosition: Int)
    }

}
