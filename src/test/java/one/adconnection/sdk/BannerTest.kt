/*
 * Each test builds a connector, requests a banner, and plays the page finish through finishPage.
 * It then checks the shown AdBannerView, the listener's messages and the gateway's request log.
 */
package one.adconnection.sdk

import android.content.Intent
import android.widget.ImageView
import java.time.Duration
import one.adconnection.sdk.internal.AdBannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BannerTest : GatewayTest() {
    /**
     * The banner is created on first use and set as the activity's content, so shown ads join a
     * real view tree.
     */
    private val banner by lazy { AdBanner(activity, null).also { activity.setContentView(it) } }
    private val listener = Listener()

    /** A connector bound to the banner, with "7" in the waterfall and the gateway serving size. */
    private fun connector(size: String): AdConnector {
        gateway.setting["7"] = null
        gateway.bannerSizes.add(size)
        return connector().also { it.bindAdBannerView(banner) }
    }

    private fun shownAd(): AdBannerView {
        // The main clock moves 100 ms per step, so delayed main-thread posts such as
        // BannerRequester's 500 ms retry can run.
        until(Duration.ofMillis(100)) { banner.childCount == 1 && banner.getChildAt(0) is AdBannerView }
        return banner.getChildAt(0) as AdBannerView
    }

    @Test
    fun bannerShowsGatewayCreative() {
        val connector = connector("320x50")
        connector.requestBanner(AdSize.BANNER_320X50, listener)
        finishPage()
        val ad = shownAd()
        until { listener.received.isNotEmpty() }
        assertEquals(listOf("onReceivedAd : AdConnetor"), listener.received)
        assertTrue(gateway.requests.any { it.startsWith("/ad?") && "width=320&height=50" in it })
        until { gateway.count("/imp/") == 1 }
        // The ad mark from the SDK's assets.
        until { (ad.getChildAt(1) as ImageView).drawable != null }

        ad.performClick()
        // The test expects the click to start an ACTION_VIEW activity for the gateway's click URL.
        // Robolectric records the intent instead of launching it.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("${gateway.base}/click/1", intent.dataString)
    }

    @Test
    fun unservedCreativesEndTheWaterfall() {
        gateway.setting["711"] = null
        // Ids 7 and 711 are in the setting, but only 320x50 is served. A 320x100 request therefore
        // gets no creative, and the gateway sees two /ad requests before the failure.
        connector("320x50").requestBanner(AdSize.BANNER_320X100, listener)
        until { "All failed to receive ad" in listener.failed }
        assertEquals(2, gateway.count("/ad"))
        assertEquals(0, banner.childCount)
    }

    @Test
    fun interstitialTakesIdsFromIsetting() {
        gateway.isetting.add("7")
        gateway.bannerSizes.add("0x0")
        val connector = connector()
        connector.bindAdBannerView(banner)
        // Size 0 is expected to request an interstitial whose query carries type 2 and a 0x0 size.
        connector.requestBanner(0, listener)
        finishPage()
        shownAd()
        assertTrue(gateway.requests.any { "type=2&width=0&height=0" in it })
    }

    @Test
    fun dynamicBannerAsksForItsSize() {
        connector("300x60").requestDynamicBannerView(300, 60, listener)
        finishPage()
        shownAd()
        assertEquals(listOf("onReceivedAd : AdConnetor"), listener.received)
    }

    @Test
    fun resumeRefreshesAndPauseStops() {
        val connector = connector("320x50")
        connector.requestBanner(AdSize.BANNER_320X50, listener)
        finishPage()
        val first = shownAd()

        // Resuming is expected to fetch a second creative into a new view.
        connector.resume(activity)
        finishPage()
        assertNotSame(first, shownAd())
        assertEquals(2, gateway.count("/ad"))

        connector.pause(activity)
        // The private refreshTimer is read by reflection, and pause must leave it null.
        val timer = AdConnector::class.java.getDeclaredField("refreshTimer").apply { isAccessible = true }
        assertNull(timer.get(connector))
    }

    @Test
    fun bannerNeedsBoundView() {
        // This connector is never bound to a view, so the request must fail with a message.
        val connector = connector()
        connector.requestBanner(AdSize.BANNER_320X50, listener)
        until { listener.failed.isNotEmpty() }
        assertEquals(listOf("You need bind AdBanner view"), listener.failed)
    }
}
