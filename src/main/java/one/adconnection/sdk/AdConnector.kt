/*
 * Runs ad requests for a host app and shows the results in a bound AdBanner. requestAds checks the
 * configuration, builds a list of supported ad ids from the current payload's extra JSON and posts
 * a dispatch to the main looper. dispatchAdRequest then works through that list as a waterfall:
 * ids "7" and "711" go to BannerRequester, and any other id is built by reflection as a
 * SubAdViewCore that reports back through CoreBindingHandler. Each view received is swapped into
 * the banner by replaceView. For id "7", a Timer repeats banner requests, and resume, pause and
 * destroy restart or stop it. The class also wraps the Universal Image Loader singleton for
 * showing, loading and disk-cache checks of images.
 */
package one.adconnection.sdk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.imageaware.ImageAware
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.nostra13.universalimageloader.utils.DiskCacheUtils
import com.nostra13.universalimageloader.utils.StorageUtils
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.Timer
import kotlin.concurrent.timer
import one.adconnection.sdk.core.native_.NativeResultListener
import one.adconnection.sdk.internal.AdConfigInfo
import one.adconnection.sdk.internal.BannerRequester
import one.adconnection.sdk.internal.EnvironmentGuard
import one.adconnection.sdk.internal.EnvironmentInfo
import one.adconnection.sdk.internal.NativeAdLoader
import one.adconnection.sdk.internal.NativeViewCallback
import org.json.JSONArray
import org.json.JSONException

/**
 * The constructor hands both arguments to initialize. Most listener callbacks are posted to the
 * main looper, so they arrive on the main thread even when raised from a timer or a loader
 * callback.
 */
class AdConnector(context: Context, mKey: String) {
    /**
     * Replaced by resume and by the myctx setter. requestAds and bindPlatform stop early while it
     * is null.
     */
    private var context: Context? = null
    var mediaKey: String? = null

    var environmentInfo: EnvironmentInfo? = null

    var configInfo: AdConfigInfo? = null

    private var settingsManager: EnvironmentGuard? = null


    /**
     * Id of the waterfall entry being tried. It is set before the attempt starts, read by
     * CoreBindingHandler to name the platform, and copied into adType once a view is shown.
     */
    private var currentAdId = "-1"


    /**
     * Id of the ad now on screen. The value "7" turns on timer refresh in onViewAttached, resume
     * and pause.
     */
    private var adType = "-1"
    /**
     * bannerIds comes from the "aid" field of each object in "setting", and interstitialIds from
     * the plain strings in "isetting". Only "7", "711" and "8" are kept, in payload order.
     */
    private val bannerIds = ArrayList<String>()
    private val interstitialIds = ArrayList<String>()


    /**
     * Repeats banner refreshes for id "7". It is replaced on each scheduleRefresh and cleared by
     * pause and destroy.
     */
    private var refreshTimer: Timer? = null
    private var refreshIntervalSeconds = 20
    /**
     * 1 for banners and 2 for interstitials, as passed to requestAds. The refresh task reuses it
     * with the stored width and height.
     */
    private var requestType = -1
    private var bannerWidth = 0
    private var bannerHeight = 0
    /**
     * Index of the next waterfall entry. It stays -1 until requestAds sets it to 0, and it is
     * incremented before each attempt.
     */
    private var dynamicIndex = -1
    private var adListener: AdConnectorListener? = null
    private var adBannerView: AdBanner? = null
    /**
     * currentView and previousView are kept together so the old view can stay in the banner until
     * removeOldView runs 300 ms after a swap.
     */
    private var currentView: View? = null
    private var previousView: View? = null
    /**
     * The refresh timer reads this before posting work, so setting it to null stops refresh ticks
     * from sending requests.
     */
    var myctx: Context?
        get() = context
        set(ctx) {
            context = ctx
        }
    /**
     * Created on the first requestNativeAd and reused after that.
     */
    private var nativeAdLoader: NativeAdLoader? = null
    var nativeViewBinder: NativeAdViewBinder? = null
        private set

