// Stand-in for the outside AppLog SDK, which no registry serves: keeps one instance per app id and its ids.
package com.apm.applog

import java.util.concurrent.ConcurrentHashMap

class AppLog(appId: String, private val userUniqueID: String?, private val ssid: String?, private val abSdkVersion: String?) {
    init {
        instances[appId] = this
    }

    fun getUserUniqueID() = userUniqueID

    fun getSsid() = ssid

    fun getAbSdkVersion() = abSdkVersion

    companion object {
        private val instances = ConcurrentHashMap<String, AppLog>()

        fun getInstance(appId: String): AppLog? = instances[appId]
    }
}
