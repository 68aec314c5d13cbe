/*
 * Builds a JSON parameter object for an image-only ad request and passes it to the NativeAdFetcher
 * singleton, reporting failures through the AdLoadCallback listener. The constructor initialises
 * the fetcher only when both a context and a connector are given. The caller must set listener
 * before calling loadAd; otherwise loadAd logs an error and returns. loadAd reads the ad URL from
 * the connector's current payload and checks the config against mediaKey. It then either hands the
 * parameters to the fetcher or calls onError.
 */
package one.adconnection.sdk.internal

import android.content.Context
import android.util.Log
import one.adconnection.sdk.AdConnector
import org.json.JSONObject

/**
 * 组装图片广告请求参数，并交给 NativeAdFetcher 发起请求
 */
class AdRequester(context: Context?, connector: AdConnector?) {
    /**
     * Set this to 1 to add isDemo=true to the request; any other value sends a normal request with
     * only the count.
     */
    var demoMode: Int = 0

    var listener: AdLoadCallback? = null
    private var context: Context? = null

    /**
     * SDK关键字
     */
    var mediaKey: String? = null
    private var connector: AdConnector? = null

    /**
     * Without both context and connector, NativeAdFetcher is not initialized and mediaKey stays
     * null.
     */
    init {
        if (context != null) {
            this.context = context
            if (connector != null) {
                this.connector = connector
                mediaKey = connector.environmentInfo?.getMediaKey()
                NativeAdFetcher.getInstance().init(context, connector)
            }
        }
    }

    /**
     * Only AdType.IMAGE is served, and other types return without calling the listener. The error
     * codes are 0 for a null or empty URL or a failed config check, and 100 when any step throws.
     */
    fun loadAd(ct: AdSizeConfig.AdType, count: Int) {
        /// 只返回图片广告
        val tp: Int = 1
        /// deliver type = 4
        val prod = 4
        if (ct != AdSizeConfig.AdType.IMAGE) {
            return
        }

        if (listener == null) {
            Log.e("ADCONNECTION_SDK", "You must set ad listener before loading an ad.")
            return
        } else {
            try {
                /// 广告请求地址
                val adUrl = connector?.configInfo?.currentPayload()?.adUrl
                // A null or empty ad request URL reports error 0.
                if (adUrl != null && adUrl != "") {
                    val params = JSONObject()
                    // The listener travels inside params so NativeAdFetcher can call it back.
                    params.put("adListener", listener)
                    params.put("url", adUrl)
                    params.put("mediaKey", mediaKey)
                    params.put("type", tp)
                    params.put("prod", prod)
                    when (demoMode) {
                        1 -> {
                            params.put("isDemo", true)
                            params.put("count", count)
                        }

                        else -> {
                            params.put("count", count)
                        }
                    }
                    params.put("isHouseAd", false)
                    // A null connector or configInfo counts as invalid, so the listener gets error
                    // 0 rather than a request.
                    val isConfigValid =
                        connector?.configInfo?.isValid(context, mediaKey) ?: false
                    if (isConfigValid) {
                        NativeAdFetcher.getInstance().requestAds(params)
                    } else {
                        // 配置校验失败
                        listener!!.onError(0)
                    }
                }else
                {
                    listener!!.onError(0)
                }
            } catch (e: Exception) {
                listener!!.onError(100)
            }
        }
    }


}
