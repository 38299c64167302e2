// Stand-in for the mediation layer's (the host's) auction types: only what the Mintegral adapter uses.
package com.almevia.msp.auction

interface AuctionBidListener {
    fun onAdLoaded(ad: Any, bidPrice: Double)
    fun onAdLoadError(error: String)
}

class BidderInfo
