// Stand-in for the Mintegral SDK's video media view (the SDK is its vendor's and can't be had here):
// a plain view that holds the campaign it is given and plays nothing.
package com.mbridge.msdk.nativex.view

import android.content.Context
import android.widget.FrameLayout
import com.mbridge.msdk.out.Campaign

class MBMediaView(context: Context) : FrameLayout(context) {
    var campaign: Campaign? = null
        private set

    fun setNativeAd(campaign: Campaign) {
        this.campaign = campaign
    }
}
