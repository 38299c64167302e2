// Part of the Mintegral SDK stand-in (the SDK is its vendor's and can't be had here): a small in-memory
// ad server. Tests and the example fill it with offers by unit id; bids and loads of the stand-in SDK
// read it, on the calling thread.
package com.mbridge.msdk

import com.mbridge.msdk.out.Campaign
import java.util.UUID

object AdServer {
    /** A price string and the creative; with no campaign the bid wins but the creative fails to load. */
    class Offer(val price: String, val campaign: Campaign?)

    private val offers = mutableMapOf<String, Offer>()
    private val issuedTokens = mutableMapOf<String, Offer>()

    /** The unit ids of every bid asked for, so a caller can tell whether a bid was made. */
    val bidUnitIds = mutableListOf<String>()

    fun offer(unitId: String, price: String, campaign: Campaign?) {
        offers[unitId] = Offer(price, campaign)
    }

    fun clear() {
        offers.clear()
        issuedTokens.clear()
        bidUnitIds.clear()
    }

    /** A fresh token for the unit's offer, or null when the unit has none. */
    fun bid(unitId: String): Pair<Offer, String>? {
        bidUnitIds += unitId
        val offer = offers[unitId] ?: return null
        val token = UUID.randomUUID().toString()
        issuedTokens[token] = offer
        return offer to token
    }

    /** The campaign of the offer that this token was issued for, or null. */
    fun campaign(bidToken: String?): Campaign? = issuedTokens[bidToken]?.campaign
}
