package one.adconnection.sdk

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import one.adconnection.gateway.StandInGateway
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * Runs the SDK as an app's Activity does, against the stand-in gateway on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GatewayTest.Renderer::class])
abstract class GatewayTest {
    val gateway = StandInGateway()
    val key = "media-key"
    lateinit var activity: Activity
    private val connectors = ArrayList<AdConnector>()

    @Before
    fun startApp() {
        System.setProperty("adconnection.gateway", "${gateway.base}/config")
        Renderer.pages.clear()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stopApp() {
        connectors.forEach { it.pause(activity) }
        gateway.close()
    }

    /** An AdConnector whose config has arrived from the gateway. */
    fun connector(): AdConnector {
        val connector = AdConnector(activity, key)
        connectors.add(connector)
        until { connector.configInfo!!.isValid(activity, key) }
        return connector
    }

    /** Runs the main looper (and its clock, by step) until done holds while worker threads finish. */
    fun until(step: Duration = Duration.ZERO, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out " + gateway.requests }
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(10)
        }
    }

    /** Plays the renderer: the oldest page that the SDK loaded and that is still open finishes. */
    fun finishPage() {
        until { Renderer.pages.isNotEmpty() }
        val page = Renderer.pages.removeAt(0)
        page.webViewClient.onPageFinished(page.real, "about:blank")
        shadowOf(Looper.getMainLooper()).idle()
    }

    class Listener : AdConnectorListener {
        val received = ArrayList<String?>()
        val failed = ArrayList<String?>()

        override fun onReceiveAd(message: String?) {
            received.add(message)
        }

        override fun onFailedToReceiveAd(error: String?) {
            failed.add(error)
        }
    }

    /** Robolectric's WebView, remembering each page that is loaded into it. */
    @Implements(WebView::class)
    class Renderer : ShadowWebView() {
        @RealObject
        lateinit var real: WebView

        @Implementation
        override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
            pages.add(this)
        }

        companion object {
            val pages: MutableList<Renderer> = java.util.Collections.synchronizedList(ArrayList())
        }
    }
}
