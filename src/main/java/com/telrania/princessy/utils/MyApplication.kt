/*
 * Sets up the Parse SDK with a fixed application id and server when the app process starts. It
 * also offers one shared Retrofit client with a Gson converter. That client is built on the first
 * read of retrofitInstance and then reused on every later read.
 */
package com.telrania.princessy.utils

import android.app.Application
import android.content.Context

import com.parse.Parse

import retrofit2.Retrofit

import retrofit2.converter.gson.GsonConverterFactory

class MyApplication : Application() {
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        val configuration = Parse.Configuration.Builder(this)
            .applicationId("YOUR_PARSE_APP_ID")
            .server("http://parse-server.example:1337/parse")
            .build()

        Parse.initialize(configuration)
    }

    companion object {

        private var retrofit: Retrofit? = null

        val retrofitInstance: Retrofit
            get() {
                if (retrofit == null) {
                    retrofit = Retrofit.Builder()
                        .baseUrl(BASE_URL)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                }
                return retrofit!!
            }
        /**
         * Retrofit requires a base URL that ends in a slash, so the trailing slash here is
         * required.
         */
        private val BASE_URL = "http://parse-server.example:1337/parse/"
    }
}
