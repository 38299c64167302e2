/*
 * Wraps a bidding interstitial handler as the platform's InterstitialAd and shows the ad through
 * that handler.
 */
package com.almevia.mintegraladapter

import android.app.Activity
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.almevia.msp.api.InterstitialAd

class MintegralInterstitialAd(
    adapter: MintegralAdapter,
    private val interstitialAd: MBBidNewInterstitialHandler,
) : InterstitialAd(adapter) {

    override fun show(activity: Activity) {
        // Without a ready bid, show does nothing.
        if (interstitialAd.isBidReady) {
            interstitialAd.showFromBid()
        }
    }
}
