/*
 * Abstract base that gives subclasses a nullable JSONObject, which stays null until they set it.
 */
package one.adconnection.sdk.internal

import org.json.JSONObject

abstract class BaseJsonHolder {
    protected var json: JSONObject? = null
}
