// Stand-in for the SDK's ad gateway, an ad service that is not rebuilt here: a small HTTP server
// on 127.0.0.1 that the tests start in-process. It serves a media key's config with the waterfall
// that whoever starts it sets up, banner and native creatives from its inventory, their images,
// and counts every request (impressions among them).
package one.adconnection.gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class StandInGateway : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    /** Config: "setting" entries as aid to platform name (null for the gateway's own ids). */
    val setting = LinkedHashMap<String, String?>()
    val isetting = ArrayList<String>()
    var interval = 600
    /** The ad request URL that the config hands out; null leaves it out. */
    var adUrl: String? = "$base/ad"

    /** Banner sizes it can serve, as "WIDTHxHEIGHT"; an interstitial asks for "0x0". */
    val bannerSizes = HashSet<String>()
    /** Native creatives, each a title; description, button and images follow from it. */
    val nativeTitles = ArrayList<String>()

    /** Every path (with its query) asked for, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    init {
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString())
            val query = parse(exchange.requestURI.rawQuery)
            val path = exchange.requestURI.path
            when {
                path == "/config" -> send(exchange, JSONObject().put("result", "0").put("data", config()))
                path == "/ad" && query.containsKey("prod") -> send(exchange, natives())
                path == "/ad" -> send(exchange, banner(query))
                path.startsWith("/img/") -> send(exchange, 200, png(path), "image/png")
                else -> send(exchange, 200, ByteArray(0), "text/plain")
            }
        }
        server.start()
    }

    fun count(path: String): Int = synchronized(requests) { requests.count { it.startsWith(path) } }

    private fun config(): JSONObject {
        val entries = JSONArray()
        setting.forEach { (aid, platform) -> entries.put(JSONObject().put("aid", aid).put("platform", platform)) }
        return JSONObject().put("token", "token-${setting.size}").put("setting", entries)
            .put("isetting", JSONArray(isetting)).put("interval", interval).put("url", adUrl)
    }

    private fun banner(query: Map<String, String>): JSONObject {
        val size = "${query["width"]}x${query["height"]}"
        if (size !in bannerSizes) return JSONObject().put("result", "1")
        val n = count("/ad")
        val ad = JSONObject().put("html", "<html><body>ad $n $size</body></html>")
            .put("click_url", "$base/click/$n").put("imp_url", "$base/imp/$n").put("bg_color", "#FFFFFF")
        return JSONObject().put("result", "0").put("ad", ad)
    }

    private fun natives(): JSONObject {
        val list = JSONArray()
        nativeTitles.forEachIndexed { i, title ->
            list.put(
                JSONObject().put("title", title).put("desc", "About $title").put("button", "Open")
                    .put("icon_furl", "$base/img/icon$i.png").put("detail_furl", "$base/img/main$i.png")
                    .put("imp_url", "$base/imp/native$i").put("click_url", "$base/click/native$i")
            )
        }
        return JSONObject().put("result", "0").put("listNativeCreatives", list)
    }

    private fun png(path: String): ByteArray {
        val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color(path.hashCode() or 0x404040)
        graphics.fillRect(0, 0, 16, 16)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun parse(rawQuery: String?): Map<String, String> =
        rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun send(exchange: HttpExchange, json: JSONObject) =
        send(exchange, 200, json.toString().toByteArray(), "application/json")

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}
