/*
 * Shows one tab's sticker drawables in a horizontal list and forwards a tap to whoever set the
 * callback. newInstance packs the category, tab and item size into the arguments, and onCreateView
 * reads them back to pick the drawables from AppResources and size the items. The callback is a
 * plain field, not an argument, so a fragment instance recreated from its arguments has none until
 * setCallback is called again.
 */
package com.telrania.princessy.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telrania.princessy.R
import com.telrania.princessy.adapters.RvCategoriesAdapter
import com.telrania.princessy.utils.AppResources

// One dress-up tab: a row of the tab's sticker art (items width x height); a tap adds the sticker.
class EditFragment : Fragment() {

    interface Callback {
        fun addSticker(drawableId: Int, type: Int, position: Int)
    }

    /**
     * Null until setCallback is called; a tap before then is dropped.
     */
    private var mCallback: Callback? = null

    fun setCallback(callback: Callback) {
        mCallback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_edit, container, false)
        // requireArguments throws if the fragment was made without newInstance's arguments.
        val args = requireArguments()
        // Example: category 4 with tab 4 shows the two glitter drawables; an out-of-range pair
        // shows an empty list.
        val categoryPos = args.getInt(ARG_CATEGORY)
        val tabPos = args.getInt(ARG_TAB)
        val rv = view.findViewById<RecyclerView>(R.id.rv_edit_stickers)
        rv.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        rv.adapter = RvCategoriesAdapter(layoutInflater, AppResources.getStickers(categoryPos, tabPos), categoryPos, tabPos,
                ContextCompat.getColor(requireContext(), R.color.colorGrey), args.getInt(ARG_WIDTH), args.getInt(ARG_HEIGHT),
                object : RvCategoriesAdapter.OnClickListener {
                    override fun onClick(drawableId: Int, categoryId: Int, tabPosition: Int) {
                        // categoryId is the category number passed to the adapter, handed on as
                        // addSticker's type.
                        mCallback?.addSticker(drawableId, categoryId, tabPosition)
                    }
                })
        return view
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
