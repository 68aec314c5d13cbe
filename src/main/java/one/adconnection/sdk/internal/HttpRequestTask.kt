/*
 * Runnable that performs one HTTP GET or POST on the ThreadPoolManager pool and reports the body
 * or a failure to an HttpResultListener. execute stores the URL, query builder and method, then
 * queues the task. run builds the query and opens the connection. It calls onSuccess with the
 * concatenated response lines, or onFailure with the status code or the exception text. After
 * every outcome except a method that is neither GET nor POST, the task removes itself from the
 * pool manager.
 */
package one.adconnection.sdk.internal

import android.net.Uri
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class HttpRequestTask(private var listener: HttpResultListener?) : Runnable {
    enum class HttpMethod {
        POST,
        GET
    }

    private var url: String? = null


    private var params: Uri.Builder? = null

    private var method: HttpMethod? = null

    override fun run() {
        var result = ""
        var query: String? = null

        try {
            // query stays null without params; it takes the encoded query text from the builder.
            if (params != null && params!!.build() != null) {
                query = params!!.build().encodedQuery
            }
            var newUrl = url
            if (query != null && query != "") {
                // For GET the query is appended to the URL. If a "?" is already present it joins
                // with "&", so "a.com/x?k=1" plus "b=2" gives "a.com/x?k=1&b=2"; otherwise it
                // starts with "?".
                val cnt = newUrl!!.indexOf("?", 0)
                if (cnt > 0) {
                    newUrl = "$newUrl&$query"
                } else {
                    newUrl = "$newUrl?$query"
                }
            }

            var connection: HttpURLConnection
            if (method == HttpMethod.GET) {
                connection = URL(newUrl).openConnection() as HttpURLConnection
                // Both the connect timeout and the read timeout are 1000 ms, for GET and POST
                // alike.
                connection.readTimeout = 1000
                connection.connectTimeout = 1000
                connection.requestMethod = "GET"
            } else if (method == HttpMethod.POST) {
                // POST opens the original URL and writes the query as a UTF-8 request body.
                connection = URL(url).openConnection() as HttpURLConnection
                connection.readTimeout = 1000
                connection.connectTimeout = 1000
                connection.requestMethod = "POST"
                connection.doInput = true
                connection.doOutput = true
                val os = connection.outputStream
                val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
                writer.write(query)
                writer.flush()
                writer.close()
                os.close()
            } else {
                return
            }

            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                var line: String?
                val br = BufferedReader(InputStreamReader(connection.inputStream))
                // Lines are joined with no separator, because readLine strips the line endings.
                while ((br.readLine().also { line = it }) != null) {
                    result += line
                }
                listener?.onSuccess(result)
            } else {
                listener?.onFailure("responseCode : $responseCode")
            }
        } catch (e: Exception) {
            listener?.onFailure(e.toString())
        }

        // 请求结束后从执行队列中移除
        ThreadPoolManager.getInstance().remove(this)
    }

    fun execute(url: String?, params: Uri.Builder?, method: HttpMethod?) {
        this.url = url
        this.params = params
        this.method = method
        ThreadPoolManager.getInstance().execute(this)
    }
}
