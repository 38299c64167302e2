// Stand-in for the Mintegral SDK's interstitial handler (the SDK is its vendor's and can't be had here):
// loads the campaign of a bid token from the in-memory AdServer, on the calling thread, and shows its
// call to action in a Dialog; a tap on it is a click, closing the dialog is the close.
package com.mbridge.msdk.newinterstitial.out

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.mbridge.msdk.AdServer
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

interface NewInterstitialListener {
    fun onLoadCampaignSuccess(ids: MBridgeIds?)
    fun onResourceLoadSuccess(ids: MBridgeIds?)
    fun onResourceLoadFail(ids: MBridgeIds?, errorMsg: String?)
    fun onAdShow(ids: MBridgeIds?)
    fun onAdClose(ids: MBridgeIds?, info: RewardInfo?)
    fun onShowFail(ids: MBridgeIds?, errorMsg: String?)
    fun onVideoComplete(ids: MBridgeIds?)
    fun onEndcardShow(ids: MBridgeIds?)
    fun onAdClicked(ids: MBridgeIds?)
    fun onAdCloseWithNIReward(ids: MBridgeIds?, info: RewardInfo?)
}

class MBBidNewInterstitialHandler(private val context: Context, placementId: String?, unitId: String) {
    private var listener: NewInterstitialListener? = null
    private var readyCampaign: Campaign? = null
    private val ids = MBridgeIds()

    val isBidReady get() = readyCampaign != null

    fun setInterstitialVideoListener(listener: NewInterstitialListener) {
        this.listener = listener
    }

    fun loadFromBid(bidToken: String?) {
        readyCampaign = AdServer.campaign(bidToken)
        if (readyCampaign == null) {
            listener?.onResourceLoadFail(ids, "no creative for this bid")
        } else {
            listener?.onLoadCampaignSuccess(ids)
            listener?.onResourceLoadSuccess(ids)
        }
    }

    fun showFromBid() {
        val campaign = readyCampaign ?: return
        readyCampaign = null
        Dialog(context).apply {
            setContentView(TextView(context).apply {
                text = campaign.adCall
                setOnClickListener { listener?.onAdClicked(ids) }
            })
            setOnDismissListener { listener?.onAdClose(ids, RewardInfo()) }
            show()
        }
        listener?.onAdShow(ids)
    }
}
