/*
 * Lists background categories as equal text tiles and keeps one tile selected. A tap parses the
 * category's refcode as an integer and passes it to the listener. It then stores the position and
 * rebinds all rows, so the selected tile swaps its text and background colours with the others.
 */
package com.telrania.princessy.adapters

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.telrania.princessy.R
import com.telrania.princessy.network.model.BgModelCategory
import com.telrania.princessy.utils.SizeUtils

class RvBgCategoryAdapter(private val context: Context, private val mWidth: Int, private val mBgModelCategory: BgModelCategory, private val mOnClickListener: OnClickListener?) : RecyclerView.Adapter<RvBgCategoryAdapter.ViewHolder>() {
    /**
     * Index of the highlighted tile; 0 highlights the first category before any tap.
     */
    private var mClickedPosition = 0
    private val mFocusedColor: Int
    private val mDeFocusedColor: Int
    override fun getItemCount(): Int {
        return mBgModelCategory.list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mText.text = mBgModelCategory.list[holder.adapterPosition].categoryName
        holder.mText.setOnClickListener {
            if (holder.adapterPosition >= 0) {
                // parseInt throws NumberFormatException when refcode is not a decimal integer, so
                // every refcode in the list must be numeric.
                if (holder.adapterPosition >= 0) mOnClickListener?.onClick(Integer.parseInt(mBgModelCategory.list[holder.adapterPosition].refcode))
                mClickedPosition = holder.adapterPosition
                notifyDataSetChanged()
            }
        }
        // The selected tile gets colorPrimary text on a colorFocused background, and every other
        // tile gets the reverse.
        holder.mText.setTextColor(if (mClickedPosition == position) mFocusedColor else mDeFocusedColor)
        holder.mText.setBackgroundColor(if (mClickedPosition == position) mDeFocusedColor else mFocusedColor)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(TextView(context))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val mText: TextView

        init {
            mText = itemView as TextView
            // Tiles are half as tall as they are wide; for example, mWidth 200 gives a tile of 200
            // by 100 pixels.
            val params = ViewGroup.MarginLayoutParams(mWidth, mWidth / 2)
            val padding = SizeUtils.convertDpToPx(2, context)
            mText.layoutParams = params
            mText.setPadding(padding, padding, padding, padding)
            mText.gravity = Gravity.CENTER
            mText.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
        }
    }

    interface OnClickListener {
        fun onClick(refCode: Int)
    }

    /**
     * This init block runs during construction, before any binding, so both colours are set when
     * onBindViewHolder first reads them.
     */
    init {
        mFocusedColor = ContextCompat.getColor(context, R.color.colorPrimary)
        mDeFocusedColor = ContextCompat.getColor(context, R.color.colorFocused)
    }
}
