/*
 * Shows promoted apps from mAlMoreAppsList as a Picasso-loaded icon plus a name, and forwards the
 * tapped app's appId to OnClickListener. Rows are counted from mAlMoreAppsList, but content is
 * bound only when mMoreAppsModel.list is non-empty. With an empty model, the rows stay blank and
 * unclickable.
 */
package com.telrania.princessy.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.telrania.princessy.R
import com.telrania.princessy.network.model.MoreAppsModel
import com.squareup.picasso.Picasso

import java.util.ArrayList

class RvMoreAppsAdapter(
    private var mContext: Context,
    private val mMoreAppsModel: MoreAppsModel,
    private val mItemWidth: Int,
    private val mItemHeight: Int,
    private val margin: Int,
    private val onClickListener: OnClickListener,
    private val mAlMoreAppsList: ArrayList<MoreAppsModel.PromoAds>
) : RecyclerView.Adapter<RvMoreAppsAdapter.ViewHolder>() {

    interface OnClickListener{
        fun onAppClicked(appId : String)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        internal val mItemAppIcon: ImageView = itemView.findViewById(R.id.item_iv_moreapp_main)
        internal val mItemAppName: TextView = itemView.findViewById(R.id.item_tv_moreapp_main)
    }

    override fun getItemCount(): Int {
        return mAlMoreAppsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            if (!mMoreAppsModel.list.isEmpty()) {
                // The icon URL is the model's iconUrl prefix joined with each entry's icon value.
                Picasso.get().load(mMoreAppsModel.iconUrl+ mAlMoreAppsList[holder.adapterPosition].icon).into(holder.mItemAppIcon)
                holder.mItemAppName.text = mAlMoreAppsList[holder.adapterPosition].name
                holder.itemView.setOnClickListener {
                    // Rows without an adapter position (-1), such as ones being removed, send no
                    // click.
                    if (holder.adapterPosition >= 0) {
                        onClickListener.onAppClicked(mAlMoreAppsList[holder.adapterPosition].appId)
                    }
                }
            }
        } catch (e: Exception) {
            // A bind failure is only logged, and the row keeps whatever it showed before.
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(mContext).inflate(R.layout.item_rv_more_app, parent, false)
        return ViewHolder(view)
    }
}
