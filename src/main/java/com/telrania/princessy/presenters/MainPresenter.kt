/*
 * Fetches three app lists for the main screen, each with its own GetMoreApps loader and reference
 * code: the main more-apps list, the list for the exit screen, and the ad apps. Each loader sits
 * in its own field, so the load calls are independent and can run in any order. onDestroy destroys
 * each loader that was created.
 */
package com.telrania.princessy.presenters

import com.telrania.princessy.network.getdata.GetMoreApps
import com.telrania.princessy.network.model.MoreAppsModel

class MainPresenter(private val view: MainPresenter.View) {

    /**
     * Calling a load method again replaces its field, so onDestroy destroys only the latest loader
     * of that kind.
     */
    private var mGetMoreApps: GetMoreApps? = null
    private var mGetMoreAppsExit: GetMoreApps? = null
    private var mGetAdApps: GetMoreApps? = null

    interface View {
        fun setMoreAppsAdapter(moreAppsModel: MoreAppsModel)
        fun onMoreAppsForExitLoaded(exitModel: MoreAppsModel)
        fun onAdAppsLoaded(adAppsModel: MoreAppsModel)
    }

    fun loadAdApps() {
        mGetAdApps = GetMoreApps(REFERENCE_CODE_AD_APPS, object : GetMoreApps.Callback {
            // Results with a null model or a null list are ignored; the same check guards all
            // three callbacks.
            override fun onMoreAppsLoaded(moreAppsModel: MoreAppsModel?) {
                if (moreAppsModel != null && moreAppsModel.list != null)
                    view.onAdAppsLoaded(moreAppsModel)
            }
        })
    }


    fun loadMoreApps() {
        mGetMoreApps = GetMoreApps(REFERENCE_CODE_MORE_APPS_MAIN, object : GetMoreApps.Callback {
            override fun onMoreAppsLoaded(moreAppsModel: MoreAppsModel?) {
                if (moreAppsModel != null && moreAppsModel.list != null)
                    view.setMoreAppsAdapter(moreAppsModel)
            }
        })
    }

    fun loadMoreAppsExit() {
        mGetMoreAppsExit = GetMoreApps(REFERENCE_CODE_MORE_APPS_MAIN_EXIT, object : GetMoreApps.Callback {
            override fun onMoreAppsLoaded(exitModel: MoreAppsModel?) {
                if (exitModel != null && exitModel.list != null)
                    view.onMoreAppsForExitLoaded(exitModel)
            }
        })
    }

    /**
     * The null checks skip loaders whose load method was never called.
     */
    fun onDestroy() {
        if (mGetMoreApps != null) {
            mGetMoreApps!!.destroy()
        }
        if (mGetAdApps != null) {
            mGetAdApps!!.destroy()
        }
        if (mGetMoreAppsExit != null) {
            mGetMoreAppsExit!!.destroy()
        }
        }

    companion object {
        private const val REFERENCE_CODE_MORE_APPS_MAIN = 1450
        private const val REFERENCE_CODE_MORE_APPS_MAIN_EXIT = 1451
        private const val REFERENCE_CODE_AD_APPS = 1453
    }
}
