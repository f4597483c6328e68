/*
 * Loads the more-apps list for the final screen and hands it to the view. onDestroy destroys the
 * loader if one was built.
 */
package com.telrania.princessy.presenters

import com.telrania.princessy.network.getdata.GetMoreApps
import com.telrania.princessy.network.model.MoreAppsModel

class FinalPresenter(private val view: View) {

    private var mGetMoreApps: GetMoreApps? = null

    interface View {
        fun setMoreAppsAdapter(moreAppsModel: MoreAppsModel)
    }
    fun loadMoreApps() {
        mGetMoreApps = GetMoreApps(REFERENCE_CODE_MORE_APPS_MAIN, object : GetMoreApps.Callback {
            // A null model or a null list is dropped silently: the view gets no call and no error
            // is shown.
            override fun onMoreAppsLoaded(moreAppsModel: MoreAppsModel?) {
                if (moreAppsModel != null && moreAppsModel.list != null)
                    view.setMoreAppsAdapter(moreAppsModel)
            }
        })
    }

    fun onDestroy() {
        if (mGetMoreApps != null) {
            mGetMoreApps!!.destroy()
        }    }

    companion object {
        private const val REFERENCE_CODE_MORE_APPS_MAIN = 1452
    }
}
