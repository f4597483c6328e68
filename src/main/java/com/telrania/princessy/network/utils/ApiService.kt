// Retrofit endpoints; each document is fetched from the full URL resolved beforehand.
package com.telrania.princessy.network.utils

import com.telrania.princessy.network.model.BgModel
import com.telrania.princessy.network.model.BgModelCategory
import com.telrania.princessy.network.model.MoreAppsModel
import com.telrania.princessy.network.model.StickersModel

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url

/**
 * Declares four GET calls, each returning a Call that sends nothing until execute or enqueue runs
 * it; the response body is then converted into the model type named in the Call.
 */
interface ApiService {

    /**
     * Differs from getBackgrounds only in the model the response is parsed into.
     */
    @GET
    fun getBackgroundsNew(@Url url: String): Call<BgModelCategory>

    @GET
    fun getBackgrounds(@Url url: String): Call<BgModel>

    @GET
    fun getMoreApps(@Url url: String): Call<MoreAppsModel>

    @GET
    fun getStickers(@Url url: String): Call<StickersModel>
}
