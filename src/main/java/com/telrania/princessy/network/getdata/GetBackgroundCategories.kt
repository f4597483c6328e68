/*
 * Fetches background categories for a ref code in two asynchronous stages and reports either the
 * parsed model or an error message to the caller's Callback. destroy cancels whichever stage is
 * still running.
 */
package com.telrania.princessy.network.getdata

import com.telrania.princessy.network.model.BgModelCategory
import com.telrania.princessy.network.utils.ApiService
import com.telrania.princessy.network.utils.NetworkUtils
import com.telrania.princessy.utils.MyApplication
import retrofit2.Call
import retrofit2.Response

/**
 * Loading starts on construction. The JSON URL for the ref code is resolved first, then the
 * categories are fetched from it. Either stage reports to the callback.
 */
class GetBackgroundCategories(refCode: Int, private val mCallback: Callback?) {

    /**
     * Kept so destroy can cancel the category request once it has been queued.
     */
    private var mCall: Call<BgModelCategory>? = null
    private val mNetworkUtils = NetworkUtils()

    init {
        getJsonObject(refCode)
    }

    private fun getData(url: String) {
        val apiService = MyApplication.retrofitInstance.create(ApiService::class.java)
        mCall = apiService.getBackgroundsNew(url)
        mCall?.enqueue(object : retrofit2.Callback<BgModelCategory> {
                override fun onResponse(call: Call<BgModelCategory>, response: Response<BgModelCategory>) {
                    // body() is null for an unsuccessful HTTP response, so error status codes
                    // arrive here as a null model, not in onError.
                    mCallback?.onBackgroundsLoaded(response.body())
                }
                override fun onFailure(call: Call<BgModelCategory>, t: Throwable) {
                    // A failure with no message is reported as "Server error".
                    mCallback?.onError(t.message ?: "Server error")
                    call.cancel()
                }
            })
    }

    private fun getJsonObject(refCode: Int) {
        mNetworkUtils.getJsonUrl(refCode, object : NetworkUtils.OnJsonResponseListener {
            override fun onFetched(url: String, refCode: Int) {
                getData(url)
            }
            override fun onError(message: String) {
                mCallback?.onError(message)
            }
        })
    }

    fun destroy(){
        // Both stages are cancelled because destroy may run before the data call exists.
        mNetworkUtils.cancel()
        mCall?.cancel()
    }

    interface Callback {
        fun onBackgroundsLoaded(model: BgModelCategory?)
        fun onError(message: String)
    }
}
