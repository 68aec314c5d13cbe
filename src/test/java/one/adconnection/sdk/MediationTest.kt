/*
 * Exercises banner mediation over the waterfall that the gateway config hands out. Setting "8"
 * names a "partner" platform and "7", with a null platform, is the gateway's own entry. The three
 * adapters subclass SubAdViewCore and answer query by calling gotAd, by calling failed or by
 * throwing. request binds one of them, or none, to "partner" and then asks for a 320x50 banner.
 * Each test reads the listener's received and failed lists and the banner's first child.
 */
package one.adconnection.sdk

import android.content.Context
import android.util.AttributeSet
import one.adconnection.sdk.internal.AdBannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** An app's adapter for another network that has an ad. */
class FilledAdapter(context: Context, attrs: AttributeSet?) : SubAdViewCore(context, attrs) {
    override fun query() = gotAd()
}

/** An app's adapter for another network that has none. */
class EmptyAdapter(context: Context, attrs: AttributeSet?) : SubAdViewCore(context, attrs) {
    override fun query() = failed()
}

/** An app's adapter whose network library throws. */
class ThrowingAdapter(context: Context, attrs: AttributeSet?) : SubAdViewCore(context, attrs) {
    override fun query() = throw IllegalStateException("no network")
}

class MediationTest : GatewayTest() {
    private val banner by lazy { AdBanner(activity, null) }
    private val listener = Listener()

    /**
     * The gateway is set up before connector() so that the config the connector loads already
     * holds this waterfall. bindPlatform also comes before requestBanner.
     */
    private fun request(adapter: Class<*>?): AdConnector {
        // The map keeps insertion order, so the "partner" entry is written to the config ahead of
        // "7".
        gateway.setting["8"] = "partner"
        gateway.setting["7"] = null
        // Without "320x50" in this set the gateway answers the banner request with result "1" and
        // serves no ad of its own.
        gateway.bannerSizes.add("320x50")
        val connector = connector()
        // A null adapter leaves "partner" unbound.
        if (adapter != null) connector.bindPlatform("partner", adapter.name)
        connector.bindAdBannerView(banner)
        connector.requestBanner(AdSize.BANNER_320X50, listener)
        return connector
    }

    @Test
    fun boundAdapterShowsItsAd() {
        request(FilledAdapter::class.java)
        until { listener.received.isNotEmpty() }
        // The listener names the platform that served the ad.
        assertEquals(listOf("onReceivedAd : partner"), listener.received)
        assertTrue(banner.getChildAt(0) is FilledAdapter)
    }

    @Test
    fun failingAdapterReportsItsPlatform() {
        request(EmptyAdapter::class.java)
        until { listener.failed.isNotEmpty() }
        assertEquals(listOf("partner"), listener.failed)
        // An adapter that reports failure leaves the banner with no child view.
        assertEquals(0, banner.childCount)
    }

    @Test
    fun unboundPlatformMovesTheWaterfallOn() {
        request(null)
        finishPage()
        until { listener.received.isNotEmpty() }
        // The unbound partner's message lands in failed. The waterfall then reaches the gateway's
        // own ad, which is reported under the name "AdConnetor".
        assertTrue("You need call bindPlatform for partner" in listener.failed)
        assertEquals(listOf("onReceivedAd : AdConnetor"), listener.received)
        assertTrue(banner.getChildAt(0) is AdBannerView)
    }

    @Test
    fun throwingAdapterMovesTheWaterfallOn() {
        request(ThrowingAdapter::class.java)
        finishPage()
        until { listener.received.isNotEmpty() }
        // When the adapter throws, the failed list holds only "AdConnection", and the gateway's
        // own banner view still ends up shown.
        assertEquals(listOf("AdConnection"), listener.failed)
        assertTrue(banner.getChildAt(0) is AdBannerView)
    }
}