    init {
        this.initialize(context, mKey)
    }

    /**
     * The image loader setup runs on every call. Environment, config and guard objects are created
     * only while settingsManager is still null.
     */
    private fun initialize(context: Context, mKey: String) {
        this.context = context
        mediaKey = mKey
        this.setUpImageLoader(context)
        if (settingsManager != null) return
        environmentInfo = EnvironmentInfo(context)
        environmentInfo!!.setMediaKey(mKey)
        configInfo = AdConfigInfo(context, environmentInfo!!)
        settingsManager = EnvironmentGuard(environmentInfo!!)
    }

    /**
     * Sets up the process-wide image loader once. Any exception ends setup quietly, and later
     * image calls catch the resulting failures themselves.
     */
    private fun setUpImageLoader(context: Context) {

        try {
            // An exception while reading the singleton also ends setup.
            if (ImageLoader.getInstance().isInited) return
        } catch (e: Exception) {
            return
        }
        var dir: File?

        try {
            // Cache path is <filesDir>/one.adconnection/image. If it can't be created,
            // StorageUtils supplies another directory.
            dir = File(getCacheDir(context) + "/image")
            if (!dir.exists()) dir.mkdirs()
            // mkdirs can fail without an exception, so existence is checked again before falling
            // back.
            if (!dir.exists()) dir = StorageUtils.getCacheDirectory(context, true)
        } catch (e: Exception) {
            try {
                dir = StorageUtils.getCacheDirectory(context, true)
            } catch (e1: Exception) {
                return
            }
        }

        try {

            // Images are cached both in memory and on disk. UnlimitedDiskCache puts no size cap on
            // the chosen directory.
            val options = DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build()
            val configuration = ImageLoaderConfiguration.Builder(context)
                    .defaultDisplayImageOptions(options).diskCache(UnlimitedDiskCache(dir)).build()
            ImageLoader.getInstance().init(configuration)
        } catch (e: Exception) {
            return
        }

    }

    /**
     * Checks the configuration, stores the request size and listener, restarts the waterfall at
     * index 0 and rebuilds the id list. The dispatch is then posted to the main looper, so it runs
     * after this method returns.
     */
    private fun requestAds(
        reqType: Int,
        width: Int,
        height: Int,
        listener: AdConnectorListener?
    ) {

        // && binds tighter than ||, so a null configInfo passes and only a non-null configInfo can
        // reject the request. A rejection sends a null failure message.
        if (context == null || mediaKey == null || configInfo != null && !configInfo!!.isValid(
                context!!,
                mediaKey!!
            )
        ) {
            fun run() {
                listener?.onFailedToReceiveAd(null)
            }

            val handler = Handler(Looper.getMainLooper())
            handler.post { run() }
            return
        }
        requestType = reqType
        bannerWidth = width
        bannerHeight = height
        adListener = listener
        dynamicIndex = 0

        // Without extra JSON, the id lists keep whatever an earlier request left in them.
        val jsonObject = configInfo?.currentPayload()?.extraJson
        if (jsonObject != null) {
            // Collects the supported ad ids ("7", "711", "8") for banners or interstitials
            fun parseAdIds(reqType: Int) {
                // A missing "setting" or "isetting" key empties the list. dispatchAdRequest then
                // finds a count of 0 and reports a null failure.
                val adArray: JSONArray = try {
                    if (reqType == 1) {
                        bannerIds.clear()
                        jsonObject.getJSONArray("setting")
                    } else {
                        interstitialIds.clear()
                        jsonObject.getJSONArray("isetting")
                    }
                } catch (e: JSONException) {
                    if (reqType == 1) {
                        bannerIds.clear()
                    } else if (reqType == 2) {
                        interstitialIds.clear()
                    }
                    return
                }
                try {
                    // For example, a "setting" of [{"aid":"7"},{"aid":"5"},{"aid":"8"}] gives
                    // bannerIds ["7","8"]. One malformed entry anywhere in the array clears the
                    // whole list.
                    for (i in 0 until adArray.length()) {
                        if (reqType == 1) {
                            val aid = adArray.getJSONObject(i)["aid"].toString()
                            if (aid == "7" || aid == "711" || aid == "8") {
                                bannerIds.add(aid)
                            }
                        } else if (reqType == 2) {
                            val aid = adArray.getString(i)
                            if (aid == "7" || aid == "711" || aid == "8") {
                                interstitialIds.add(aid)
                            }
                        }
                    }

                } catch (e: JSONException) {
                    if (reqType == 1) {
                        bannerIds.clear()
                    } else if (reqType == 2) {
                        interstitialIds.clear()
                    }
                }

            }

            parseAdIds(reqType)
        }

        fun run() {
            retryRequest(this, reqType, width, height, listener)
        }
        val handler1 = Handler(Looper.getMainLooper())
        handler1.post { run() }
    }

