// Stand-in for the mediation layer's (the host's) adapter base class and its init types: only what the
// Mintegral adapter calls. The host itself is the maker's and can't be had here.
package com.almevia.msp.adapter

import android.content.Context
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.NativeAd
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

enum class AdNetwork { Mintegral }

enum class AdapterInitStatus(val message: String) {
    SUCCESS("Adapter initialized"),
    FAILURE("Adapter initialization failed"),
}

fun interface AdapterInitListener {
    fun onComplete(adNetwork: AdNetwork, status: AdapterInitStatus, message: String)
}

class InitializationParameters(
    val parameters: Map<String, Any?>,
    private val userConsent: Boolean = false,
    private val doNotSell: Boolean = false,
    private val ageRestrictedUser: Boolean = false,
) {
    fun hasUserConsent() = userConsent
    fun isDoNotSell() = doNotSell
    fun isAgeRestrictedUser() = ageRestrictedUser
}

abstract class AdNetworkAdapter {
    abstract val adNetworkName: String

    abstract fun destroyAd()

    open fun initialize(
        initParams: InitializationParameters,
        adapterInitListener: AdapterInitListener,
        context: Context
    ) {}

    open fun loadAdCreative(
        bidResponse: BidResponse?,
        auctionBidListener: AuctionBidListener,
        context: Context,
        adRequest: AdRequest,
        adListener: AdListener,
        bidderPlacementId: String,
        bidderInfo: BidderInfo
    ) {}

    open fun prepareViewForInteraction(nativeAd: NativeAd, nativeAdView: Any) {}

    fun handleAdLoaded(
        ad: Any,
        auctionBidListener: AuctionBidListener,
        bidderPlacementId: String,
        networkPlacementId: String,
        bidPrice: Double
    ) = auctionBidListener.onAdLoaded(ad, bidPrice)

    fun handleAdLoadError(auctionBidListener: AuctionBidListener, bidderPlacementId: String, error: String) =
        auctionBidListener.onAdLoadError(error)

    fun handleAdImpression(adListener: AdListener, adRequest: AdRequest) = adListener.onAdImpression(adRequest)

    fun handleAdClicked(adListener: AdListener, adRequest: AdRequest) = adListener.onAdClicked(adRequest)

    fun handleAdDismissed(adListener: AdListener, adRequest: AdRequest) = adListener.onAdDismissed(adRequest)
}
