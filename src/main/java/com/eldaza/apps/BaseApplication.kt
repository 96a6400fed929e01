/*
 * Stores the running Application in a companion property during onCreate, so context and
 * getAppContext throw if read before that call.
 */
package com.eldaza.apps

import android.app.Application
import android.content.Context

class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: BaseApplication
            private set

        val context: Context
            get() = instance

        fun getAppContext(): Context = instance
    }
}
