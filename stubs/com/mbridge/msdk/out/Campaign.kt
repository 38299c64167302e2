// Stand-in for the Mintegral SDK's ad data types (the SDK is its vendor's and can't be had here).
package com.mbridge.msdk.out

import android.graphics.drawable.Drawable

interface OnImageLoadListener {
    fun loadError(errorMsg: String?)
    fun loadSuccess(drawable: Drawable?, requestResultCode: Int)
}

/** One creative; a positive videoLength makes it a video ad. */
class Campaign(
    val appName: String,
    val appDesc: String,
    val adCall: String,
    val videoLength: Int = 0,
    val adchoiceSizeWidth: Int = 0,
    val adchoiceSizeHeight: Int = 0,
    val image: Drawable? = null,
) {
    fun loadImageUrlAsyncWithBlock(listener: OnImageLoadListener) {
        if (image == null) listener.loadError("campaign has no image") else listener.loadSuccess(image, 0)
    }
}

/** The ids of the ad that a callback is about. */
class MBridgeIds

class RewardInfo

class Frame
