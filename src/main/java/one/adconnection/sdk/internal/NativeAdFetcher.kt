/*
 * Requests native ads and keeps a per-URL record of recent failures so repeated requests can be
 * held back. init supplies the shared instance's context and connector. requestAds builds the
 * query, consults the failure cache and sends a GET. AdResponseHandler writes failures back into
 * that cache through storeEntry, or clears the entry and passes each creative to handleAd, which
 * reports it loaded only when both its images are already on disk.
 */
package one.adconnection.sdk.internal

import android.content.Context
import java.util.Date
import java.util.Hashtable
import one.adconnection.sdk.AdConnector
import org.json.JSONObject

class NativeAdFetcher {
    private var context: Context? = null
    private var connector: AdConnector? = null

    /**
     * Keyed by the encoded full request URL; read and pruned by requestAds, written by storeEntry
     * and cleared when creatives arrive.
     */
    private val cache = Hashtable<String, FrequencyCapState>()

    companion object {
        // Volatile makes a stored instance visible to other threads, and the second null check
        // inside synchronized keeps two racing callers from each creating one.
        @Volatile
        private var instance: NativeAdFetcher? = null

        @JvmStatic
        fun getInstance(): NativeAdFetcher {
            return instance ?: synchronized(this) {
                instance ?: NativeAdFetcher().also { instance = it }
            }
        }

        /**
         * The text, image and link fields of one native creative.
         */
        @JvmStatic
        fun getExtInfo(jsonAD: JSONObject): ExtendedInfo {
            // Keys differ from field names, for example desc fills description and detail_furl
            // fills mainImageUrl; a missing key leaves the field null.
            val info = ExtendedInfo()
            info.title = jsonAD.optString("title", null)
            info.description = jsonAD.optString("desc", null)
            info.buttonText = jsonAD.optString("button", null)
            info.impressionUrl = jsonAD.optString("imp_url", null)
            info.clickUrl = jsonAD.optString("click_url", null)
            info.iconUrl = jsonAD.optString("icon_furl", null)
            info.mainImageUrl = jsonAD.optString("detail_furl", null)
            return info
        }
    }

    /**
     * Must run before requestAds, which returns without requesting while connector is null;
     * calling it again replaces both values.
     */
    fun init(context: Context?, amc: AdConnector) {
        this.context = context
        this.connector = amc
    }

    /**
     * Expects keys adListener holding an AdLoadCallback, url, mediaKey, type, count and prod; a
     * missing key or wrong type reports code 100.
     */
    fun requestAds(jsonObj: JSONObject) {
        try {
            val adListener = jsonObj["adListener"] as AdLoadCallback
            val url = jsonObj.getString("url")
            val mediaKey = jsonObj.getString("mediaKey")
            val type = jsonObj.getInt("type")
            val count = jsonObj.getInt("count")
            val prod = jsonObj.getInt("prod")

            if (url == null) {
                return
            }
            if (mediaKey == null) {
                return
            }
            if (count == 0) {
                return
            }
            val ac = connector ?: return
            // Returns silently without config info or a query builder; the four parameters are
            // appended after what the builder holds.
            val uriBuilder = ac.configInfo?.queryBuilder() ?: return
            uriBuilder.appendQueryParameter("key", mediaKey)
            uriBuilder.appendQueryParameter("type", type.toString())
            uriBuilder.appendQueryParameter("prod", prod.toString())
            uriBuilder.appendQueryParameter("count", count.toString())
            // With url U and encoded query q this is U?q, so requests differing in key, type, prod
            // or count get separate cache entries.
            val rawUrl = "$url?${uriBuilder.build().encodedQuery}"
            val cacheKey: String? = ac.configInfo?.encodeUrl(rawUrl)
            val handler = AdResponseHandler(adListener, this, cacheKey)

            // skip the request while a recent error for this URL is still cached
            var ignore = false
            // errorCode is the last error for this URL: 200 means an empty or rejected
            // response, 300 a network failure, and 400 a response that could not be read.
            if (cache.containsKey(cacheKey)) {
                val entry = cache[cacheKey]
                val currentTime = Date()
                if (entry != null) {
                    if (entry.capReached) {
                        cache.remove(cacheKey)
                    } else {
                        // After a failure with code 300, requests are held back for
                        // AdSizeConfig.backoffSeconds[backoffStep] seconds after failedAt.
                        // backoffStep grows with each failure in a row.
                        if (entry.errorCode == 300) {
                            val differenceMilli: Long = entry.failedAt!!.time
                            // Say the delay at backoffStep is 30 s: a failure 10 s ago gives
                            // failedAt >= now - 30000, so the request is held back; at 31 s it
                            // goes out, but the entry stays so the next 300 advances backoffStep.
                            if (differenceMilli >= currentTime.time - AdSizeConfig.backoffSeconds[entry.backoffStep] * 1000) {
                                ignore = true
                                // The listener gets the cached code instead of a fresh request.
                                adListener.onError(entry.errorCode)
                            }
                        } else {
                            // Other codes hold requests back for intervalSeconds after failedAt.
                            // Once that has passed, the entry is dropped and the request goes out.
                            val differenceMilli: Long = entry.failedAt!!.time
                            // With intervalSeconds 60 and failedAt 90 s ago, failedAt is older
                            // than now - 60000, so the entry is dropped. Callers here pass -1, so
                            // intervalSeconds keeps FrequencyCapState's starting value.
                            if (differenceMilli < currentTime.time - entry.intervalSeconds * 1000) {
                                cache.remove(cacheKey)
                            } else {
                                ignore = true
                                adListener.onError(entry.errorCode)
                            }
                        }
                    }
                }
            }
            if (!ignore) {
                val postRequest = HttpRequestTask(handler)
                postRequest.execute(url, uriBuilder, HttpRequestTask.HttpMethod.GET)
            }
        } catch (e: Exception) {
            // adListener is read again because the failure may come before it was assigned; if
            // that read fails too, nothing is reported.
            try {
                val adListener = jsonObj["adListener"] as AdLoadCallback
                adListener.onError(100)
            } catch (ignore: Exception) {
            }
        }
    }

