// Stand-in for the Mintegral SDK's banner view (the SDK is its vendor's and can't be had here): loads the
// campaign of a bid token from the in-memory AdServer and shows its name, on the calling thread.
package com.mbridge.msdk.out

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import com.mbridge.msdk.AdServer

class BannerSize(val id: Int, val width: Int, val height: Int)

interface BannerAdListener {
    fun onLoadFailed(ids: MBridgeIds?, errorMsg: String?)
    fun onLoadSuccessed(ids: MBridgeIds?)
    fun onLogImpression(ids: MBridgeIds?)
    fun onClick(ids: MBridgeIds?)
    fun showFullScreen(ids: MBridgeIds?)
    fun closeFullScreen(ids: MBridgeIds?)
    fun onLeaveApp(ids: MBridgeIds?)
    fun onCloseBanner(ids: MBridgeIds?)
}

class MBBannerView(context: Context) : FrameLayout(context) {
    var bannerSize: BannerSize? = null
        private set
    private var listener: BannerAdListener? = null
    private val ids = MBridgeIds()

    init {
        setOnClickListener { listener?.onClick(ids) }
    }

    fun init(size: BannerSize, placementId: String?, unitId: String) {
        bannerSize = size
    }

    /** The stand-in never refreshes, so the refresh time has no effect. */
    fun setRefreshTime(seconds: Int) {}

    fun setBannerAdListener(listener: BannerAdListener) {
        this.listener = listener
    }

    fun loadFromBid(bidToken: String?) {
        val campaign = AdServer.campaign(bidToken)
        if (campaign == null) {
            listener?.onLoadFailed(ids, "no creative for this bid")
        } else {
            addView(TextView(context).apply { text = campaign.appName })
            listener?.onLoadSuccessed(ids)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        listener?.onLogImpression(ids)
    }

    fun release() {
        listener = null
    }
}
