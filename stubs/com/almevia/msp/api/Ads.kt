// Stand-in for the mediation layer's (the host's) public ad types: only what the Mintegral adapter uses.
package com.almevia.msp.api

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.almevia.msp.adapter.AdNetworkAdapter

enum class AdFormat { BANNER, NATIVE, INTERSTITIAL, REWARDED }

class AdSize(val width: Int, val height: Int)

class AdRequest(val adFormat: AdFormat, val adSize: AdSize? = null)

interface AdListener {
    fun onAdImpression(adRequest: AdRequest)
    fun onAdClicked(adRequest: AdRequest)
    fun onAdDismissed(adRequest: AdRequest)
}

class BannerAdView(val adView: View, adNetworkAdapter: AdNetworkAdapter)

abstract class InterstitialAd(adNetworkAdapter: AdNetworkAdapter) {
    abstract fun show(activity: Activity)
}

open class NativeAd(val adNetworkAdapter: AdNetworkAdapter, builder: Builder) {
    val title = builder.title
    val body = builder.body
    val callToAction = builder.callToAction
    val mediaView = builder.mediaView
    val optionsView = builder.optionsView
    val adInfo = mutableMapOf<String, Any>()

    open class Builder(private val adNetworkAdapter: AdNetworkAdapter) {
        internal var title: String? = null
        internal var body: String? = null
        internal var callToAction: String? = null
        internal var mediaView: View? = null
        internal var optionsView: View? = null

        fun title(title: String?) = apply { this.title = title }
        fun body(body: String?) = apply { this.body = body }
        fun callToAction(callToAction: String?) = apply { this.callToAction = callToAction }
        fun mediaView(mediaView: View?) = apply { this.mediaView = mediaView }
        fun optionsView(optionsView: View?) = apply { this.optionsView = optionsView }
        open fun build() = NativeAd(adNetworkAdapter, this)
    }
}

/** The app's layout for a native ad: the adapter reads the child views that the app has set. */
class NativeAdView(context: Context) : FrameLayout(context) {
    var adTitleView: View? = null
    var adBodyView: View? = null
    var advertiserView: View? = null
    var adCallToActionView: View? = null
    var adMediaView: View? = null
}
