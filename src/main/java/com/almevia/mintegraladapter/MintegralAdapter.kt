/*
 * Adapts the Mintegral SDK to the mediation adapter interface for banner, native and interstitial
 * ads. initialize checks the app ID and key, sets consent, and starts SDK init on an IO coroutine.
 * It reports the result through the AdapterInitListener. loadAdCreative sends each request by
 * format to a loader. Each loader first runs a BidManager bid, then loads the creative with the
 * returned bid token. It reports the parsed price through handleAdLoaded, or a failure through
 * handleAdLoadError. The loaded SDK objects are kept in fields so that prepareViewForInteraction
 * can register native views and destroyAd can release them.
 */
package com.almevia.mintegraladapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView

import com.mbridge.msdk.mbbid.out.BannerBidRequestParams
import com.mbridge.msdk.mbbid.out.BidListennning
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.mbbid.out.BidResponsed
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.nativex.view.MBMediaView
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.Frame
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBBidNativeHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.NativeListener
import com.mbridge.msdk.out.OnImageLoadListener
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.SDKInitStatusListener
import com.mbridge.msdk.widget.MBAdChoice
import com.almevia.msp.adapter.AdNetwork
import com.almevia.msp.adapter.AdNetworkAdapter
import com.almevia.msp.adapter.AdapterInitListener
import com.almevia.msp.adapter.AdapterInitStatus
import com.almevia.msp.adapter.InitializationParameters
import com.almevia.msp.api.AdFormat
import com.almevia.msp.api.AdListener
import com.almevia.msp.api.AdRequest
import com.almevia.msp.api.BannerAdView
import com.almevia.msp.api.NativeAd
import com.almevia.msp.api.NativeAdView
import com.almevia.msp.auction.AuctionBidListener
import com.almevia.msp.auction.BidderInfo
import com.almevia.msp.util.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.prebid.mobile.rendering.bidding.data.bid.BidResponse

/**
 * Holds at most one SDK object per format. Each loader sets its field when a bid succeeds, so a
 * field refers to the object from the latest successful bid of that format, or is null after
 * destroyAd.
 */
class MintegralAdapter() : AdNetworkAdapter() {
    override val adNetworkName = "mintegral"
    /**
     * Prefix for most log lines from this adapter. The init-failure log does not use it.
     */
    private val tagPrefix = "[Adapter: Mintegral]"
    /**
     * Banner view created in the banner bid callback. It is kept so that destroyAd can call
     * release on it.
     */
    private var bannerAd: MBBannerView? = null
    /**
     * First campaign from the latest native load. prepareViewForInteraction needs it together with
     * nativeAd.
     */
    private var nativeAdCampaign: Campaign? = null
    /**
     * Native bid handler. prepareViewForInteraction registers views on it, and destroyAd calls
     * bidRelease on it.
     */
    private var nativeAd: MBBidNativeHandler? = null
    /**
     * Interstitial handler from the latest successful interstitial bid. destroyAd clears it.
     */
    private var interstitialAd: MBBidNewInterstitialHandler? = null
    /**
     * Frees the banner view and native handler, then sets all four fields to null. After this,
     * prepareViewForInteraction returns early because its handler and campaign lookups find null.
     */
    override fun destroyAd() {
        bannerAd?.release()
        bannerAd = null
        nativeAdCampaign = null
        nativeAd?.bidRelease()
        nativeAd = null
        interstitialAd = null
    }

