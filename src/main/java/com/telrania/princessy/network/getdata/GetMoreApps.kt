/*
 * Loads the more-apps list for a ref code by first resolving its URL and then fetching a
 * MoreAppsModel. Only responses are reported. A failed URL lookup or a network failure produces no
 * callback at all, which is why the Callback has no error method.
 */
package com.telrania.princessy.network.getdata

import com.telrania.princessy.network.model.MoreAppsModel
import com.telrania.princessy.network.utils.ApiService
import com.telrania.princessy.network.utils.NetworkUtils
import com.telrania.princessy.utils.MyApplication
import retrofit2.Call
import retrofit2.Response

/**
 * Requests start in init, first resolving the URL for the ref code, then loading the app list.
 */
class GetMoreApps(refCode: Int, private val mCallBack: Callback?) {

    /**
     * Stored so destroy can cancel the request.
     */
    private var mCall: Call<MoreAppsModel>? = null
    private val mNetworkUtils = NetworkUtils()
    init {
        getJsonObject(refCode)
    }

    private fun getData(url: String) {
        val apiService = MyApplication.retrofitInstance.create(ApiService::class.java)
        mCall = apiService.getMoreApps(url)
        mCall?.enqueue(object : retrofit2.Callback<MoreAppsModel> {
                override fun onResponse(call: Call<MoreAppsModel>, response: Response<MoreAppsModel>) {
                    // The model is null when the server answers with an error status.
                    mCallBack?.onMoreAppsLoaded(response.body())
                }
                override fun onFailure(call: Call<MoreAppsModel>, t: Throwable) {
                }
            })
    }

    private fun getJsonObject(refCode: Int) {
        mNetworkUtils.getJsonUrl(refCode, object : NetworkUtils.OnJsonResponseListener {
            override fun onFetched(url: String, refCode: Int) {
                getData(url)
            }
            // URL lookup errors are ignored here, so getData is never reached and no callback
            // follows.
            override fun onError(message: String) {
            }
        })
    }

   fun destroy(){
        mNetworkUtils.cancel()
        mCall?.cancel()
    }

    interface Callback {
        fun onMoreAppsLoaded(model: MoreAppsModel?)
    }
}