    /**
     * Tries the entry at dynamicIndex. Ids "7" and "711" go through BannerRequester. Any other id
     * is created by reflection from the class name registered with bindPlatform.
     */
    private fun dispatchAdRequest(reqType: Int, width: Int, height: Int, listener: AdConnectorListener?) {
        // Only reqType 2 reads interstitialIds. Every other value uses bannerIds, matching the
        // count chosen at the end of this method.
        val isInters = reqType == 2

        // size is the list length captured at dispatch. One callback object serves the current
        // attempt, whether BannerRequester or an exception path invokes it.
        fun run(size: Int) {
            val waterfallCallback = object : NativeViewCallback {
                // A null view is ignored, so no listener call is made and the waterfall stops
                // there.
                override fun onViewAttached(view: View?) {
                    if (view == null) return
                    replaceView(view)

                    fun run(listener: AdConnectorListener?) {
                        listener?.onReceiveAd("onReceivedAd : AdConnetor")
                    }
                    val handler = Handler(Looper.getMainLooper())
                    handler.post { run(listener) }

                    // replaceView has just copied currentAdId into adType, so refresh starts only
                    // for ads served by id "7". The first refresh waits one full interval.
                    if (adType == "7") {
                        scheduleRefresh(true)
                    }
                }

                // Worked example with size 2: the first attempt moves dynamicIndex from 0 to 1 and
                // fails, and since 2 <= 1 is false the index-1 entry is dispatched, moving the
                // index to 2. When that fails, 2 <= 2 ends the waterfall.
                override fun onFailed() {
                    // A failure tries the next id. Once every entry has been tried, it reports
                    // "All failed to receive ad". Otherwise it reports this failure and
                    // dispatches again with the index already moved forward.
                    if (size <= dynamicIndex) {

                        fun run(listener: AdConnectorListener?) {
                            listener?.onFailedToReceiveAd("All failed to receive ad")
                        }
                        val handler = Handler(Looper.getMainLooper())
                        handler.post { run(listener) }
                        return
                    }

                    fun run(listener: AdConnectorListener?) {
                        listener?.onFailedToReceiveAd("AdConnection")
                        dispatchAdRequest(reqType, width, height, listener)
                    }
                    val handler = Handler(Looper.getMainLooper())
                    handler.post { run(listener) }
                }

                override fun onViewClicked() {}
            }
            // The id is read before the size test. The count check at the end of this method and
            // the guard in onFailed keep dynamicIndex below the list size on these paths.
            val adId = if (isInters) interstitialIds[dynamicIndex] else bannerIds[dynamicIndex]
            if (size > 0) {
                // The index moves forward before the attempt, so onFailed compares size with the
                // position of the next entry.
                ++dynamicIndex
                currentAdId = adId
                if (adId != "7" && adId != "711") {
                    // The class name comes from the mapping stored by bindPlatform. It is null
                    // when configInfo is null.
                    val className: String? = if (configInfo == null) null else configInfo!!.getClassName(
                        context,
                        mediaKey!!,
                        adId
                    )

                    // onFailed moves on or reports "All failed", and a separate bindPlatform
                    // message is posted too, so the listener can get two failure callbacks for one
                    // entry.
                    if (className == null) {
                        waterfallCallback.onFailed()

                        fun run(listener: AdConnectorListener?, connector: AdConnector) {
                            listener?.onFailedToReceiveAd(
                                "You need call bindPlatform for " + connector.configInfo?.getPlatformName(
                                    adId
                                )
                            )
                        }
                        val handler = Handler(Looper.getMainLooper())
                        handler.post { run(listener, this) }
                        return
                    }

                    var instance: Any? = null
                    try {
                        // The class needs a public (Context, AttributeSet) constructor, which is
                        // called with null attributes. Reflection errors are only printed and
                        // leave instance null.
                        val localClass = Class.forName(className)
                        val constructor = localClass.getConstructor(
                            Context::class.java,
                            AttributeSet::class.java
                        )
                        instance = constructor.newInstance(context, null)
                    } catch (e: ClassNotFoundException) {
                        e.printStackTrace()
                    } catch (e: NoSuchMethodException) {
                        e.printStackTrace()
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    } catch (e: InstantiationException) {
                        e.printStackTrace()
                    } catch (e: IllegalAccessException) {
                        e.printStackTrace()
                    } catch (e: InvocationTargetException) {
                        e.printStackTrace()
                    }



                    if (instance == null) {
                        waterfallCallback.onFailed()

                        fun run(listener: AdConnectorListener?, className: String?) {
                            listener?.onFailedToReceiveAd("Error for creating class $className")
                        }
                        val handler = Handler(Looper.getMainLooper())
                        handler.post { run(listener, className) }
                        return
                    }
                    val core = instance as SubAdViewCore
                    try {
                        val looper = Looper.getMainLooper()
                        // The handler is bound before query() so that a result the core reports
                        // has a target. A -1 from the core reports a failure but does not move the
                        // waterfall on; only an exception thrown here calls onFailed.
                        core.bindToAdlibContainer(
                                CoreBindingHandler(
                                core,
                                this,
                                listener,
                                looper
                            )
                        )
                        core.query()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        waterfallCallback.onFailed()
                    }
                } else {
                    // BannerRequester gets the request size and reports through the waterfall
                    // callback, so its failures move on to the next id.
                    BannerRequester(context, this, reqType, width, height)
                            .request(waterfallCallback)
                }
            } else {

                // With an empty list there is nothing to try, and the listener gets a null
                // failure.
                fun run(listener: AdConnectorListener?) {
                    listener?.onFailedToReceiveAd(null)
                }
                val handler = Handler(Looper.getMainLooper())
                handler.post { run(listener) }
            }
        }
        val count = if ((reqType != 2)) bannerIds.size else interstitialIds.size
        // A negative index means requestAds has not run. An empty list comes from having no
        // supported ids or a failed parse.
        if (dynamicIndex < 0 || count <= 0) {
            fun run(listener: AdConnectorListener?) {
                listener?.onFailedToReceiveAd(null)
            }

            val handler = Handler(Looper.getMainLooper())
            handler.post { run(listener) }
            return
        }
        run(count)
    }

