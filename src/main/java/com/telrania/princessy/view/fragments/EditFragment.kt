package com.telrania.princessy.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrania.princessy.R
import com.telrania.princessy.utils.AppResources

// One dress-up tab: a row of the tab's sticker art (items width x height); a tap adds the sticker.
class EditFragment : Fragment() {

    interface Callback {
        fun addSticker(drawableId: Int, type: Int, position: Int)
    }

    private var mCallback: Callback? = null

    fun setCallback(callback: Callback) {
        mCallback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_edit, container, false)
        val args = requireArguments()
        val categoryPos = args.getInt(ARG_CATEGORY)
        val tabPos = args.getInt(ARG_TAB)
        val rv = view.findViewById<RecyclerView>(R.id.rv_edit_stickers)
        rv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        rv.adapter = StickerAdapter(AppResources.getStickers(categoryPos, tabPos),
                args.getInt(ARG_WIDTH), args.getInt(ARG_HEIGHT)) { drawableId ->
            mCallback?.addSticker(drawableId, categoryPos, tabPos)
        }
        return view
    }

    private class StickerAdapter(private val mStickers: IntArray, private val mWidth: Int, private val mHeight: Int,
                                 private val mOnClick: (Int) -> Unit) : RecyclerView.Adapter<StickerAdapter.ViewHolder>() {

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val mIv: ImageView = itemView.findViewById(R.id.iv_edit_sticker)
        }

        override fun getItemCount(): Int = mStickers.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_rv_edit_sticker, parent, false)
            view.layoutParams.width = mWidth
            view.layoutParams.height = mHeight
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.mIv.setImageResource(mStickers[position])
            holder.mIv.setOnClickListener {
                if (holder.adapterPosition >= 0) {
                    mOnClick(mStickers[holder.adapterPosition])
                }
            }
        }
    }

    companion object {
        private const val ARG_CATEGORY = "category_pos"
        private const val ARG_TAB = "tab_pos"
        private const val ARG_WIDTH = "item_width"
        private const val ARG_HEIGHT = "item_height"

        fun newInstance(categoryPos: Int, tabPos: Int, width: Int, height: Int): EditFragment {
            val fragment = EditFragment()
            fragment.arguments = Bundle().apply {
                putInt(ARG_CATEGORY, categoryPos)
                putInt(ARG_TAB, tabPos)
                putInt(ARG_WIDTH, width)
                putInt(ARG_HEIGHT, height)
            }
            return fragment
        }
    }
}
