/*
 * Callback contract for an ad request: the expected result count, each loaded ad, errors and
 * completion.
 */
package one.adconnection.sdk.internal

import org.json.JSONObject

interface AdLoadCallback {
    fun setExpectedCount(count: Int)

    fun onAdLoaded(jsonAD: JSONObject?)

    fun onError(errorCode: Int)

    fun onRequestDone()
}
