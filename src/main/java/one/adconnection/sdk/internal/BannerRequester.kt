/*
 * Runs a single banner ad request: request → prepare → requestAd (right away if the connector's
 * config is ready, otherwise after 500 ms) → AdLoader.loadAds. The loader's callback then goes to
 * onAdLoaded, which builds an AdBannerView, or to onAdFailed. The loading flag rejects overlapping
 * requests and is cleared on each outcome. The caller's NativeViewCallback is handed to the built
 * view, which later reports attached, failed or clicked.
 */
package one.adconnection.sdk.internal

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import one.adconnection.sdk.AdConnector
import org.json.JSONObject

class BannerRequester(
    private var context: Context?,
    private var connector: AdConnector?,
    private var adType: Int,
    private var width: Int,
    private var height: Int
) {
    private val loader: AdLoader
    private var mediaKey: String? = null
    private var adView: AdBannerView? = null
    private var loading = false
    private var listener: NativeViewCallback? = null

    init {
        loader = AdLoader(context, connector)
        // An exception thrown while building the view is reported as a failure.
        loader.setListener(object : AdLoadListener {
            override fun onAdLoaded(response: JSONObject?) {
                try {
                    this@BannerRequester.onAdLoaded(response)
                } catch (e: Exception) {
                    onAdFailed()
                }
            }

            override fun onError(code: Int) {
                onAdFailed()
            }
        })
    }

    fun request(callback: NativeViewCallback?) {
        // While a request is pending, the call is dropped and the new callback is not stored.
        if (loading) return
        loading = true
        listener = callback
        prepare()
    }

    fun prepare() {
        // With a null connector, the key from an earlier call is kept.
        connector?.let { mediaKey = it.environmentInfo?.getMediaKey() }
        val mKey = mediaKey
        val ctx = context
        if (mKey == null || ctx == null) {
            onAdFailed()
            return
        }

        loader.setMediaKey(mKey)

        // A missing connector or config counts as not ready and takes the delayed path.
        val ready: Boolean = connector?.configInfo?.isReady(ctx, mKey) ?: false
        if (ready) {
            requestAd()
        } else {
            // config not ready yet, retry shortly on the main thread
            val h = Handler(Looper.getMainLooper())
            // There is a single retry. requestAd does not check readiness again.
            h.postDelayed({
                requestAdAfterDelay(this)
            }, 500)
        }
    }

    fun requestAd() {
        try {
            loader.loadAds(adType, width, height)
        } catch (e: Exception) {
            onAdFailed()
        }
    }

    /**
     * The built view is not added to any parent here. The caller receives it through the
     * listener's onViewAttached once its page finishes.
     */
    fun onAdLoaded(response: JSONObject?) {
        loading = false
        try {
            val data = AdData(response)
            adView = AdBannerView(context, mediaKey, width, height)
            adView!!.layoutParams =
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            (adView!!.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
            adView!!.setBackgroundColor(Color.TRANSPARENT)
            adView!!.setListener(listener)
            adView!!.setAdData(data)
        } catch (e: Exception) {
            if (listener != null) listener!!.onFailed()
        }
    }

    fun onAdFailed() {
        loading = false
        if (listener != null) listener!!.onFailed()
    }

    companion object {
        private fun requestAdAfterDelay(instance: BannerRequester) {
            instance.requestAd()
        }
    }
}
