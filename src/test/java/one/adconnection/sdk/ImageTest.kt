/*
 * Checks the connector's image path. An async download reports its result to a main-looper Handler
 * and lands in the image loader's disk cache under "/one.adconnection/image/". A null URL reports
 * a failure code through the same Handler, and displayImage fills an ImageView and calls the
 * loading listener.
 */
package one.adconnection.sdk

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
import com.nostra13.universalimageloader.utils.DiskCacheUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ImageTest : GatewayTest() {
    @Test
    fun imagesAreDownloadedCachedAndShown() {
        val connector = AdConnector(activity, key)
        val url = "${gateway.base}/img/photo.png"
        // The URL has to start uncached, so the later true result proves that this download wrote
        // it.
        assertFalse(connector.isDiskCache(url))

        val codes = ArrayList<Int>()
        // Each message's what code is recorded, and the callback returns add's true so the message
        // counts as handled.
        val handler = Handler(Looper.getMainLooper()) { codes.add(it.what) }
        connector.downloadAsyncImage(url, handler, activity)
        // A collection before the load may not cancel it.
        System.gc()
        until { codes.isNotEmpty() }
        // A successful download sends exactly one message, with code 1.
        assertEquals(listOf(1), codes)
        assertTrue(connector.isDiskCache(url))
        assertTrue(DiskCacheUtils.findInCache(url, ImageLoader.getInstance().diskCache)!!.path.contains("/one.adconnection/image/"))

        // A null URL still answers through the handler, with -1 as the second code.
        connector.downloadAsyncImage(null, handler, activity)
        until { codes.size == 2 }
        assertEquals(-1, codes[1])

        val view = ImageView(activity)
        var shown: Bitmap? = null
        connector.displayImage(url, view, object : SimpleImageLoadingListener() {
            override fun onLoadingComplete(imageUri: String?, v: View?, loadedImage: Bitmap?) {
                shown = loadedImage
            }
        })
        // The image shows only after the listener sees the bitmap, so the drawable check waits for
        // it.
        until { shown != null }
        assertNotNull(view.drawable)
    }
}
