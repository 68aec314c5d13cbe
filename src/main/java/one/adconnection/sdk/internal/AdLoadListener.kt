/*
 * Callback through which AdLoader reports a creative or an error code.
 */
package one.adconnection.sdk.internal

import org.json.JSONObject

interface AdLoadListener {
    fun onAdLoaded(response: JSONObject?)

    fun onError(code: Int)
}
