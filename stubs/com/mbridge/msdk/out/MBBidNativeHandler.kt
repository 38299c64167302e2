// Stand-in for the Mintegral SDK's native ad handler (the SDK is its vendor's and can't be had here):
// loads the campaign of a bid token from the in-memory AdServer, on the calling thread, and makes the
// views registered for it report clicks and an impression.
package com.mbridge.msdk.out

import android.content.Context
import android.view.View
import com.mbridge.msdk.AdServer

interface NativeListener {
    interface NativeAdListener {
        fun onAdLoadError(message: String?)
        fun onAdLoaded(campaigns: List<Campaign>?, p1: Int)
        fun onAdClick(campaign: Campaign?)
        fun onAdFramesLoaded(frames: List<Frame>?)
        fun onLoggingImpression(p0: Int)
    }
}

class MBBidNativeHandler(properties: Map<String, String?>, context: Context) {
    private var listener: NativeListener.NativeAdListener? = null
    private val loggedCampaigns = mutableSetOf<Campaign>()

    fun setAdListener(listener: NativeListener.NativeAdListener) {
        this.listener = listener
    }

    fun bidLoad(bidToken: String?) {
        val campaign = AdServer.campaign(bidToken)
        if (campaign == null) listener?.onAdLoadError("no creative for this bid") else listener?.onAdLoaded(listOf(campaign), 0)
    }

    fun registerView(view: View, campaign: Campaign) = registerView(view, emptyList(), campaign)

    fun registerView(view: View, clickableViews: List<View>, campaign: Campaign) {
        for (registered in clickableViews + view) {
            registered.setOnClickListener { listener?.onAdClick(campaign) }
            registered.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    if (loggedCampaigns.add(campaign)) listener?.onLoggingImpression(0)
                }

                override fun onViewDetachedFromWindow(v: View) {}
            })
        }
    }

    fun bidRelease() {
        listener = null
    }

    companion object {
        fun getNativeProperties(placementId: String?, unitId: String) =
            mapOf("placementId" to placementId, "unitId" to unitId)
    }
}
