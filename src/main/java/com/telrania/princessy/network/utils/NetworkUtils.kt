/*
 * Looks up the first Parse "AppXML" record whose refCode matches and passes the URL of its
 * jsonFile to a listener, along with the same refCode. One query object is reused by every call,
 * so cancel() stops whatever lookup it is running.
 */
package com.telrania.princessy.network.utils

import android.util.Log
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Arrays

class NetworkUtils {

    private val query = ParseQuery.getQuery<ParseObject>("AppXML")

    fun cancel() {
        query?.cancel()
    }

    fun getJsonUrl(refCode: Int, listener: OnJsonResponseListener) {
        try {
            query!!.selectKeys(Arrays.asList("jsonFile", "jsonChangeTag"))
            query.whereEqualTo("refCode", refCode)
            query.getFirstInBackground { parseObject, e ->
                if (e == null) {
                    val file = parseObject["jsonFile"] as ParseFile
                    listener.onFetched(file.url!!, refCode)
                    Log.e("url", file.url)
                } else {
                    // Any Parse error, including no matching record, is reported with the fixed
                    // text "Server error".
                    listener.onError("Server error")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            listener.onError(e.message ?: "Server error")
        }

    }

    interface OnJsonResponseListener {
        fun onFetched(url: String, refCode: Int)

        fun onError(error: String)
    }
}
