/*
 * Fetches stickers for a ref code: NetworkUtils resolves the URL, Retrofit loads a StickersModel
 * from it, and the outcome of either stage goes to the Callback. destroy cancels whichever stage
 * is still pending.
 */
package com.telrania.princessy.network.getdata

import com.telrania.princessy.network.model.StickersModel
import com.telrania.princessy.network.utils.ApiService
import com.telrania.princessy.network.utils.NetworkUtils
import com.telrania.princessy.utils.MyApplication
import retrofit2.Call
import retrofit2.Response

/**
 * Loading begins on construction: the ref code resolves to a URL, and the stickers are then fetched
 * from it.
 */
class GetStickers(refCode: Int, private val mCallback: Callback?) {

    /**
     * Assigned once the URL is known; destroy cancels it.
     */
    private var mCall: Call<StickersModel>? = null
    private val mNetworkUtils = NetworkUtils()

    init {
        getJsonObject(refCode)
    }

    private fun getData(url: String) {
        val apiService = MyApplication.retrofitInstance.create(ApiService::class.java)
        mCall = apiService.getStickers(url)
        mCall?.enqueue(object : retrofit2.Callback<StickersModel> {
            override fun onResponse(call: Call<StickersModel>, response: Response<StickersModel>) {
                // Called for every HTTP response, with a null model when the status is not
                // successful.
                mCallback?.onStickersLoaded(response.body())
            }

            override fun onFailure(call: Call<StickersModel>, t: Throwable) {
                // Unlike the background loaders, this reports the failure without calling cancel
                // on the call.
                mCallback?.onError(t.message ?: "Server error")
            }
        })
    }

    private fun getJsonObject(refCode: Int) {
        mNetworkUtils.getJsonUrl(refCode, object : NetworkUtils.OnJsonResponseListener {
            override fun onFetched(url: String, refCode: Int) {
                getData(url)
            }

            override fun onError(message: String) {
                // URL resolution failures reach the caller through the same onError as network
                // failures.
                mCallback?.onError(message)
            }
        })
    }

    fun destroy() {
        mNetworkUtils.cancel()
        mCall?.cancel()
    }

    interface Callback {
        fun onStickersLoaded(model: StickersModel?)
        fun onError(message: String)
    }
}
