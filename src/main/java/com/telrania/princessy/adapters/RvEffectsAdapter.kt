/*
 * Shows a selectable list of image effects, each row an icon plus a label, and reports the chosen
 * GPUImage filter to an EffectClickListener. Row 0 is a pass-through "None" filter, and rows 1 to
 * 24 map onto mArrFilters shifted down by one. A tap only records the row in mPos and refreshes
 * the list. The filter is actually built and sent to the listener while the selected row is being
 * bound, so the listener fires again whenever that row is rebound.
 */
package com.telrania.princessy.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.telrania.princessy.R
import com.telrania.princessy.listeners.EffectClickListener
import com.telrania.princessy.utils.GPUImageFilterTools
import com.telrania.princessy.utils.GPUImageFilterTools.FilterType

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

class RvEffectsAdapter(private val mContext: Context, private val mEffectClickListener: EffectClickListener) : RecyclerView.Adapter<RvEffectsAdapter.ViewHolder>() {

    /**
     * Current filter. It starts as pass-through in init and is replaced each time the selected row
     * binds.
     */
    private var mFilter: GPUImageFilter? = null
    /**
     * Selected row. Starting at 1 means the first real effect (Aimei), not "None", is applied as
     * soon as row 1 is first bound.
     */
    private var mPos = 1
    /**
     * Icons and names are indexed by row and must stay the same length (25). mArrFilters has one
     * entry fewer because row 0 has no filter.
     */
    private val mArrFilterIcons = intArrayOf(R.drawable.btn_noeffect,R.drawable.img_effect_01, R.drawable.img_effect_02, R.drawable.img_effect_03, R.drawable.img_effect_04, R.drawable.img_effect_05, R.drawable.img_effect_06, R.drawable.img_effect_07, R.drawable.img_effect_08, R.drawable.img_effect_09, R.drawable.img_effect_10, R.drawable.img_effect_11, R.drawable.img_effect_12, R.drawable.img_effect_13, R.drawable.img_effect_14, R.drawable.img_effect_15, R.drawable.img_effect_16, R.drawable.img_effect_17, R.drawable.img_effect_18, R.drawable.img_effect_19, R.drawable.img_effect_20, R.drawable.img_effect_21, R.drawable.img_effect_22, R.drawable.img_effect_23, R.drawable.img_effect_24)
    private val mArrFilterNames = arrayOf("None","Aimei", "Danhuang", "Danlan", "Fugu", "Gaoleng", "Huijiu", "Jiaopian", "Keai", "Lomo", "Moren", "NuanXin", "Qingxin", "Rixi", "Wennuan", "Curves1", "Curves2", "Curves3", "Aqua", "Arrow", "Berry", "Green", "Mixed", "Yellow", "Zebra")
    private val mArrFilters = arrayOf(FilterType.ACV_AIMEI, FilterType.ACV_DANHUANG, FilterType.ACV_DANLAN, FilterType.ACV_FUGU, FilterType.ACV_GAOLENG, FilterType.ACV_HUAIJIU, FilterType.ACV_JIAOPIAN, FilterType.ACV_KEAI, FilterType.ACV_LOMO, FilterType.ACV_MORENJIAQIANG, FilterType.ACV_NUANXIN, FilterType.ACV_QINGXIN, FilterType.ACV_RIXI, FilterType.ACV_WENNUAN, FilterType.ACV_CURVES01, FilterType.ACV_CURVES02, FilterType.ACV_CURVES03, FilterType.ACV_AQUA, FilterType.ACV_ARROW, FilterType.ACV_BERRY, FilterType.ACV_GREEN, FilterType.ACV_MIXED, FilterType.ACV_YELLOW, FilterType.ACV_ZEEBRA)

    init {
        mFilter = GPUImageFilter(GPUImageFilter.NO_FILTER_VERTEX_SHADER, GPUImageFilter.NO_FILTER_FRAGMENT_SHADER)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val mItemImg: ImageView = itemView.findViewById(R.id.item_effect_iv)
        val mItemTv: TextView = itemView.findViewById(R.id.item_effect_tv)
        val mItemRl: RelativeLayout = itemView.findViewById(R.id.item_effect_rl)
    }

    override fun getItemCount(): Int {
        // Row count follows the icon array, so mArrFilterNames and mArrFilters must be kept in
        // step with it when effects are added.
        return mArrFilterIcons.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            holder.mItemImg.setBackgroundResource(mArrFilterIcons[position])
            holder.mItemTv.text = mArrFilterNames[position]

            // adapterPosition is -1 while a row is being removed or before layout, so taps in that
            // state are ignored.
            holder.mItemImg.setOnClickListener {
                if (holder.adapterPosition >= 0) {
                    mPos = holder.adapterPosition
                    // A full refresh clears the old row's selected border and rebinds the new row,
                    // and that rebind is what builds and reports its filter.
                    notifyDataSetChanged()
                }
            }
            if (mPos == position) {
                if (holder.adapterPosition >= 0) {
                    // For example, tapping row 3 ("Danlan") sets mPos to 3, and the rebind creates
                    // mArrFilters[2], ACV_DANLAN. Row 0 builds a fresh pass-through filter
                    // instead.
                    mFilter = if (holder.adapterPosition == 0) {
                        GPUImageFilter(GPUImageFilter.NO_FILTER_VERTEX_SHADER, GPUImageFilter.NO_FILTER_FRAGMENT_SHADER)
                    } else {
                        GPUImageFilterTools.createFilterForType(mContext, mArrFilters[holder.adapterPosition -1])
                    }
                    mEffectClickListener.onEffectClicked(mFilter!!)
                }
                // The border is set whether or not adapterPosition is valid, so the highlight
                // follows mPos even when the filter step is skipped.
                holder.mItemRl.setBackgroundResource(R.drawable.selected_border)

            } else {
                holder.mItemRl.setBackgroundResource(R.drawable.border)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_rv_effect, parent, false)
        return ViewHolder(view)
    }

}
