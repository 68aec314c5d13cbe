/*
 * Runs one native ad load at a time. load sets a NativeAdCallback on an AdRequester and asks for
 * one image ad; the callback queues results here and calls triggerDeliver. Delivery drains the
 * queue, builds a NativeAdView from the first item, and posts onReceiveAd to the main thread. An
 * empty queue gives error 200 and a missing view gives error 500. The loading flag, shared with
 * NativeAdCallback, guards against overlapping loads and against delivering twice.
 */
package one.adconnection.sdk.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.LinkedList
import java.util.Queue
import one.adconnection.sdk.AdConnector
import one.adconnection.sdk.NativeAdView
import one.adconnection.sdk.core.native_.NativeResultListener

/**
 * Handles one load at a time; loading blocks re-entry until deliverPending or an error clears it.
 */
class NativeAdLoader(context: Context?, connector: AdConnector?) {
    private var context: Context? = null
    private var requester: AdRequester? = null
    internal var connector: AdConnector? = null
    internal var loading = false
    private var pendingAds: Queue<NativeAdItem?>? = LinkedList<NativeAdItem?>()
    internal var resultListener: NativeResultListener? = null
    private var callback: AdLoadCallback? = null
    internal var sdkKey: String? = null
    private var adView: NativeAdView? = null

    init {
        this.context = context
        this.connector = connector
        this.requester = AdRequester(context, connector)
        requester?.demoMode = 0
    }

    private fun deliverPending() {
        // A second delivery for the same load is ignored, because the first delivery already
        // cleared loading.
        if (!loading) return
        loading = false

        val queue = pendingAds
        if (queue == null || queue.isEmpty()) {
            resultListener?.onError(200)
            return
        }

        val items: MutableList<NativeAdItem?> = ArrayList()
        while (queue.isNotEmpty()) {
            items.add(queue.remove())
        }

        val ctx = context
        adView = if (ctx != null) {
            // Only the first item becomes a view, and the other drained items are discarded.
            NativeAdView(ctx, this.connector, items.get(0))
        } else {
            null
        }

        if (adView != null) {
            Handler(Looper.getMainLooper()).post { this.dispatchAdReady() }
        } else {
            resultListener?.onError(500)
        }

        queue.clear()
    }

    private fun dispatchAdReady() {
        resultListener?.onReceiveAd(adView!!)
    }

    internal fun enqueueAd(nativeAdItem: NativeAdItem?) {
        try {
            if (pendingAds == null) {
                pendingAds = LinkedList<NativeAdItem?>()
            }
            pendingAds?.add(nativeAdItem)
        } catch (_: Exception) {
        }
    }

    internal fun triggerDeliver() {
        deliverPending()
    }

    fun load(listener: NativeResultListener?) {
        if (loading) return
        loading = true
        this.resultListener = listener
        if (connector != null) {
            sdkKey = connector!!.environmentInfo?.getMediaKey()
        }

        // Without a media key or a context no request is made; deliverPending then clears loading
        // and reports error 200 if nothing is queued.
        if (sdkKey == null || context == null) {
            deliverPending()
            return
        }

        requester?.mediaKey = sdkKey
        callback = NativeAdCallback(this)
        requester?.listener = callback

        try {
            requester?.loadAd(AdSizeConfig.AdType.IMAGE, 1)
        } catch (e: Exception) {
        }
    }
}
