/*
 * Mutable holder for request data: a token, several JSON sections, an ad URL, and an expireTime
 * that stays -1 until set.
 */
package one.adconnection.sdk.internal

import org.json.JSONObject

class AdPayload {
    var token: String? = null
    var extraJson: JSONObject? = null
    var expireTime: Long = -1
    var dataJson: JSONObject? = null
    var settingsJson: JSONObject? = null
    var configJson: JSONObject? = null
    var adUrl: String? = null
}
