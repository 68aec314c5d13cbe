/*
 * Gathers device identity and environment data when constructed, running fetchUdid, then
 * collectInfo, then readLocale. The udid comes from a stored "gaid" preference if present.
 * Otherwise OpenUdidHelper.fetch calls back into the same listener. A null result there falls back
 * to an OpenUDID value, read from preferences or newly generated. collectInfo builds a JSON object
 * of OS release, model, brand, carrier name and WebView user agent, and caches it as the "ext"
 * preference. The media key is not set here and stays null until setMediaKey is called.
 */
package one.adconnection.sdk.internal

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.WebView
import org.json.JSONObject
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.UUID

// Device environment information: udid, media key and os / model / brand / carrier / user agent
class EnvironmentInfo(context: Context) {

    private var info: JSONObject? = null
    private var mediaKey: String? = null
    private var udid: String? = null
    /**
     * The system property "adconnection.gateway" overrides the default gateway URL.
     */
    val baseUrl: String = System.getProperty("adconnection.gateway", "https://gateway.example/api/gw/request/v1")

    init {
        fetchUdid(context)
        collectInfo(context)
        readLocale(context)
    }
    
    fun getUdid(): String? {
        return udid
    }
    
    private fun setUdid(s: String?) {
        udid = s
    }
    
    fun getMediaKey(): String? {
        return mediaKey
    }
    
    fun getInfo(): JSONObject? {
        return info
    }
    
    fun setMediaKey(mediaKey: String) {
        this.mediaKey = mediaKey
    }
    
    private fun fetchUdid(context: Context) {
        val listener = object : HttpResultListener {
            override fun onSuccess(data: String?) {
                setUdid(data)
                // A non-null id is saved so the next construction takes the stored-preference
                // path.
                if (udid != null) {
                    // store gaid in the shared preference
                    val key = "gaid"
                    val value = udid
                    val sp = context.getSharedPreferences("one.adconnection.sdk.info", Context.MODE_PRIVATE)
                    val editor = sp.edit()
                    editor.putString(key, value)
                    editor.commit()
                } else {
                    //	openudid
                    if (OpenUdidHelper.getUdid() == null) {
                        var c = context
                        try {
                            // Reads the preferences of the package net.openudid.android if it is
                            // installed. If not, it reads this app's own "openudid_prefs".
                            c = context.createPackageContext("net.openudid.android", Context.CONTEXT_IGNORE_SECURITY)
                        } catch (ignored: PackageManager.NameNotFoundException) {
                        }
                        val preferences = c.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE)
                        val openudid_key = "openudid"
                        val openudid_value = preferences.getString(openudid_key, null)
                        if (openudid_value == null) {
                            // A new id is the MD5 of a random UUID in hex, two digits per byte,
                            // giving 32 uppercase characters. It is saved so later runs reuse it.
                            val random = UUID.randomUUID().toString()
                            var md: MessageDigest? = null
                            try {
                                md = MessageDigest.getInstance("MD5")
                            } catch (e: NoSuchAlgorithmException) {
                                e.printStackTrace()
                            }
                            md!!.update(random.toByteArray(), 0, random.length)
                            val digest = md.digest()
                            val result = StringBuilder()
                            for (b in digest) {
                                // Masking turns the signed byte into 0..255, e.g. byte -1 becomes
                                // 255 and prints as "ff".
                                val unsignedByteVal = b.toInt() and 0xFF
                                // Pads to two digits, e.g. 10 prints as "0a" rather than "a".
                                if (unsignedByteVal <= 0x0F) result.append("0")
                                result.append(Integer.toHexString(unsignedByteVal))
                            }
                            OpenUdidHelper.setUdid(result.toString().uppercase(Locale.getDefault()))
                            // Save it
                            val e = preferences.edit()
                            e.putString(openudid_key, OpenUdidHelper.getUdid())
                            e.commit()
                        } else {
                            OpenUdidHelper.setUdid(openudid_value)
                        }
                    }
                    // The udid becomes whatever OpenUdidHelper now holds: the existing, stored or
                    // generated value.
                    setUdid(OpenUdidHelper.getUdid())
                }
            }
            
            // A failure leaves udid unchanged.
            override fun onFailure(errorMsg: String?) {}
        }
        
        // 1st, browse in the shared preference
        val key = "gaid"
        val sp = context.getSharedPreferences("one.adconnection.sdk.info", Context.MODE_PRIVATE)
        val gaid = sp.getString(key, "")
        // A stored empty string counts as missing.
        if ((gaid != null) && (gaid != "")) {
            udid = gaid
            // Running the success path again re-saves the same value under "gaid".
            listener.onSuccess(udid)
        } else {
            OpenUdidHelper.fetch(context, listener)
        }
    }

    /**
     * The cached "ext" JSON is first loaded into the field. If parsing fails, as with the empty
     * default, the field is left as is. A fresh object is then built, stored, and assigned at the
     * end, replacing the cached one.
     */
    @SuppressLint("MissingPermission")
    fun collectInfo(context: Context) {
        // user agent, carrier code 는 이렇게 처리함
        val key = "ext"
        val sp = context.getSharedPreferences("one.adconnection.sdk.info", Context.MODE_PRIVATE)
        val s = sp.getString(key, "")
        try {
            info = JSONObject(s)
        } catch (ignore: Exception) {
        }
        // This local shadows the field until the final assignment.
        val info = JSONObject()
        run {
            try {
                val os = Build.VERSION.RELEASE
                info.put("os", os)
                val md = Build.MODEL
                info.put("mo", md)
                val br = Build.BRAND
                info.put("br", br)
            } catch (ignored: Exception) {
                // If reading the Build fields throws, the carrier lookup is skipped.
                return@run
            }
            try {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                info.put("tm", telephonyManager.networkOperatorName)
            } catch (e: Exception) {
            }
        }
        try {
            // A WebView is created only to read its default user agent and is then destroyed. On
            // failure "agent" is left out.
            val webView = WebView(context)
            val ua = webView.settings.userAgentString
            webView.destroy()
            info.put("agent", ua)
        } catch (e: Exception) {
        }
        val key1 = "ext"
        //	store
        try {
            val data = info.toString()
            val sp1 = context.getSharedPreferences("one.adconnection.sdk.info", Context.MODE_PRIVATE)
            val editor = sp1.edit()
            editor.putString(key1, data)
            editor.commit()
        } catch (ignored: Exception) {
        }
        this.info = info
    }
    
    fun readLocale(context: Context) {
        val conf = context.resources.configuration
        val language = conf.locale.language
    }
}