    override fun initialize(
        initParams: InitializationParameters,
        adapterInitListener: AdapterInitListener,
        context: Context
    ) {
        // The base class runs before the credentials are checked, so it also runs on the failure
        // path.
        super.initialize(initParams, adapterInitListener, context)
        // Both keys are read with a safe cast. A missing key or a non-String value gives null, and
        // null or empty credentials are reported as FAILURE without any SDK call.
        val appID = initParams.parameters["mintegral_app_id"] as? String
        val appKey = initParams.parameters["mintegral_app_key"] as? String
        if (appID.isNullOrEmpty() || appKey.isNullOrEmpty()) {
            Logger.info("$tagPrefix MintegralAdapter initialize failed: App ID or App Key not found")
            // This failure is reported at once on the calling thread. Success, or an SDK failure,
            // arrives later from the init callback.
            adapterInitListener.onComplete(
                AdNetwork.Mintegral,
                AdapterInitStatus.FAILURE,
                AdapterInitStatus.FAILURE.message
            )
        } else {
            // SDK setup runs on a new IO-dispatcher scope, so initialize returns before init
            // finishes. Readiness is known only through the listener.
            CoroutineScope(Dispatchers.IO).launch {
                val sdk = MBridgeSDKFactory.getMBridgeSDK()
                // Consent is sent as an integer: hasUserConsent() true sends 1, false sends 0. It
                // is set before init is called.
                sdk.setConsentStatus(
                    context, if (initParams.hasUserConsent()) 1 else 0
                )
                // appID and appKey are local vals checked by isNullOrEmpty above, so they are
                // smart-cast to non-null String inside this lambda.
                val map = sdk.getMBConfigurationMap(appID, appKey)
                sdk.init(map, context, object : SDKInitStatusListener {
                    override fun onInitSuccess() {
                        adapterInitListener.onComplete(
                            AdNetwork.Mintegral,
                            AdapterInitStatus.SUCCESS,
                            AdapterInitStatus.SUCCESS.message
                        )
                    }

                    // A null SDK message falls back to the generic FAILURE message, so the
                    // listener always gets non-null text.
                    override fun onInitFail(errorMsg: String?) {
                        Logger.info("Mintegral init failed: $errorMsg")
                        adapterInitListener.onComplete(
                            AdNetwork.Mintegral,
                            AdapterInitStatus.FAILURE,
                            errorMsg ?: AdapterInitStatus.FAILURE.message
                        )
                    }
                })
                // The do-not-sell and age-restriction flags are set right after init is called, in
                // the same coroutine, not inside the init callbacks.
                sdk.setDoNotTrackStatus(context, initParams.isDoNotSell())
                sdk.setCoppaStatus(context, initParams.isAgeRestrictedUser())
            }
        }
    }

    override fun loadAdCreative(
        bidResponse: BidResponse?,
        auctionBidListener: AuctionBidListener,
        context: Context,
        adRequest: AdRequest,
        adListener: AdListener,
        bidderPlacementId: String,
        bidderInfo: BidderInfo
    ) {
        super.loadAdCreative(
            bidResponse, auctionBidListener, context, adRequest, adListener,
            bidderPlacementId, bidderInfo
        )

        // Chooses the loader by format. Any other format fails at once with a message naming it,
        // and no SDK call is made.
        when (adRequest.adFormat) {
            AdFormat.BANNER -> {
                loadBannerAd(
                    context, bidderPlacementId, auctionBidListener,
                    adRequest, adListener
                )
            }
            AdFormat.NATIVE -> {
                loadNativeAd(
                    context, bidderPlacementId, auctionBidListener,
                    adRequest, adListener
                )
            }
            AdFormat.INTERSTITIAL -> {
                loadInterstitialAd(
                    context, bidderPlacementId, auctionBidListener,
                    adRequest, adListener
                )
            }
            else -> {
                handleAdLoadError(
                    auctionBidListener, bidderPlacementId,
                    "Failed to load Mintegral Ad: Unsupported Ad Format: ${adRequest.adFormat}"
                )
            }
        }
    }

