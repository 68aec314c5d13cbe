/*
 * Parses a configuration fetch response and, only when its result is "0" and data is present,
 * passes the data object to the config. It then stores the raw data text, the current payload's
 * expireTime and a refresh interval under the given cache key. A JSON error ends handling
 * silently, and a failed fetch does nothing.
 */
package one.adconnection.sdk.internal

import org.json.JSONException
import org.json.JSONObject

internal class ConfigFetchCallback(
    private val config: AdConfigInfo,
    private val cacheKey: String
) : HttpResultListener {
    override fun onSuccess(data: String?) {
        try {
            val json = JSONObject(data)
            if (json.getString("result") == "0") {
                if (json.isNull("data")) {
                    return
                }
                val dataJson = json.getJSONObject("data")
                config.saveConfig(dataJson)

                // Stays 600 when the data object has no readable interval.
                var interval = 600
                try {
                    interval = dataJson.getInt("interval")
                } catch (ignore: Exception) {
                }
                try {
                    config.saveValue(config.context, "config_data", cacheKey, json.getString("data"))
                    config.saveValue(
                        config.context,
                        "config_data_utime",
                        cacheKey,
                        config.currentPayload()!!.expireTime
                    )
                    config.saveValue(config.context, "config_data_interval", cacheKey, interval)
                } catch (ignore: JSONException) {
                }
            }
        } catch (ignore: JSONException) {
        }
    }

    override fun onFailure(errorMsg: String?) {
    }

}
