/*
 * Covers native ads. The binder maps the app's layout and view ids, and the listener collects
 * delivered NativeAdViews and error codes. With one creative, the first request still reports 200
 * while the icon and main image go into the disk cache. A second request then delivers the filled
 * view: its impression is counted once the view is attached, and a button click opens the
 * creative's click URL. The error codes checked are 0 when the config has no ad URL, 200 for an
 * empty creative list and 300 for a gateway that cannot be reached.
 */
package one.adconnection.sdk

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import one.adconnection.gateway.StandInGateway
import one.adconnection.sdk.core.native_.NativeResultListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NativeAdTest : GatewayTest() {
    private val binder = NativeAdViewBinder.Builder(R.layout.native_ad, R.id.title, R.id.icon)
        .setMainImageId(R.id.main_image).setDescriptionId(R.id.description).setButtonId(R.id.button).build()
    private val views = ArrayList<NativeAdView>()
    private val errors = ArrayList<Int>()
    private val listener = object : NativeResultListener {
        override fun onReceiveAd(nativeView: NativeAdView) {
            views.add(nativeView)
        }

        override fun onError(errorCode: Int) {
            errors.add(errorCode)
        }
    }

    @Test
    fun nativeAdFillsTheAppLayout() {
        gateway.nativeTitles.add("Shoes")
        val connector = connector()
        connector.requestNativeAd(binder, listener)
        until { errors.isNotEmpty() }
        assertEquals(listOf(200), errors)
        // The gateway names image files by creative index, so "icon0" and "main0" belong to the
        // only creative, "Shoes".
        until { connector.isDiskCache("${gateway.base}/img/icon0.png") && connector.isDiskCache("${gateway.base}/img/main0.png") }

        connector.requestNativeAd(binder, listener)
        until { views.isNotEmpty() }
        val view = views[0]
        assertEquals("Shoes", view.findViewById<TextView>(R.id.title).text.toString())
        // The gateway derives the description ("About Shoes") and the button text ("Open") from
        // the title.
        assertEquals("About Shoes", view.findViewById<TextView>(R.id.description).text.toString())
        assertEquals("Open", view.findViewById<TextView>(R.id.button).text.toString())
        activity.setContentView(view)
        // The impression URL is requested only after setContentView attaches the view. The test
        // waits for exactly one hit on it.
        until { gateway.count("/imp/native0") == 1 }
        until {
            view.findViewById<ImageView>(R.id.icon).drawable != null &&
                view.findViewById<ImageView>(R.id.main_image).drawable != null
        }

        view.findViewById<TextView>(R.id.button).performClick()
        // The Robolectric shadow returns the intent that the click started, without launching
        // anything.
        val intent = shadowOf(activity).nextStartedActivity
        assertNotNull(intent)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("${gateway.base}/click/native0", intent.dataString)
    }

    @Test
    fun viewWithoutItemKeepsTheLayout() {
        val connector = connector()
        connector.requestNativeAd(binder, listener)
        // With null as the third argument, the view still holds exactly one child.
        assertEquals(1, NativeAdView(activity, connector, null).childCount)
    }

    @Test
    fun missingAdUrlReportsZero() {
        // With a null value, JSONObject.put drops the "url" key from the config.
        gateway.adUrl = null
        connector().requestNativeAd(binder, listener)
        until { errors.isNotEmpty() }
        assertEquals(listOf(0), errors)
    }

    @Test
    fun emptyCreativeListReports200() {
        // No titles were added, so the creative list is empty.
        connector().requestNativeAd(binder, listener)
        until { errors.isNotEmpty() }
        assertEquals(listOf(200), errors)
    }

    @Test
    fun unreachableGatewayReports300AndIsHeldBack() {
        // The server is stopped right after it is built, so its port no longer answers.
        gateway.adUrl = StandInGateway().apply { close() }.base + "/ad"
        val connector = connector()
        connector.requestNativeAd(binder, listener)
        until { errors.isNotEmpty() }
        assertEquals(listOf(300), errors)

        // The same URL asked again at once is held back: the error comes without a request.
        connector.requestNativeAd(binder, listener)
        // There is no wait here: the second 300 must already be in the list when requestNativeAd
        // returns.
        assertEquals(listOf(300, 300), errors)
    }
}
