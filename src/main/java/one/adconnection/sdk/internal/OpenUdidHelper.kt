package one.adconnection.sdk.internal

import android.content.Context

/**
 * Holds the OpenUDID and fetches the Google advertising id. Play services is not bundled, so its
 * client is looked up by name; without it the listener gets null at once.
 */
object OpenUdidHelper {
    private var udid: String? = null

    fun getUdid(): String? = udid

    fun setUdid(udid: String?) {
        this.udid = udid
    }

    fun fetch(context: Context, listener: HttpResultListener) {
        val client = try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
        } catch (e: ClassNotFoundException) {
            listener.onSuccess(null)
            return
        }
        // The client blocks, so it may not run on the main thread.
        ThreadPoolManager.getInstance().execute {
            val id = try {
                val info = client.getMethod("getAdvertisingIdInfo", Context::class.java).invoke(null, context)
                info.javaClass.getMethod("getId").invoke(info) as String?
            } catch (e: Exception) {
                null
            }
            listener.onSuccess(id)
        }
    }
}
