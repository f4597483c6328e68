/*
 * Lists every font from FontProvider as a sample string drawn in that font, highlights the tapped
 * one and passes its Typeface to OnFontClickListener. Selection lives in pos. A tap reports the
 * font immediately and then refreshes every row, so only the selected row is tinted colorPrimary
 * and the rest white.
 */
package com.telrania.princessy.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.telrania.princessy.R
import com.telrania.princessy.textSticker.FontProvider

class RvFontAdapter(private val mContext: Context, private val mOnFontClicklistener: OnFontClickListener) : RecyclerView.Adapter<RvFontAdapter.ViewHolder>() {
    /**
     * NO_POSITION means no font is highlighted until the user taps one.
     */
    private var pos = RecyclerView.NO_POSITION
    /**
     * Supplies both the row count and each row's typeface, so rows map one-to-one onto fontNames.
     */
    private val mFontProvider: FontProvider = FontProvider(mContext.resources)

    interface OnFontClickListener{
        fun onFontClick(typeface: Typeface)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val itemTv: TextView = itemView.findViewById(R.id.item_tv_font)
    }

    override fun getItemCount(): Int {
        return mFontProvider.fontNames.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            val fontName = mFontProvider.fontNames[holder.adapterPosition]
            holder.itemTv.typeface = mFontProvider.getTypeface(fontName)
            // Every row shows the same sample text; only the typeface differs.
            holder.itemTv.text = mContext.getString(R.string.text_font)
            holder.itemTv.setOnClickListener {
                // Rows with no adapter position (-1), such as ones being moved or removed, ignore
                // taps.
                if(holder.adapterPosition>=0) {
                    pos = holder.adapterPosition
                    val name=mFontProvider.fontNames[holder.adapterPosition]
                    val font=mFontProvider.getTypeface(name)
                    mOnFontClicklistener.onFontClick(font)
                    // The refresh comes after reporting so the previously selected row loses its
                    // highlight colour.
                    notifyDataSetChanged()
                }
            }
            if (holder.adapterPosition >= 0) {
                holder.itemTv.setTextColor(if (pos != holder.adapterPosition) ContextCompat.getColor(mContext, R.color.colorwhite) else ContextCompat.getColor(mContext, R.color.colorPrimary))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(mContext)
        val view = inflater.inflate(R.layout.item_rv_font, parent, false)

        return ViewHolder(view)
    }
}