    private fun loadBannerAd(
        context: Context,
        bidderPlacementId: String,
        auctionBidListener: AuctionBidListener,
        adRequest: AdRequest,
        adListener: AdListener
    ) {
        // bidderPlacementId holds unit and placement separated by a pipe. "111|222" gives unit
        // "111" and placement "222"; "111" gives a null placement. With limit = 2, extra pipes
        // stay in the placement, so "1|2|3" gives placement "2|3". The native and interstitial
        // loaders split the same way.
        val strs = bidderPlacementId.split('|', limit = 2)
        val unitId = strs[0]
        val placementId = strs.getOrNull(1)

        Logger.info("$tagPrefix start to load mintegral banner ads: $bidderPlacementId")
        // Mintegral banner size types; 5 is a custom size
        val bannerSize = adRequest.adSize?.let {
            // Known sizes map to fixed SDK type ids: 320x50 gives 4 and 728x90 gives 3. Any other
            // size with both sides positive, such as 300x600, gives 5 with the requested width and
            // height. A zero or negative side gives null.
            val sizeId = when {
                it.width == 320 && it.height == 50 -> 4
                it.width == 320 && it.height == 90 -> 1
                it.width == 300 && it.height == 250 -> 2
                it.width == 728 && it.height == 90 -> 3
                it.width > 0 && it.height > 0 -> {
                    5
                }
                else -> null
            }
            if (sizeId == null) {
                null
            } else {
                BannerSize(sizeId, it.width, it.height)
            }
        }

        // bannerSize is null when adRequest.adSize is null or a side is not positive. Either way
        // the load fails before any bid is made.
        if (bannerSize == null) {
            handleAdLoadError(
                auctionBidListener, bidderPlacementId,
                "Failed to load Mintegral Ad: invalid ad size."
            )
        } else {
            // The bid uses the same width and height that the banner view is later initialised
            // with.
            val bidRequest = BannerBidRequestParams(
                placementId, unitId,
                bannerSize.width, bannerSize.height
            )
            // Only the listener is attached here. Nothing is requested until bid() runs at the end
            // of this branch.
            val bidManager = BidManager(bidRequest)
            bidManager.setBidListener(object : BidListennning {
                override fun onFailed(msg: String?) {
                    Logger.info("$tagPrefix failed to load mintegral banner ads ...$msg")
                    handleAdLoadError(
                        auctionBidListener, bidderPlacementId,
                        "Failed to load Mintegral banner Ad: $msg"
                    )
                }

                // A null response goes down the same failure path as an SDK bid failure.
                override fun onSuccessed(bidResponsed: BidResponsed?) {
                    if (bidResponsed == null) {
                        onFailed("bidResponsed == null")
                    } else {
                        Logger.info("$tagPrefix successfully get mintegral banner bid: ${bidResponsed.price}")
                        // The price arrives as text. "1.25" becomes 1.25, and text that does not
                        // parse, such as "n/a", falls back to 0. So bidPrice is typed as a Number
                        // and turned into a Double only when it is reported.
                        val bidPrice = bidResponsed.price.toDoubleOrNull() ?: 0
                        val bidToken = bidResponsed.bidToken
                        Logger.info("$tagPrefix start to load mintegral banner ads with bid: $bidToken / $bidPrice")
                        val bannerAd = MBBannerView(context)
                        // Stored before the load starts, so destroyAd can release the view while
                        // the load is still pending.
                        this@MintegralAdapter.bannerAd = bannerAd

                        // Initialised with the size chosen above and the split placement and unit
                        // ids.
                        bannerAd.init(bannerSize, placementId, unitId)
                        bannerAd.setRefreshTime(0)
                        bannerAd.setBannerAdListener(object : BannerAdListener {
                            override fun onLoadFailed(ids: MBridgeIds?, errorMsg: String?) {
                                Logger.info("$tagPrefix failed to load mintegral banner ads ...$errorMsg")
                                handleAdLoadError(
                                    auctionBidListener, bidderPlacementId,
                                    "Failed to load Mintegral banner Ad: $errorMsg"
                                )
                            }

                            // Wraps the SDK view in a BannerAdView tied to this adapter and
                            // reports it with the parsed price. bidderPlacementId fills both id
                            // arguments.
                            override fun onLoadSuccessed(ids: MBridgeIds?) {
                                Logger.info("$tagPrefix successfully loaded mintegral banner ads ...")
                                val adView = BannerAdView(
                                    bannerAd,
                                    this@MintegralAdapter
                                )
                                handleAdLoaded(
                                    adView, auctionBidListener, bidderPlacementId, bidderPlacementId,
                                    bidPrice.toDouble()
                                )
                            }

                            // Impressions and clicks go to the publisher's AdListener, not the
                            // auction listener. The full-screen, leave-app and close-banner
                            // callbacks do nothing.
                            override fun onLogImpression(ids: MBridgeIds?) {
                                handleAdImpression(adListener, adRequest)
                            }

                            override fun onClick(ids: MBridgeIds?) {
                                handleAdClicked(adListener, adRequest)
                            }

                            override fun showFullScreen(ids: MBridgeIds?) {}

                            override fun closeFullScreen(ids: MBridgeIds?) {}

                            override fun onLeaveApp(ids: MBridgeIds?) {}

                            override fun onCloseBanner(ids: MBridgeIds?) {}
                        })
                        // Load the banner with the bid token
                        bannerAd.loadFromBid(bidToken)
                    }
                }
            })
            // Start bidding
            bidManager.bid()
        }
    }