    /**
     * Adds the new view at index 0, so it is drawn beneath the old one. After 300 ms the previous
     * view is removed. Without a bound AdBanner the view is not added, but adType is still
     * updated.
     */
    internal fun replaceView(newView: View) {

        previousView = currentView
        currentView = newView
        adBannerView?.addView(currentView, 0)

        adType = currentAdId

        fun run(connector: AdConnector) {
            removeOldView(connector)
        }

        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({ run(this) }, 300L)
    }

    /**
     * Cancels any running timer and starts a new one. Nothing is scheduled unless both stored
     * sizes are positive, so interstitial requests, which use 0 by 0, never refresh. With a
     * 20-second interval, a first refresh waits 20000 ms and then repeats every 20000 ms, while a
     * refresh from resume fires at once and then every 20000 ms.
     */
    private fun scheduleRefresh(firstRefresh: Boolean) {
        class DynamicViewRefreshTask : Runnable {
            override fun run() {

                // Each tick builds a new BannerRequester from the stored request type and size,
                // and its result goes to a ViewReplacer bound to this connector.
                val replacer = ViewReplacer(this@AdConnector)
                BannerRequester(
                        context,
                            this@AdConnector,
                        requestType,
                        bannerWidth,
                        bannerHeight
                    ).request(replacer)
            }
        }

        if (bannerWidth > 0 && bannerHeight > 0) {
            // Values below 10 are raised to 10, so an interval of 5 becomes 10000 ms.
            if (refreshIntervalSeconds < 10) refreshIntervalSeconds = 10
            val t = refreshTimer
            if (t != null) {
                t.cancel()
                t.purge()
                refreshTimer = null
            }

            val interval = (if (firstRefresh) refreshIntervalSeconds else 0) * 1000L
            val period = refreshIntervalSeconds * 1000L


            // kotlin.concurrent.timer runs its action on the Timer's own thread, which is why the
            // task is posted to the main looper.
            refreshTimer = timer(
                period = period,
                initialDelay = interval,
            ) {
                if (myctx != null) {
                    Handler(Looper.getMainLooper()).post(DynamicViewRefreshTask())
                }
            }
        }
    }

