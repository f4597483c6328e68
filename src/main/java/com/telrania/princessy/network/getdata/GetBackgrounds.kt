/*
 * Loads the background list for a ref code: NetworkUtils resolves the URL, Retrofit then fetches a
 * BgModel, and each result or failure goes to the Callback. destroy stops both stages.
 */
package com.telrania.princessy.network.getdata

import com.telrania.princessy.network.model.BgModel
import com.telrania.princessy.network.utils.ApiService
import com.telrania.princessy.network.utils.NetworkUtils
import com.telrania.princessy.utils.MyApplication
import retrofit2.Call
import retrofit2.Response

/**
 * Fetching begins in init. The ref code is turned into a URL first, and the backgrounds are then
 * loaded from that URL.
 */
class GetBackgrounds(refCode: Int, private val mCallback: Callback?) {

    /**
     * Stays null until the URL stage succeeds, and is held so destroy can cancel it.
     */
    private var mCall: Call<BgModel>? = null
    private val mNetworkUtils = NetworkUtils()

    init {
        getJsonObject(refCode)
    }

    private fun getData(url: String) {
        val apiService = MyApplication.retrofitInstance.create(ApiService::class.java)
        mCall = apiService.getBackgrounds(url)
        mCall?.enqueue(object : retrofit2.Callback<BgModel> {
                override fun onResponse(call: Call<BgModel>, response: Response<BgModel>) {
                    // Also called for unsuccessful HTTP responses, in which case the model is
                    // null.
                    mCallback?.onBackgroundsLoaded(response.body())
                }
                override fun onFailure(call: Call<BgModel>, t: Throwable) {
                    // A throwable with no message is reported as "Server error".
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
        // Cancels the URL lookup and, if it was already queued, the data request.
        mNetworkUtils.cancel()
        mCall?.cancel()
    }

    interface Callback {
        fun onBackgroundsLoaded(model: BgModel?)
        fun onError(message: String)
    }
}
