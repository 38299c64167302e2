package com.almevia.mintegraladapter

import com.almevia.msp.api.NativeAd

class MintegralNativeAd(
    adapter: MintegralAdapter,
    nativeAdBuilder: NativeAd.Builder
) : com.almevia.msp.api.NativeAd(adapter, nativeAdBuilder) {

    /**
     * Delegates to the adapter, passing this ad with the view; the view is untyped, so its type is
     * unchecked here.
     */
    fun prepareViewForInteraction(nativeAdView: Any) {
        adNetworkAdapter.prepareViewForInteraction(this, nativeAdView)
    }

    /**
     * Overrides build so the shared builder produces a Mintegral native ad tied to this adapter.
     */
    class Builder(private val adNetworkAdapter: MintegralAdapter) : com.almevia.msp.api.NativeAd.Builder(adNetworkAdapter) {
        override fun build(): com.almevia.msp.api.NativeAd {
            return MintegralNativeAd(adNetworkAdapter, this)
        }
    }

}
