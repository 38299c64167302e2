// Stand-in for the Mintegral SDK's set-up side (the SDK is its vendor's and can't be had here). It keeps
// what it is given, so a caller can read the privacy flags and the configuration it was initialized with.
package com.mbridge.msdk.out

import android.content.Context

interface SDKInitStatusListener {
    fun onInitSuccess()
    fun onInitFail(errorMsg: String?)
}

object MBridgeSDKFactory {
    private val sdk = MBridgeSDK()

    fun getMBridgeSDK() = sdk
}

class MBridgeSDK {
    var consentStatus: Int? = null
    var doNotTrackStatus: Boolean? = null
    var coppaStatus: Boolean? = null
    /** The configuration of the last init() call, or null when init() was never called. */
    var configuration: Map<String, String>? = null

    fun setConsentStatus(context: Context, status: Int) {
        consentStatus = status
    }

    fun setDoNotTrackStatus(context: Context, status: Boolean) {
        doNotTrackStatus = status
    }

    fun setCoppaStatus(context: Context, status: Boolean) {
        coppaStatus = status
    }

    fun getMBConfigurationMap(appId: String, appKey: String) = mapOf(APP_ID to appId, APP_KEY to appKey)

    fun init(configuration: Map<String, String>, context: Context, listener: SDKInitStatusListener) {
        this.configuration = configuration
        if (configuration[APP_ID].isNullOrEmpty() || configuration[APP_KEY].isNullOrEmpty()) {
            listener.onInitFail("app id or app key missing")
        } else {
            listener.onInitSuccess()
        }
    }

    private companion object {
        const val APP_ID = "appId"
        const val APP_KEY = "appKey"
    }
}