    /**
     * requestBanner reports "You need bind AdBanner view" until this has been called.
     */
    fun bindAdBannerView(bannerView: AdBanner) {
        this.adBannerView = bannerView
    }

    /**
     * Takes the new context and restarts refresh at once when the shown ad is id "7".
     * scheduleRefresh still requires a positive stored size.
     */
    fun resume(context: Context) {
        this.context = context
        if (adType == "7") {
            scheduleRefresh(false)
        }
    }

    /**
     * Stops the timer only while the shown ad is id "7". The context argument is not read.
     */
    fun pause(context: Context) {
        val t = refreshTimer
        if (adType == "7" && t != null) {
            t.cancel()
            t.purge()
            refreshTimer = null
        }
    }

    /**
     * Stops the timer whatever adType is. Views and the listener stay in place.
     */
    fun destroy(context: Context) {
        refreshTimer?.cancel()
        refreshTimer = null
    }
    /**
     * Size codes: 1 is 320x50, 2 is 320x100 and 3 is 320x250, all as banners. Size 0 and any
     * unknown code become an interstitial request of 0 by 0.
     */
    fun requestBanner(size: Int, listener: AdConnectorListener?) {
        if (adBannerView == null) {

            fun run(listener: AdConnectorListener?) {
                listener?.onFailedToReceiveAd("You need bind AdBanner view")
            }
            val handler = Handler(Looper.getMainLooper())
            handler.post { run(listener) }
            return
        }
        when (size) {
            0 -> {
                requestAds(2, 0, 0, listener)
            }
            1 -> {
                requestAds(1, 320, 50, listener)
            }
            2 -> {
                requestAds(1, 320, 100, listener)
            }
            3 -> {
                requestAds(1, 320, 250, listener)
            }
            else -> {
                requestAds(2, 0, 0, listener)
            }
        }
    }

    /**
     * Requests a banner at the caller's size. Unlike requestBanner, it does not check for a bound
     * AdBanner.
     */
    fun requestDynamicBannerView(width: Int, height: Int, listener: AdConnectorListener?) {
        requestAds(1, width, height, listener)
    }

