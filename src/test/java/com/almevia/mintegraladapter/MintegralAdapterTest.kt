/*
 * Checks the Mintegral adapter's contract with the host: initialization results and consent, bid
 * prices, banner size mapping, native assets, and which impression, click and dismissal events
 * reach the host. Each test puts offers in the in-memory ad server by unit id, loads through a
 * helper, and asserts on the Events recorder, which is both the bid listener and the ad listener.
 * Loads are asserted on right after the call, so the tests rely on bids and loads calling back on
 * the calling thread; only initialization is awaited.
 */
package com.almevia.mintegraladapter

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.AdSize
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.NativeAd
import com.almevia.msp.api.NativeAdView
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import com.mbridge.msdk.AdServer
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBridgeSDKFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MintegralAdapterTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own activity, adapter and
     * recorder; only AdServer and the SDK object are shared.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val adapter = MintegralAdapter()
    private val events = Events()

    /** What the host hears from the adapter. */
    private class Events : AuctionBidListener, AdListener {
        // Every successful load in call order, with its bid price; tests pick ads out by load
        // index.
        val loaded = mutableListOf<Pair<Any, Double>>()
        // Every load error message; the tests only count them.
        val errors = mutableListOf<String>()
        var impressions = 0
        var clicks = 0
        var dismissed = 0

        override fun onAdLoaded(ad: Any, bidPrice: Double) {
            loaded += ad to bidPrice
        }

        override fun onAdLoadError(error: String) {
            errors += error
        }

        override fun onAdImpression(adRequest: AdRequest) {
            impressions++
        }

        override fun onAdClicked(adRequest: AdRequest) {
            clicks++
        }

        override fun onAdDismissed(adRequest: AdRequest) {
            dismissed++
        }
    }

    @Before
    fun clearAdServer() {
        // Offers, issued tokens and bid unit ids live in a singleton and would otherwise carry
        // over between tests.
        AdServer.clear()
    }

    /**
     * A positive videoLength makes the campaign a video ad; 20×10 is its AdChoices size and the
     * red drawable its image.
     */
    private fun campaign(videoLength: Int = 0) =
        Campaign("Title", "Body", "Install", videoLength, 20, 10, ColorDrawable(Color.RED))

    /**
     * The default placement "unit|placement" resolves to unit id "unit", where most tests put
     * their offer; a placement without '|' is used whole.
     */
    private fun load(format: AdFormat, placement: String = "unit|placement", size: AdSize? = null) =
        adapter.loadAdCreative(null, events, activity, AdRequest(format, size), events, placement, BidderInfo())

    /**
     * Casts the index-th loaded ad to a banner and its view to MBBannerView, so it throws if that
     * load was not a banner.
     */
    private fun bannerView(index: Int) = (events.loaded[index].first as BannerAdView).adView as MBBannerView

    @Test
    fun initializeReportsSdkSuccessWithConsentPassed() {
        // The SDK object is shared across tests, so its consent is cleared first to show that this
        // initialize sets it.
        val sdk = MBridgeSDKFactory.getMBridgeSDK().apply { consentStatus = null }
        val results = LinkedBlockingQueue<Pair<AdNetwork, AdapterInitStatus>>()
        val params = mapOf("mintegral_app_id" to "app", "mintegral_app_key" to "key")
        // The callback may arrive on another thread, so results go through a blocking queue polled
        // with a timeout.
        adapter.initialize(InitializationParameters(params, userConsent = true), { network, status, _ ->
            results.put(network to status)
        }, activity)
        assertEquals(AdNetwork.Mintegral to AdapterInitStatus.SUCCESS, results.poll(10, TimeUnit.SECONDS))
        // User consent true is expected to reach the SDK as consent status 1.
        assertEquals(1, sdk.consentStatus)
    }

    @Test
    fun initializeFailsAtOnceWithoutBothKeysAndLeavesSdkAlone() {
        // A null configuration is how the SDK object shows that init was never called.
        val sdk = MBridgeSDKFactory.getMBridgeSDK().apply { configuration = null }
        // A missing app key, an empty app id and a non-string app key must each be rejected.
        val badParams = listOf(
            mapOf("mintegral_app_id" to "app"),
            mapOf("mintegral_app_id" to "", "mintegral_app_key" to "key"),
            mapOf("mintegral_app_id" to "app", "mintegral_app_key" to 42),
        )
        for (params in badParams) {
            val statuses = mutableListOf<AdapterInitStatus>()
            // The callback must have run, exactly once and with FAILURE, before initialize
            // returns.
            adapter.initialize(InitializationParameters(params), { _, status, _ -> statuses += status }, activity)
            assertEquals(listOf(AdapterInitStatus.FAILURE), statuses)
        }
        assertNull(sdk.configuration)
    }

    @Test
    fun bannerLoadsWithPriceAndReportsImpressionAndClick() {
        AdServer.offer("unit", "1.25", campaign())
        load(AdFormat.BANNER, size = AdSize(320, 50))
        assertEquals(1.25, events.loaded.single().second, 0.0)
        val view = bannerView(0)
        // 320×50 is expected to map to banner size id 4.
        assertEquals(4, view.bannerSize?.id)
        // Attaching the banner reports its impression, and its own click listener reports the tap.
        activity.setContentView(view)
        view.performClick()
        assertEquals(1, events.impressions)
        assertEquals(1, events.clicks)
    }

    @Test
    fun bannerSizesMapToMintegralIdsAndBadSizesMakeNoBid() {
        AdServer.offer("unit", "1", campaign())
        load(AdFormat.BANNER, size = AdSize(300, 250))
        load(AdFormat.BANNER, size = AdSize(336, 280))
        // 300×250 is expected to map to id 2 and 336×280 to id 5.
        assertEquals(listOf(2, 5), listOf(bannerView(0).bannerSize?.id, bannerView(1).bannerSize?.id))
        // Clears the record of bids so the next two loads can be checked for asking none.
        AdServer.bidUnitIds.clear()
        // A zero height and a missing size must both fail before any bid is asked for.
        load(AdFormat.BANNER, size = AdSize(320, 0))
        load(AdFormat.BANNER, size = null)
        assertEquals(2, events.errors.size)
        assertTrue(AdServer.bidUnitIds.isEmpty())
    }

    @Test
    fun bannerFailuresAreLoadErrorsAndAnUnparseablePriceIsZero() {
        // This unit's bid wins but has no campaign, so the creative load fails; "no-offer" has no
        // offer at all, so its bid fails.
        AdServer.offer("no-creative", "1", null)
        AdServer.offer("odd-price", "n/a", campaign())
        load(AdFormat.BANNER, "no-offer", AdSize(320, 50))
        load(AdFormat.BANNER, "no-creative", AdSize(320, 50))
        assertEquals(2, events.errors.size)
        load(AdFormat.BANNER, "odd-price", AdSize(320, 50))
        // "n/a" cannot be parsed as a number and is expected to become a bid price of 0.0.
        assertEquals(0.0, events.loaded.single().second, 0.0)
    }

    @Test
    fun unsupportedFormatIsALoadErrorWithNoBid() {
        AdServer.offer("unit", "1", campaign())
        // The default placement has an offer, so the error and the empty bid list come from the
        // format alone.
        load(AdFormat.REWARDED)
        assertEquals(1, events.errors.size)
        assertTrue(AdServer.bidUnitIds.isEmpty())
    }

    @Test
    fun nativeAdCarriesCampaignAssetsAndItsMediaKind() {
        val image = campaign()
        AdServer.offer("image", "2.5", image)
        val video = campaign(videoLength = 30)
        AdServer.offer("video", "1", video)
        load(AdFormat.NATIVE, "image")
        load(AdFormat.NATIVE, "video")
        val (imageAd, price) = events.loaded[0]
        imageAd as MintegralNativeAd
        assertEquals(listOf("Title", "Body", "Install"), listOf(imageAd.title, imageAd.body, imageAd.callToAction))
        // A campaign with no video length gets an ImageView showing the campaign's own drawable.
        assertSame(image.image, (imageAd.mediaView as ImageView).drawable)
        // The options view is sized from the campaign's AdChoices size, 20 wide by 10 high.
        assertEquals(20 to 10, imageAd.optionsView!!.layoutParams.let { it.width to it.height })
        assertEquals(false, imageAd.adInfo["isVideo"])
        assertEquals(2.5, price, 0.0)
        val videoAd = events.loaded[1].first as NativeAd
        // A video campaign gets an MBMediaView holding that very campaign.
        assertSame(video, (videoAd.mediaView as MBMediaView).campaign)
        assertEquals(true, videoAd.adInfo["isVideo"])
    }

    @Test
    fun preparedNativeAdViewReportsImpressionAndClickAndOtherViewsAreIgnored() {
        AdServer.offer("unit", "1", campaign(videoLength = 30))
        load(AdFormat.NATIVE)
        val ad = events.loaded.single().first as MintegralNativeAd
        val title = TextView(activity)
        val callToAction = Button(activity)
        val adView = NativeAdView(activity).apply {
            addView(title)
            addView(callToAction)
            adTitleView = title
            adCallToActionView = callToAction
        }
        // A plain view, not a NativeAdView, is expected to register nothing, so the tap that
        // follows is no click.
        ad.prepareViewForInteraction(title)
        title.performClick()
        assertEquals(0, events.clicks)
        ad.prepareViewForInteraction(adView)
        // Attaching the registered layout reports the one impression; tapping its title view then
        // reports the click.
        activity.setContentView(adView)
        title.performClick()
        assertEquals(1, events.impressions)
        assertEquals(1, events.clicks)
    }

    @Test
    fun destroyAdSilencesBannerAndNativeViews() {
        AdServer.offer("unit", "1", campaign())
        load(AdFormat.BANNER, size = AdSize(320, 50))
        load(AdFormat.NATIVE)
        val banner = bannerView(0)
        val media = (events.loaded[1].first as NativeAd).mediaView!!
        // After destroyAd, attaching and tapping the loaded views must send the host no events.
        adapter.destroyAd()
        activity.setContentView(FrameLayout(activity).apply {
            addView(banner)
            addView(media)
        })
        banner.performClick()
        media.performClick()
        assertEquals(0, events.impressions)
        assertEquals(0, events.clicks)
    }

    @Test
    fun nativeWithoutOfferOrCreativeIsALoadError() {
        AdServer.offer("no-creative", "1", null)
        load(AdFormat.NATIVE, "no-offer")
        load(AdFormat.NATIVE, "no-creative")
        assertEquals(2, events.errors.size)
    }

    @Test
    fun interstitialShowsOnceAndReportsImpressionClickAndDismissal() {
        AdServer.offer("unit", "3", campaign())
        load(AdFormat.INTERSTITIAL)
        val (ad, price) = events.loaded.single()
        assertEquals(3.0, price, 0.0)
        (ad as MintegralInterstitialAd).show(activity)
        // The impression is reported as soon as show returns, before any tap.
        assertEquals(1, events.impressions)
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog's content holds one view, the call to action, and its tap is the click.
        dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        assertEquals(1, events.clicks)
        dialog.dismiss()
        // Dialog posts its dismiss callback to the main looper, so the looper is idled before the
        // dismissal is counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, events.dismissed)
        // A shown interstitial cannot show again, so the second show must add no impression.
        ad.show(activity)
        assertEquals(1, events.impressions)
    }

    @Test
    fun interstitialWithoutOfferOrCreativeIsALoadError() {
        AdServer.offer("no-creative", "1", null)
        load(AdFormat.INTERSTITIAL, "no-offer")
        load(AdFormat.INTERSTITIAL, "no-creative")
        assertEquals(2, events.errors.size)
    }
}
