/*
 * Displays colour swatches taken from AppResources.mColorArray and tracks which one is selected. A
 * tap stores the swatch's adapter position in pos, reports that index to the listener, and rebinds
 * every item. After the rebind, only the cell at pos shows the selected border and all others show
 * the plain one. Exceptions during binding are caught and printed rather than thrown.
 */
package com.telrania.princessy.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.telrania.princessy.R
import com.telrania.princessy.utils.AppResources

class RvTextColorAdapter(
    private val mContext: Context, private val mOnTextColorClickListener: OnTextColorClickListener
) : RecyclerView.Adapter<RvTextColorAdapter.ViewHolder>() {

    /**
     * NO_POSITION means no colour is selected, so every cell shows the plain border.
     */
    private var pos = RecyclerView.NO_POSITION

    /**
     * Each entry is a drawable resource id that is shown as the swatch image.
     */
    override fun getItemCount(): Int = AppResources.mColorArray.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            holder.itemIv.setImageResource(AppResources.mColorArray[holder.adapterPosition])
            holder.itemIv.setOnClickListener {
                if (holder.adapterPosition >= 0) {
                    if (holder.adapterPosition >= 0) {
                        // pos is set before the callback and the refresh, so the rebind sees the
                        // new selection. For example, tapping index 3 after index 1 moves the
                        // highlight from cell 1 to cell 3.
                        pos = holder.adapterPosition
                        mOnTextColorClickListener.onColorClick(pos)
                        // A full refresh is used because the previously selected cell must also
                        // lose its highlight.
                        notifyDataSetChanged()
                    }
                }
            }

            if (holder.adapterPosition >= 0) {
                // Each bind sets the background explicitly, because recycled views would otherwise
                // keep an earlier cell's border.
                if (pos != holder.adapterPosition) {
                    holder.itemIv.setBackgroundResource(R.drawable.border)
                } else {
                    holder.itemIv.setBackgroundResource(R.drawable.selected_border)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(mContext)
        val view = inflater.inflate(R.layout.item_rv_color, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemIv: ImageView = itemView.findViewById(R.id.item_iv_color)
    }

    /**
     * The listener receives the index into mColorArray, not a colour value.
     */
    interface OnTextColorClickListener {
        fun onColorClick(position: Int);
    }
}