    /**
     * Looks for activities that view text/html at the URI. The first one whose class name contains
     * one of the three markers is launched directly; if none matches, a generic VIEW intent is
     * used. It returns true once startActivity returns and false on any exception.
     */
    fun gotoBrowser(ctx: Context, clickUrl: String?): Boolean {
        try {
            val browser = Intent(Intent.ACTION_VIEW)
            val pm = ctx.packageManager
            val uri = Uri.parse(clickUrl)
            // The "text/html" type narrows the query to activities that handle web pages.
            browser.setDataAndType(uri, "text/html")
            val list = pm.queryIntentActivities(browser, 0)
            var browserExists = false
            for (info in list) {
                val className = info.activityInfo.name
                if (className.contains("com.sec.android.app.sbrowser") || className.contains("com.android.browser.Browser") || className.contains(
                        "chrome"
                    )
                ) {
                    // A package with no launch intent makes !! throw. The catch turns that into
                    // false without trying the generic intent.
                    val launchIntent = pm.getLaunchIntentForPackage(info.activityInfo.packageName)
                    launchIntent!!.setData(uri)
                    val activityInfo = info.activityInfo
                    val comp = ComponentName(activityInfo.packageName, activityInfo.name)
                    launchIntent.action = Intent.ACTION_VIEW
                    launchIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                    // The component is set explicitly, so the matched activity opens rather than a
                    // chooser.
                    launchIntent.component = comp
                    ctx.startActivity(launchIntent)
                    browserExists = true
                    break
                }
            }
            if (!browserExists) {
                val webIntent = Intent()
                // FLAG_ACTIVITY_NEW_TASK lets ctx be a non-Activity context.
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                webIntent.action = Intent.ACTION_VIEW
                webIntent.data = uri
                ctx.startActivity(webIntent)
            }
            return true
        } catch (e: Exception) {
            return false
        }

    }

    /**
     * Builds "<filesDir>/one.adconnection" from the app's internal files directory. It never
     * returns null despite the nullable type.
     */
    fun getCacheDir(ctx: Context): String? {
        return ctx.filesDir.absolutePath + "/one.adconnection"
    }

    /**
     * Stores the class to build by reflection for a platform name, which getClassName returns
     * during dispatch. Nothing happens if context, mediaKey or configInfo is null.
     */
    fun bindPlatform(name: String, classname: String) {
        if (context == null || mediaKey == null) return
        configInfo?.bindPlatform(context!!, mediaKey!!, name, classname)
    }

    /**
     * The binder is stored on a public property before load, so the loader can read it. A loader
     * created with one context is reused for later calls.
     */
    fun requestNativeAd(
        viewBinder: NativeAdViewBinder,
        listener: NativeResultListener
    ) {
        if (nativeAdLoader == null) {
            nativeAdLoader = NativeAdLoader(context, this)
        }
        nativeViewBinder = viewBinder
        nativeAdLoader!!.load(listener)
    }


    /**
     * Exceptions, such as an image loader that was never set up, are swallowed without any result.
     */
    fun displayImage(url: String?, imageAware: ImageAware?) {
        try {
            ImageLoader.getInstance()
                    .displayImage(url, imageAware, null, null, null)
        } catch (e: Exception) {
        }

    }

    /**
     * Wraps the ImageView in ImageViewAware and passes the listener through. Errors are swallowed
     * as in the overload above.
     */
    fun displayImage(url: String?, iv: ImageView?, imageLoadingListener: ImageLoadingListener?) {
        try {
            ImageLoader.getInstance().displayImage(url, ImageViewAware(iv), null, imageLoadingListener, null)
        } catch (e: Exception) {
        }

    }

