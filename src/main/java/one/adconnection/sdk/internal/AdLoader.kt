/*
 * loadAds adds the key, type and size to the config's device parameters and sends a GET to the
 * config's ad URL. The answer arrives on a worker thread, and the result is posted to the main
 * looper.
 */
package one.adconnection.sdk.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import one.adconnection.sdk.AdConnector
import org.json.JSONObject

/**
 * Asks the gateway for one banner or interstitial creative. The listener hears on the main
 * looper: onAdLoaded with the creative, or onError with 200 (no creative) or 300 (failed request).
 */
class AdLoader(context: Context?, private val connector: AdConnector?) {
    private var listener: AdLoadListener? = null
    private var mediaKey: String? = null

    fun setListener(listener: AdLoadListener?) {
        this.listener = listener
    }

    fun setMediaKey(mediaKey: String?) {
        this.mediaKey = mediaKey
    }

    fun loadAds(adType: Int, width: Int, height: Int) {
        // The connector and its config must both exist. If either is missing, the !! throws here,
        // before any request goes out.
        val configInfo = connector!!.configInfo!!
        val params = configInfo.queryBuilder()
            .appendQueryParameter("key", mediaKey)
            .appendQueryParameter("type", adType.toString())
            .appendQueryParameter("width", width.toString())
            .appendQueryParameter("height", height.toString())
        val main = Handler(Looper.getMainLooper())
        HttpRequestTask(object : HttpResultListener {
            override fun onSuccess(data: String?) {
                val ad = try {
                    val json = JSONObject(data)
                    // Only a result of "0" gives a creative. Any other result, a missing "ad"
                    // object, or text that does not parse ends as code 200.
                    if (json.getString("result") == "0") json.optJSONObject("ad") else null
                } catch (e: Exception) {
                    null
                }
                // The listener is read when the post runs, so a setListener call made before then
                // decides who hears.
                main.post { if (ad != null) listener?.onAdLoaded(ad) else listener?.onError(200) }
            }

            override fun onFailure(errorMsg: String?) {
                main.post { listener?.onError(300) }
            }
        }).execute(configInfo.currentPayload()?.adUrl, params, HttpRequestTask.HttpMethod.GET)
    }
}
