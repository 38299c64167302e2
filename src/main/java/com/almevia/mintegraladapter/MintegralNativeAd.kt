/*
 * Native ad whose Builder constructs it from the builder itself; view setup is passed back to the
 * adapter along with this ad.
 */
package com.almevia.mintegraladapter

import com.almevia.msp.api.NativeAd

class MintegralNativeAd(
    adapter: MintegralAdapter,
    nativeAdBuilder: NativeAd.Builder
) : NativeAd(adapter, nativeAdBuilder) {

    fun prepareViewForInteraction(nativeAdView: Any) {
        adNetworkAdapter.prepareViewForInteraction(this, nativeAdView)
    }

    /**
     * Holds the typed adapter so build can call the MintegralNativeAd constructor.
     */
    class Builder(private val adNetworkAdapter: MintegralAdapter) : NativeAd.Builder(adNetworkAdapter) {
        override fun build(): NativeAd {
            return MintegralNativeAd(adNetworkAdapter, this)
        }
    }

}
