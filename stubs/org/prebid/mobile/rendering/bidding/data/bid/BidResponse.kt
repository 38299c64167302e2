// Stand-in for Prebid Mobile's BidResponse, which no registry here serves: a type only, as the adapter
// passes it on and never reads it.
package org.prebid.mobile.rendering.bidding.data.bid

/**
 * Empty in this stub, unlike Prebid's, which parses response JSON.
 */
class BidResponse