    private fun loadNativeAd(
        context: Context,
        bidderPlacementId: String,
        auctionBidListener: AuctionBidListener,
        adRequest: AdRequest,
        adListener: AdListener
    ) {
        val strs = bidderPlacementId.split('|', limit = 2)
        val unitId = strs[0]
        val placementId = strs.getOrNull(1)

        Logger.info("$tagPrefix start to load mintegral native ads: $bidderPlacementId")

        // The native and interstitial bids use the placement/unit constructor with no size, unlike
        // the banner bid.
        val bidManager = BidManager(placementId, unitId)
        bidManager.setBidListener(object : BidListennning {
            override fun onFailed(msg: String?) {
                Logger.info("$tagPrefix failed to load mintegral native ads ...$msg")
                handleAdLoadError(
                    auctionBidListener, bidderPlacementId,
                    "Failed to load Mintegral native Ad: $msg"
                )
            }

            override fun onSuccessed(bidResponsed: BidResponsed?) {
                if (bidResponsed == null) {
                    onFailed("bidResponsed == null")
                } else {
                    Logger.info("$tagPrefix successfully get mintegral native bid: ${bidResponsed.price}")
                    // Parsed the same way as the banner price: unparseable text is reported as
                    // 0.0.
                    val bidPrice = bidResponsed.price.toDoubleOrNull() ?: 0
                    val bidToken = bidResponsed.bidToken

                    // Properties come from the same placement and unit as the bid. The handler is
                    // stored before bidLoad, so destroyAd can release it.
                    val properties = MBBidNativeHandler.getNativeProperties(
                        placementId,
                        unitId
                    )
                    val nativeHandler =
                        MBBidNativeHandler(properties, context)
                    this@MintegralAdapter.nativeAd = nativeHandler


                    nativeHandler.setAdListener(object : NativeListener.NativeAdListener {
                        override fun onAdLoadError(message: String?) {
                            Logger.info("$tagPrefix failed to load mintegral native ads ...$message")
                            handleAdLoadError(
                                auctionBidListener, bidderPlacementId,
                                "Failed to load Mintegral native Ad: $message"
                            )
                        }

                        // Only the first campaign is used. A null or empty list returns without
                        // calling handleAdLoaded or handleAdLoadError.
                        override fun onAdLoaded(campaigns: List<Campaign>?, p1: Int) {
                            Logger.info("$tagPrefix successfully loaded mintegral native ads ...")
                            val campaign = campaigns?.getOrNull(0) ?: return
                            // A campaign counts as video when its videoLength is positive. This
                            // picks the media view type and is also exposed as adInfo["isVideo"].
                            val isVideo = campaign.videoLength > 0
                            // Stored for prepareViewForInteraction, which returns early unless
                            // both this campaign and the handler are set.
                            nativeAdCampaign = campaign

                            val nativeBuilder = MintegralNativeAd.Builder(this@MintegralAdapter)
                                .title(campaign.appName)
                                .body(campaign.appDesc)
                                .callToAction(campaign.adCall)

                            // A video campaign gets an MBMediaView that fills its parent and is
                            // bound to the campaign. An image campaign gets an ImageView whose
                            // drawable is set when the async image load succeeds; if that load
                            // fails, the view stays empty.
                            val mediaView = if (isVideo) MBMediaView(context).apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                                setNativeAd(campaign)
                            } else ImageView(context).apply {
                                scaleType = ImageView.ScaleType.FIT_CENTER
                                campaign.loadImageUrlAsyncWithBlock(object : OnImageLoadListener {
                                    override fun loadError(errorMsg: String?) {
                                    }

                                    override fun loadSuccess(
                                        drawable: Drawable?,
                                        requestResultCode: Int
                                    ) {
                                        setImageDrawable(drawable)
                                    }

                                })
                                // The image view is registered with the handler at once, before
                                // its drawable arrives. The video branch registers nothing here.
                                nativeHandler.registerView(this, campaign)
                            }

                            nativeBuilder.mediaView(mediaView)
                            // The AdChoices view is sized from the campaign's own width and height
                            // and bound to the same campaign.
                            val adChoices = MBAdChoice(context).apply {
                                layoutParams = ViewGroup.LayoutParams(
                                    campaign.adchoiceSizeWidth,
                                    campaign.adchoiceSizeHeight
                                )
                                setCampaign(campaign)
                            }
                            nativeBuilder.optionsView(adChoices)
                            val nativeAd = nativeBuilder.build()
                            // Written after build(), so the flag goes into the built ad's info
                            // map.
                            nativeAd.adInfo["isVideo"] = isVideo
                            // Reports the built native ad with the parsed price, using
                            // bidderPlacementId for both ids, as the banner path does.
                            handleAdLoaded(
                                nativeAd, auctionBidListener, bidderPlacementId,
                                bidderPlacementId, bidPrice.toDouble()
                            )
                        }

                        // Clicks and logged impressions are forwarded to the AdListener. Frame
                        // loads are ignored.
                        override fun onAdClick(campaign: Campaign?) {
                            handleAdClicked(adListener, adRequest)
                        }

                        override fun onAdFramesLoaded(frames: List<Frame>?) {}

                        override fun onLoggingImpression(p0: Int) {
                            handleAdImpression(adListener, adRequest)
                        }
                    })

                    // Starts loading the creative for the winning bid token. Results arrive
                    // through the listener attached above.
                    nativeHandler.bidLoad(bidToken)
                }
            }
        })
        // Starts the bid after its listener is attached.
        bidManager.bid()
    }

    private fun loadInterstitialAd(
        context: Context,
        bidderPlacementId: String,
        auctionBidListener: AuctionBidListener,
        adRequest: AdRequest,
        adListener: AdListener
    ) {
        val strs = bidderPlacementId.split('|', limit = 2)
        val unitId = strs[0]
        val placementId = strs.getOrNull(1)

        Logger.info("$tagPrefix start to load mintegral interstitial ads: $bidderPlacementId")
        val bidManager = BidManager(placementId, unitId)
        bidManager.setBidListener(object : BidListennning {
            override fun onFailed(msg: String?) {
                Logger.info("$tagPrefix failed to load mintegral interstitial ads ...$msg")
                handleAdLoadError(
                    auctionBidListener, bidderPlacementId,
                    "Failed to load Mintegral interstitial Ad: $msg"
                )
            }

            override fun onSuccessed(bidResponsed: BidResponsed?) {
                if (bidResponsed == null) {
                    onFailed("bidResponsed == null")
                } else {
                    Logger.info("$tagPrefix successfully get mintegral interstitial bid: ${bidResponsed.price}")
                    // Parsed the same way as the other formats: unparseable price text is reported
                    // as 0.0.
                    val bidPrice = bidResponsed.price.toDoubleOrNull() ?: 0
                    val bidToken = bidResponsed.bidToken
                    // A new handler is made for each successful bid and stored in interstitialAd
                    // before its load begins.
                    val newInterstitialAd =
                        MBBidNewInterstitialHandler(context, placementId, unitId)
                    interstitialAd = newInterstitialAd
                    val interstitialListener = object : NewInterstitialListener {
                        // Campaign success is ignored. The ad is reported as loaded only when its
                        // resources finish loading.
                        override fun onLoadCampaignSuccess(ids: MBridgeIds?) {}

                        override fun onResourceLoadSuccess(ids: MBridgeIds?) {
                            Logger.info("$tagPrefix successfully loaded mintegral interstitial ads ...")
                            // Wraps the loaded handler together with this adapter for later
                            // display.
                            val ad = MintegralInterstitialAd(this@MintegralAdapter, newInterstitialAd)
                            handleAdLoaded(
                                ad, auctionBidListener,
                                bidderPlacementId, bidderPlacementId,
                                bidPrice.toDouble()
                            )
                        }

                        override fun onResourceLoadFail(ids: MBridgeIds?, errorMsg: String?) {
                            Logger.info("$tagPrefix failed to load mintegral interstitial ads ...$errorMsg")
                            handleAdLoadError(
                                auctionBidListener, bidderPlacementId,
                                "Failed to load Mintegral interstitial Ad: $errorMsg"
                            )
                        }

                        // Show, close and click are forwarded to the AdListener. Show failure,
                        // video completion, end card and the NI-reward close are not forwarded.
                        override fun onAdShow(ids: MBridgeIds?) {
                            handleAdImpression(adListener, adRequest)
                        }

                        override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
                            handleAdDismissed(adListener, adRequest)
                        }

                        override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) {}

                        override fun onVideoComplete(ids: MBridgeIds?) {}

                        override fun onEndcardShow(ids: MBridgeIds?) {}

                        override fun onAdClicked(ids: MBridgeIds?) {
                            handleAdClicked(adListener, adRequest)
                        }

                        override fun onAdCloseWithNIReward(ids: MBridgeIds?, info: RewardInfo?) {}
                    }
                    // The listener is attached before loadFromBid, so it is in place for the load
                    // callbacks.
                    newInterstitialAd.setInterstitialVideoListener(interstitialListener)
                    newInterstitialAd.loadFromBid(bidToken)
                }
            }
        })
        bidManager.bid()
    }

    /**
     * Returns without action if the view is not a NativeAdView, or if no native load has stored
     * both a handler and a campaign. Otherwise it registers the whole ad view with the handler.
     * The title, body, advertiser, call-to-action and media views that are present become
     * clickable, and listOfNotNull drops any that are null.
     */
    override fun prepareViewForInteraction(nativeAd: NativeAd, nativeAdView: Any) {
        val adView = nativeAdView as? NativeAdView ?: return
        val ad = this@MintegralAdapter.nativeAd ?: return
        val campaign = nativeAdCampaign ?: return
        val clickableViews = listOfNotNull(
            adView.adTitleView, adView.adBodyView, adView.advertiserView,
            adView.adCallToActionView, adView.adMediaView
        )
        ad.registerView(adView, clickableViews, campaign)
    }
}
