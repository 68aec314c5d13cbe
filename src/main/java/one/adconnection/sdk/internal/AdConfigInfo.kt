package one.adconnection.sdk.internal

import android.content.Context
import android.net.Uri
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Config of one media key. It starts from the config cached in preferences while that has not
 * expired, else it fetches it from the gateway; ConfigFetchCallback applies and caches the answer.
 */
class AdConfigInfo(val context: Context, private val environmentInfo: EnvironmentInfo) {
    @Volatile
    private var payload: AdPayload? = null
    private val cacheKey = environmentInfo.getMediaKey() ?: ""

    init {
        val data = context.getSharedPreferences("config_data", Context.MODE_PRIVATE).getString(cacheKey, null)
        val expireTime = context.getSharedPreferences("config_data_utime", Context.MODE_PRIVATE).getLong(cacheKey, 0)
        if (data != null && System.currentTimeMillis() < expireTime) {
            saveConfig(JSONObject(data))
            payload!!.expireTime = expireTime
        } else {
            fetch()
        }
    }

    private fun fetch() {
        val params = queryBuilder().appendQueryParameter("key", cacheKey)
        HttpRequestTask(ConfigFetchCallback(this, cacheKey))
            .execute(environmentInfo.baseUrl, params, HttpRequestTask.HttpMethod.GET)
    }

    /**
     * Makes the config in data current; it expires "interval" seconds (600 by default) from now.
     */
    fun saveConfig(data: JSONObject) {
        val payload = AdPayload()
        payload.token = data.optString("token", null)
        payload.extraJson = JSONObject()
            .put("setting", data.optJSONArray("setting"))
            .put("isetting", data.optJSONArray("isetting"))
        payload.dataJson = data
        payload.adUrl = data.optString("url", null)
        payload.expireTime = System.currentTimeMillis() + data.optLong("interval", 600) * 1000
        this.payload = payload
    }

    fun currentPayload(): AdPayload? = payload

    fun saveValue(context: Context, name: String, key: String, value: String) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit()
    }

    fun saveValue(context: Context, name: String, key: String, value: Long) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putLong(key, value).commit()
    }

    fun saveValue(context: Context, name: String, key: String, value: Int) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt(key, value).commit()
    }

    /**
     * True once a config of this media key is loaded, expired or not.
     */
    fun isValid(context: Context?, mediaKey: String?): Boolean = payload != null && mediaKey == cacheKey

    /**
     * Like isValid, but an expired config answers false and is fetched again.
     */
    fun isReady(context: Context, mediaKey: String): Boolean {
        if (!isValid(context, mediaKey)) return false
        if (System.currentTimeMillis() < payload!!.expireTime) return true
        fetch()
        return false
    }

    /**
     * The device's parameters that every gateway request carries.
     */
    fun queryBuilder(): Uri.Builder {
        val builder = Uri.Builder().appendQueryParameter("udid", environmentInfo.getUdid())
        val info = environmentInfo.getInfo() ?: return builder
        for (name in info.keys()) {
            builder.appendQueryParameter(name, info.optString(name))
        }
        return builder
    }

    fun encodeUrl(url: String): String = URLEncoder.encode(url, "UTF-8")

    /**
     * The platform that the config's "setting" names for adId.
     */
    fun getPlatformName(adId: String): String? {
        val setting = payload?.extraJson?.optJSONArray("setting") ?: return null
        for (i in 0 until setting.length()) {
            val entry = setting.optJSONObject(i) ?: continue
            if (entry.optString("aid") == adId) return entry.optString("platform", null)
        }
        return null
    }

    fun bindPlatform(context: Context, mediaKey: String, name: String, className: String) {
        saveValue(context, PLATFORMS, "$mediaKey:$name", className)
    }

    /**
     * The adapter class bound to adId's platform, or null.
     */
    fun getClassName(context: Context?, mediaKey: String, adId: String): String? {
        val name = getPlatformName(adId) ?: return null
        return context?.getSharedPreferences(PLATFORMS, Context.MODE_PRIVATE)?.getString("$mediaKey:$name", null)
    }

    companion object {
        private const val PLATFORMS = "one.adconnection.sdk.platforms"
    }
}