    /**
     * Loads without a target view and passes results only to the listener. Exceptions are printed.
     */
    fun loadImage(url: String?, imageLoadingListener: ImageLoadingListener?) {
        try {
            ImageLoader.getInstance().loadImage(url, imageLoadingListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Handler message codes: -1 means a null url or a failed load, 1 means loaded and -11 means
     * cancelled. The image is only loaded, so ctx is not needed: the loader holds a view weakly,
     * and a throwaway view could be collected first and the load cancelled.
     */
    fun downloadAsyncImage(img_url: String?, h: Handler?, ctx: Context?) {
        // A null url sends -1 at once without using the loader. A null handler receives nothing.
        if (img_url == null) {
            h?.sendEmptyMessage(-1)
        } else {
            loadImage(img_url, ImageLoadHandlerNotifier(h))
        }
    }

    /**
     * True only when the disk cache holds a file for this url. Any exception, for example from a
     * loader that was never set up, gives false.
     */
    fun isDiskCache(url: String?): Boolean {
        try {
            val imageLoader = ImageLoader.getInstance()
            val file = DiskCacheUtils.findInCache(url, imageLoader.diskCache)
            return file != null
        } catch (e: Exception) {
            return false
        }

    }

    companion object {
        /**
         * Removes the view kept from the last swap and clears the reference. It runs from the 300
         * ms post in replaceView.
         */
        private fun removeOldView(connector: AdConnector) {
            val adBanner = connector.adBannerView
            adBanner?.removeView(connector.previousView)
            connector.previousView = null
        }

        /**
         * Forwards the request posted by requestAds into dispatchAdRequest.
         */
        private fun retryRequest(
            connector: AdConnector,
            reqType: Int,
            width: Int,
            height: Int,
            listener: AdConnectorListener?
        ) {
            connector.dispatchAdRequest(reqType, width, height, listener)
        }

        /**
         * Runs on the main looper for one reflected core. Code 0 shows the core itself as the ad
         * view and reports success, -1 reports failure, and other codes are ignored. Exceptions
         * are swallowed.
         */
        private class CoreBindingHandler(
            private val core: SubAdViewCore?,
            private val connector: AdConnector?,
            private val listener: AdConnectorListener?,
            looper: Looper
        ) : Handler(looper) {
            private companion object {
                fun notifyReceived(listener: AdConnectorListener?, connector: AdConnector?) {
                    // The platform name comes from currentAdId at the moment the message is
                    // handled.
                    listener?.onReceiveAd("onReceivedAd : " + connector!!.configInfo?.getPlatformName(connector.currentAdId))
                }

                fun notifyFailed(listener: AdConnectorListener?, connector: AdConnector?) {
                    listener?.onFailedToReceiveAd(connector!!.configInfo?.getPlatformName(connector.currentAdId))
                }
            }

            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    0 -> try {
                        if (core != null) {
                            connector!!.replaceView(core)

                            fun run() {
                                notifyReceived(listener, connector)
                            }

                            val handler = Handler(Looper.getMainLooper())
                            handler.post(::run)
                        }
                    } catch (e: Exception) {
                    }
                    -1 -> try {

                        fun run() {
                            notifyFailed(listener, connector)
                        }

                        val handler = Handler(Looper.getMainLooper())
                        handler.post(::run)
                    } catch (e: Exception) {
                    }
                }

            }
        }

        /**
         * Turns image loader callbacks into the empty-message codes described on
         * downloadAsyncImage. The start callback sends nothing.
         */
        class ImageLoadHandlerNotifier(private val handler: Handler?) :
            ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String?, view: View?) {}
            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                handler?.sendEmptyMessage(-1)
            }

            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                handler?.sendEmptyMessage(1)
            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {
                handler?.sendEmptyMessage(-11)
            }
        }

        /**
         * Sends the same message codes as ImageLoadHandlerNotifier.
         */
        class ImageLoadHandlerNotifierAlt(private val handler: Handler?) :
            ImageLoadingListener {
            override fun onLoadingStarted(imageUri: String?, view: View?) {}
            override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                handler?.sendEmptyMessage(-1)
            }

            override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                handler?.sendEmptyMessage(1)
            }

            override fun onLoadingCancelled(imageUri: String?, view: View?) {
                handler?.sendEmptyMessage(-11)
            }
        }
    }

}
