/*
 * Runs the Mintegral adapter end to end under Robolectric, the way a host would. It fills the
 * shared in-memory ad server with one offer per format, then initializes the adapter. It loads a
 * banner, a native ad and an interstitial, then shows and taps each one before destroying the
 * adapter. Every callback is printed rather than asserted, so the console output is the result.
 * The loaded map is read right after the three load calls, so the run relies on loads calling back
 * on the calling thread; only initialization is awaited.
 */
package com.almevia.mintegraladapter

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.AdSize
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.NativeAdView
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import com.mbridge.msdk.AdServer
import com.mbridge.msdk.out.Campaign
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Plays the host's part under Robolectric and prints every callback that the adapter gives it:
 * `mvn -B test -Dtest=MintegralAdapterExample`.
 */
@RunWith(RobolectricTestRunner::class)
class MintegralAdapterExample {
    @Test
    fun run() {
        // Routes android.util.Log output to the console so any log lines appear beside the printed
        // callbacks.
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // AdServer is a process-wide object, so earlier offers, issued tokens and recorded bid
        // unit ids are dropped before the new offers go in.
        AdServer.clear()
        // Offers are keyed by unit id, which the load calls below must resolve to; each price
        // string becomes the printed bid price, e.g. 1.25 for the banner.
        AdServer.offer("banner-unit", "1.25", Campaign("Banner App", "A banner", "Open"))
        // The extra arguments give a video length of 0 (an image ad), a 24×24 AdChoices size and a
        // blue drawable as the image.
        AdServer.offer("native-unit", "2.40", Campaign("Native App", "A native ad", "Install", 0, 24, 24, ColorDrawable(Color.BLUE)))
        AdServer.offer("interstitial-unit", "3.10", Campaign("Interstitial App", "An interstitial", "Play now"))

        val adapter = MintegralAdapter()
        val initialized = CountDownLatch(1)
        // Both keys must be non-empty strings; the test suite expects initialization to fail at
        // once otherwise.
        val params = mapOf("mintegral_app_id" to "example-app", "mintegral_app_key" to "example-key")
        adapter.initialize(InitializationParameters(params, userConsent = true), { network, status, message ->
            println("init: $network $status ($message)")
            initialized.countDown()
        }, activity)
        // The init callback may come on another thread, so the run waits up to ten seconds for the
        // latch.
        initialized.await(10, TimeUnit.SECONDS)

        // Holds the ad each format delivered; the show steps read it with getValue, which throws
        // if that format failed to load.
        val loaded = mutableMapOf<AdFormat, Any>()
        // Builds one listener pair per format so every printed line names its format, then asks
        // the adapter to load.
        fun load(format: AdFormat, placement: String, size: AdSize? = null) {
            val bidListener = object : AuctionBidListener {
                override fun onAdLoaded(ad: Any, bidPrice: Double) {
                    println("$format loaded: ${ad.javaClass.simpleName} at $bidPrice")
                    loaded[format] = ad
                }

                override fun onAdLoadError(error: String) = println("$format load error: $error")
            }
            val adListener = object : AdListener {
                override fun onAdImpression(adRequest: AdRequest) = println("$format impression")
                override fun onAdClicked(adRequest: AdRequest) = println("$format click")
                override fun onAdDismissed(adRequest: AdRequest) = println("$format dismissed")
            }
            // No bid response is passed; the placement string carries the unit id before any '|'.
            adapter.loadAdCreative(null, bidListener, activity, AdRequest(format, size), adListener, placement, BidderInfo())
        }
        // The unit id is the part before '|', so this bids on banner-unit; a banner needs a size,
        // and the tests expect 320×50 to be mapped.
        load(AdFormat.BANNER, "banner-unit|banner-placement", AdSize(320, 50))
        load(AdFormat.NATIVE, "native-unit")
        load(AdFormat.INTERSTITIAL, "interstitial-unit")

        val banner = (loaded.getValue(AdFormat.BANNER) as BannerAdView).adView
        // Attaching the banner to the window is what makes it report its impression.
        activity.setContentView(banner)
        banner.performClick()

        // Native ads come back as MintegralNativeAd, with title, body, call to action and media
        // view taken from the campaign.
        val nativeAd = loaded.getValue(AdFormat.NATIVE) as MintegralNativeAd
        println("native title: ${nativeAd.title}")
        val title = TextView(activity).apply { text = nativeAd.title }
        val body = TextView(activity).apply { text = nativeAd.body }
        val callToAction = Button(activity).apply { text = nativeAd.callToAction }
        val nativeAdView = NativeAdView(activity).apply {
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // The media view sits inside the layout so it is attached when the layout is
                // shown.
                listOf(title, body, nativeAd.mediaView, callToAction).forEach { addView(it) }
            })
            adTitleView = title
            adBodyView = body
            adCallToActionView = callToAction
            adMediaView = nativeAd.mediaView
        }
        // Views are registered before the layout is attached, so the next step reports the
        // impression and the title tap reports a click.
        nativeAd.prepareViewForInteraction(nativeAdView)
        activity.setContentView(nativeAdView)
        title.performClick()

        (loaded.getValue(AdFormat.INTERSTITIAL) as MintegralInterstitialAd).show(activity)
        // Showing the interstitial opens a Dialog; the first child of its content view is the
        // tappable call to action.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        dialog.dismiss()
        // Dialog delivers its dismiss listener through a posted message, so the main looper is
        // idled for the dismissal to be printed.
        shadowOf(Looper.getMainLooper()).idle()

        // After this, the loaded views report nothing more, as the destroy test checks.
        adapter.destroyAd()
        println("destroyed")
    }
}
