/*
 * Initializes Hawk storage once per process, before any activity can use it.
 */
package com.pellalia.rtone.fr.pvmeter

import android.app.Application

import com.orhanobut.hawk.Hawk

class PvMeterApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Hawk.init(this).build()
    }
}
