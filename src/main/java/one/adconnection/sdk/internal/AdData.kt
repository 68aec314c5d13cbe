package one.adconnection.sdk.internal

import org.json.JSONObject

/**
 * One banner creative as the gateway sends it.
 */
class AdData(json: JSONObject?) : BaseJsonHolder() {
    init {
        this.json = json
    }

    val html: String?
        get() = json?.optString("html", null)

    val clickUrl: String?
        get() = json?.optString("click_url", null)

    /**
     * The impression URL.
     */
    val url: String?
        get() = json?.optString("imp_url", null)

    val backgroundColor: String?
        get() = json?.optString("bg_color", null)
}
