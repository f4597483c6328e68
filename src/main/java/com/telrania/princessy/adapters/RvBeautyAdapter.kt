/*
 * Shows a row of circular icons and reports the chosen one through OnClickListener. In foundation
 * mode each arrIcons entry is drawn as an image; otherwise entry 0 is drawn as it is, and each
 * later entry is a colour resource that tints a shared thumbnail. A tap only records the position
 * and rebinds every row. The row at the recorded position then calls the listener and shows a
 * tick.
 */
package com.telrania.princessy.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.telrania.princessy.R
import com.telrania.princessy.customViews.CircleImageView
import com.telrania.princessy.utils.SizeUtils

class RvBeautyAdapter(private val context: Context, private val arrIcons: IntArray, private val isFoundationMode:Boolean, private val onClickListener: OnClickListener?) : RecyclerView.Adapter<RvBeautyAdapter.ViewHolder>() {
    /**
     * Starts at 1, so the first bind of row 1 reports arrIcons[1] and shows its tick before any
     * tap.
     */
    private var mClickPosition = 1

    override fun getItemCount(): Int {
        return arrIcons.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if(isFoundationMode){
            holder.mImage.setImageResource(arrIcons[position])
        }else{
            if(position == 0){
                holder.mImage.setImageResource(arrIcons[0])
                holder.mImage.colorFilter = null
            }else {
                holder.mImage.setImageResource(R.drawable.icon_thumbnail_hair)
                holder.mImage.setColorFilter(ContextCompat.getColor(context, arrIcons[position]), PorterDuff.Mode.SCREEN)
            }
        }
        holder.mImage.setOnClickListener {
            mClickPosition = holder.adapterPosition
            notifyDataSetChanged()
        }
        // The listener fires during binding, so it runs again each time the selected row is
        // rebound. Row 0 reports null, and other rows report their raw arrIcons entry.
        if (mClickPosition == position) {
            if (holder.adapterPosition >= 0) {
                if(holder.adapterPosition > 0) {
                    onClickListener?.onClick(arrIcons[holder.adapterPosition])
                } else {
                    onClickListener?.onClick(null)
                }
            }
            // The tint is cleared so that the row colour does not blend into the tick image.
            if(!isFoundationMode) holder.mImage.colorFilter = null
            holder.mImage.setImageResource(R.drawable.icon_effect_tick_transperent)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(CircleImageView(context))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val mImage: CircleImageView = itemView as CircleImageView

        init {
            // Each item is a square whose side equals the action bar height, with 4dp of padding
            // on every side.
            val height = SizeUtils.getActionBarHeight(context)
            mImage.layoutParams = ViewGroup.LayoutParams(height, height)
            val padding = SizeUtils.convertDpToPx(4, context)
            mImage.setPadding(padding, padding, padding, padding)
        }
    }

    interface OnClickListener {
        fun onClick(colour: Int?)
    }

}
