/*
 * Builds one EditFragment page per title for a view pager, passing the category, the page index, a
 * width and mHeight; only the width varies, chosen from categoryPos and the page position.
 */
package com.telrania.princessy.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.telrania.princessy.view.fragments.EditFragment

class PrincessPagerAdapter(fm: FragmentManager, private var titles: Array<String>, private val categoryPos: Int, private val mWidth: Int, private val mHeight: Int) : FragmentPagerAdapter(fm) {
    override fun getCount(): Int {
        return titles.size
    }

    // Some tabs get an item width derived from the height or scaled from the width
    override fun getItem(position: Int): Fragment {
        // With mWidth 400 and mHeight 300, category 0 gives 400 for page 0 and 330 for other
        // pages, category 3 gives 360 for page 1 and 300 for other pages, and any other category
        // gives 400.
        when (categoryPos) {
            0 -> {
                return if (position == 0) {
                    EditFragment.newInstance(categoryPos, position, mWidth, mHeight)
                } else EditFragment.newInstance(categoryPos, position, (mHeight * 1.1).toInt(), mHeight)
            }
            3 -> {
                return if (position == 1) EditFragment.newInstance(categoryPos, position, (mHeight * 1.2).toInt(), mHeight) else EditFragment.newInstance(categoryPos, position, (mWidth * 0.75).toInt(), mHeight)
            }
        }
        return EditFragment.newInstance(categoryPos, position, mWidth, mHeight)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }
}