    /**
     * Records each failed outcome under the request's cache key. A response with creatives clears
     * it, so the next request is not held back and a later failure starts the backoff again.
     */
    private class AdResponseHandler internal constructor(
        private val callback: AdLoadCallback?,
        private val handler: NativeAdFetcher,
        private val url: String?
    ) : HttpResultListener {
        override fun onSuccess(data: String?) {
            // A result other than "0" or an empty creative list records code 200; a parsing
            // exception records 400.
            var invalidResponse = false
            try {
                val jsonResp = JSONObject(data)
                if (jsonResp.getString("result") != "0") {
                    invalidResponse = true
                } else {
                    val jsonArray = jsonResp.getJSONArray("listNativeCreatives")
                    if (jsonArray == null || jsonArray.length() == 0) {
                        invalidResponse = true
                    } else {
                        callback?.setExpectedCount(jsonArray.length())
                        if (url != null) handler.cache.remove(url)
                        for (i in 0 until jsonArray.length()) {
                            val jsonAD = jsonArray.getJSONObject(i)
                            handler.handleAd(jsonAD, callback)
                        }
                    }
                }
                if (invalidResponse) {
                    if (url != null) {
                        handler.putEntry(url, 200, -1)
                    }
                    callback?.onError(200)
                }
            } catch (e: Exception) {
                if (url != null) {
                    handler.putEntryStatus(url, 400)
                }
                callback?.onError(400)
            }
        }

        /**
         * A network failure records code 300, which in storeEntry advances backoffStep from any
         * earlier entry.
         */
        override fun onFailure(errorMsg: String?) {
            if (url != null) {
                handler.putEntryStatus(url, 300)
            }
            callback?.onError(300)
        }

    }

    private fun downloadImages(urls: Array<String>) {
        urls.indices.forEach { i ->
            connector?.downloadAsyncImage(urls[i], null, context)
        }
    }

    private fun handleAd(jsonAD: JSONObject, cb: AdLoadCallback?) {
        try {
            // A missing icon_furl or detail_furl key throws and ends in onRequestDone; a null
            // connector counts both images as absent.
            val iconImageFileExist = connector != null && connector!!.isDiskCache(jsonAD.getString("icon_furl"))
            val mainImageFileExist = connector != null && connector!!.isDiskCache(jsonAD.getString("detail_furl"))

            if (iconImageFileExist && mainImageFileExist) {
                cb?.onAdLoaded(jsonAD)
            } else {
                // Downloads only the images not yet on disk and reports onRequestDone instead of
                // onAdLoaded, so this creative is not delivered by this response.
                if (!iconImageFileExist && !mainImageFileExist) {
                    downloadImages(
                        arrayOf(
                            jsonAD.getString("icon_furl"),
                            jsonAD.getString("detail_furl")
                        )
                    )
                } else if (!iconImageFileExist) {
                    downloadImages(arrayOf(jsonAD.getString("icon_furl")))
                } else if (!mainImageFileExist) {
                    downloadImages(arrayOf(jsonAD.getString("detail_furl")))
                }
                if (cb != null) {
                    cb.onRequestDone()
                }
            }
        } catch (ignore: Exception) {
            if (cb != null) {
                cb.onRequestDone()
            }
        }
    }

    /**
     * Only putEntry passes its own interval, and its one call here passes -1.
     */
    private fun putEntry(url: String, errorCode: Int, capInterval: Int) {
        storeEntry(url, errorCode, capInterval)
    }

    private fun putEntryStatus(url: String, errorCode: Int) {
        storeEntry(url, errorCode, -1)
    }

    private fun storeEntry(url: String, errorCode: Int, capInterval: Int) {
        try {
            val entry = FrequencyCapState()
            entry.capReached = false
            entry.errorCode = errorCode
            entry.failedAt = Date()
            if (capInterval > 0) {
                entry.intervalSeconds = capInterval
            }

            // Failures with code 300 in a row step backoffStep through AdSizeConfig.backoffSeconds
            // and wrap to 0, keeping the index in range. With four delays it runs 0, 1, 2, 3, 0.
            // Other codes do not carry backoffStep over.
            if (errorCode == 300) {
                // Only a 300 following an existing entry carries its backoffStep forward; a first
                // 300 or any other code keeps the starting step.
                val oldEntry = cache[url]
                if (oldEntry != null) {
                    if (oldEntry.backoffStep < AdSizeConfig.backoffSeconds.size - 1) {
                        entry.backoffStep = oldEntry.backoffStep + 1
                    } else {
                        entry.backoffStep = 0
                    }
                }
            }
            cache[url] = entry
        } catch (ignore: Exception) {
        }
    }
}
