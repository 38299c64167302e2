// Stand-in for the Mintegral SDK's bidding API (the SDK is its vendor's and can't be had here): bids
// through the in-memory AdServer, on the calling thread.
package com.mbridge.msdk.mbbid.out

import com.mbridge.msdk.AdServer

class BannerBidRequestParams(val placementId: String?, val unitId: String, width: Int, height: Int)

class BidResponsed(val price: String, val bidToken: String)

interface BidListennning {
    fun onFailed(msg: String?)
    fun onSuccessed(bidResponsed: BidResponsed?)
}

class BidManager(private val placementId: String?, private val unitId: String) {
    private var listener: BidListennning? = null

    constructor(params: BannerBidRequestParams) : this(params.placementId, params.unitId)

    fun setBidListener(listener: BidListennning) {
        this.listener = listener
    }

    fun bid() {
        val bid = AdServer.bid(unitId)
        if (bid == null) {
            listener?.onFailed("no bid for unit $unitId")
        } else {
            listener?.onSuccessed(BidResponsed(bid.first.price, bid.second))
        }
    }
}
