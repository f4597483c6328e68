package com.telrania.princessy.utils

import android.app.Application
import android.content.Context

import com.parse.Parse

import y4.s_2

import z4.a_2

class MyApplication : Application() {
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

    /**
     * Parse is configured once per process here, before any activity runs.
     */
    override fun onCreate() {
        super.onCreate()
        val configuration = Parse.Configuration.Builder(this)
            .applicationId("YOUR_PARSE_APP_ID")
            .server("http://parse-server.example:1337/parse")
            .build()

        Parse.initialize(configuration)
    }

    companion object {

        private var retrofit: s_2? = null

        /**
         * Built on first read and cached in the companion. Later reads return the same instance.
         */
        val retrofitInstance: s_2
            get() {
                if (retrofit == null) {
                    retrofit = s_2.b_2()
                        .b(BASE_URL)
                        .a(a_2.f())
                        .d()
                }
                return retrofit!!
            }
        /**
         * Read only when the getter runs, after the companion has finished initialising.
         */
        private val BASE_URL = "http://parse-server.example:1337/parse/"
    }
}
