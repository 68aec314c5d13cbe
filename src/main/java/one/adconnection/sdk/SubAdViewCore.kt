/*
 * An abstract LinearLayout base for sub-ad views that report their state to a container Handler as
 * integer message codes: 1 for queryAd, 0 for gotAd, -1 for failed and 2 for clicked. Subclasses
 * implement query, and the lifecycle hooks do nothing.
 */
package one.adconnection.sdk

import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.widget.LinearLayout

abstract class SubAdViewCore @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null
) : LinearLayout(
    context, attrs
) {

    private var handler: Handler? = null
    var adlibKey: String? = null
    var platformName: String? = null
    fun onCreate() {}
    fun onResume() {}
    fun onDestroy() {}
    fun onPause() {}
    abstract fun query()

    /**
     * Until this is called, every report is dropped without notice.
     */
    fun bindToAdlibContainer(h: Handler?) {
        handler = h
    }

    fun queryAd() {
        handler?.sendMessage(Message.obtain(handler, 1))
    }

    fun gotAd() {
        handler?.sendMessage(Message.obtain(handler, 0))
    }

    fun failed() {
        handler?.sendMessage(Message.obtain(handler, -1))
    }

    fun clicked() {
        handler?.sendMessage(Message.obtain(handler, 2))
    }

    companion object {
    }
}
