/*
 * Shows one ad as HTML inside a WebView sized in dp, with a small icon pinned to the top-left
 * corner, and sends taps and in-page link navigations to an external browser. setAdData posts
 * createWebView to the main looper. createWebView loads the HTML and schedules destroyWebView 500
 * ms later. If AdWebViewClient has not set pageFinished by then, the listener gets onFailed and
 * every child view is removed. Otherwise the listener gets onViewAttached with this view. Both
 * view clicks and page navigations go through handleClick, which notifies onViewClicked at most
 * once. The impression URL is sent with a GET the first time the view is attached to a window.
 */
package one.adconnection.sdk.internal

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import java.lang.ref.WeakReference

//  광고 배너 View
class AdBannerView(context: Context?, mediaKey: String?, width: Int, height: Int) : RelativeLayout(
    context!!
) {
    /**
     * Set to false when each web view is built and to true by onPageFinished. destroyWebView only
     * tears down while it is still false.
     */
    private var pageFinished = false
    private var adData: AdData? = null
    private var width = 0
    private var height = 0
    private var listener: NativeViewCallback? = null
    /**
     * Held weakly. Once addView runs, this layout keeps the web view as a child.
     */
    private var webView: WeakReference<WebView>? = null
    private var iconView: ImageView? = null
    private var context: Context? = null
    /**
     * Keeps onViewClicked to a single call per view, however many clicks or navigations follow.
     */
    private var notified = false
    private var impressionSent = false
    
    init {
        this.context = context
        this.width = width
        this.height = height
    }
    
    /**
     * Asks for activities that VIEW the URL as text/html and launches the first whose activity
     * class name contains one of the listed strings, by explicit component. If none matches, it
     * sends a generic ACTION_VIEW. Any exception, such as no activity being able to handle the
     * URL, makes it return false.
     */
    fun openInBrowser(ctx: Context, clickUrl: String): Boolean {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            val pm = ctx.packageManager
            val uri = Uri.parse(clickUrl)
            intent.setDataAndType(uri, "text/html")
            val lst = pm.queryIntentActivities(intent, 0)
            var exists = false
            for (info in lst) {
                val linfo = info.activityInfo.name
                if (linfo.contains("com.sec.android.app.sbrowser")
                    || linfo.contains("com.android.browser.Browser")
                    || linfo.contains("chrome")
                ) {
                    // A null launch intent throws here, so the method returns false without
                    // reaching the generic branch.
                    val browser = pm.getLaunchIntentForPackage(info.activityInfo.packageName)!!
                    val cn = ComponentName(info.activityInfo.packageName, info.activityInfo.name)
                    browser.action = Intent.ACTION_VIEW
                    browser.addCategory(Intent.CATEGORY_BROWSABLE)
                    browser.component = cn
                    browser.data = uri
                    ctx.startActivity(browser)
                    exists = true
                    break
                }
            }
            if (!exists) {
                val newIntent = Intent()
                // NEW_TASK lets the generic intent start from a context that is not an Activity.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                newIntent.action = Intent.ACTION_VIEW
                newIntent.data = uri
                ctx.startActivity(newIntent)
                exists = true
            }
            return exists
        } catch (ignored: Exception) {
        }
        return false
    }
    
    
    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel, e.g. density 1.5
     * and 33 dp give 49.5 + 0.5 = 50 px, and density 2.0 and 50 dp give 100.5, which truncates to
     * 100.
     */
    fun dpToPx(ctx: Context, dp: Int): Int {
        val scale = ctx.resources.displayMetrics.density
        return (dp * scale + 0.5f).toInt()
    }
    
    /**
     * The browser is opened whether or not a listener is set. The listener is told only on the
     * first call.
     */
    internal fun handleClick(clickUrl: String) {
        val ctx = getContext()
        openInBrowser(ctx, clickUrl)
        if (listener != null && !notified) {
            notified = true
            listener!!.onViewClicked()
        }
    }
    
    fun setListener(listener: NativeViewCallback?) {
        this.listener = listener
    }
    
    /**
     * Building the web view is posted to the main looper, so this can be called from another
     * thread, and createWebView runs only after it returns. The click listener is set right away.
     * It dereferences adData and its clickUrl, so both must be non-null by the time of a tap.
     */
    fun setAdData(adData: AdData?) {
        try {
            this.adData = adData
            val h = Handler(Looper.getMainLooper())
            h.post { createWebView() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        setOnClickListener { v -> onViewClick(v) }
    }
    
    private fun onViewClick(view: View) {
        handleClick(adData!!.clickUrl!!)
    }
    
    private fun createWebView() {
        pageFinished = false
        val webView = WebView(getContext())
        // The requested size is converted from dp and the web view is centered in this layout.
        var lp = RelativeLayout.LayoutParams(dpToPx(context!!, width), dpToPx(context!!, height))
        lp.addRule(RelativeLayout.CENTER_IN_PARENT)
        webView.setLayoutParams(lp)
        webView.setBackgroundColor(Color.TRANSPARENT)
        if (adData != null) {
            if(adData!!.backgroundColor != null){
                // The value must be a format Color.parseColor accepts, such as "#RRGGBB". Without
                // it the background stays transparent.
                webView.setBackgroundColor(Color.parseColor(adData!!.backgroundColor))
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportMultipleWindows(true)
        webView.settings.defaultTextEncodingName = "utf-8"
        if (Build.VERSION.SDK_INT <= 16) {
            webView.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        }
        if (Build.VERSION.SDK_INT >= 16) {
            // Stops script in the page from reading file: URLs.
            webView.settings.allowUniversalAccessFromFileURLs = false
            webView.settings.allowFileAccessFromFileURLs = false
        }
        val webViewClient: WebViewClient = AdWebViewClient()
        webView.setWebViewClient(webViewClient)
        val webChromeClient = AdChromeClient(this)
        webView.setWebChromeClient(webChromeClient)
        val wr = WeakReference(webView)
        this.webView = wr
        addView(wr.get())
        // The HTML is loaded with an empty base URL as UTF-8 text, and it must be non-null.
        webView.loadDataWithBaseURL("", adData!!.html!!, "text/html", "utf-8", null)
        // drop the web view if the page has not finished loading in time
        webView.postDelayed({ destroyWebView() }, 500)
        // 18 dp converted to pixels and used as the icon width. With adjustViewBounds the height
        // follows the image's aspect ratio.
        val padding =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, getContext().resources.displayMetrics).toInt()
        iconView = ImageView(getContext())
        lp = RelativeLayout.LayoutParams(padding, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
        iconView!!.setLayoutParams(lp)
        iconView!!.setAdjustViewBounds(true)
        ImageLoader.getInstance().displayImage("assets://adconnector/adlib_ad_icon.png", ImageViewAware(iconView), null, null, null)
        addView(iconView)
    }
    
    /**
     * Does nothing once the page has finished. Otherwise it reports onFailed once and clears the
     * listener, so a late onPageFinished or click reaches no one. It then stops, hides, removes
     * and destroys the web view. The final removeAllViews also removes the icon.
     */
    private fun destroyWebView() {
        if (!pageFinished) {
            if (listener != null) {
                listener!!.onFailed()
                listener = null
            }
            try {
                val ref = webView
                if (ref != null) {
                    if (ref.get() != null) ref.get()!!.stopLoading()
                    if (ref.get() != null) ref.get()!!.setVisibility(View.GONE)
                    if (ref.get() != null) removeView(ref.get())
                    if (ref.get() != null) ref.get()!!.destroy()
                    this.webView = null
                }
            } catch (ignored: Exception) {
            }
            // The reference is normally already null here. This block only runs if an exception
            // cut the try short, and then it drops the reference.
            val webView1 = webView
            if (webView1 != null) {
                if (webView1.get() != null) webView1.get()!!.clearFocus()
                webView = null
            }
            removeAllViews()
        }
    }
    
    private inner class AdWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            // Setting this before the 500 ms timer fires keeps destroyWebView from removing the
            // page.
            pageFinished = true
            if (listener != null) listener!!.onViewAttached(this@AdBannerView)
        }
        
        /**
         * Every navigation the page starts is stopped and handled as an ad click. Returning true
         * keeps the WebView from loading the URL itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            try {
                view.stopLoading()
                handleClick(url)
            } catch (ignored: Exception) {
            }
            return true
        }
    }
    
    override fun onAttachedToWindow() {
        try {
            // The impression URL is requested on the first attach to a window only.
            if (adData != null && !impressionSent) if (adData!!.url != null) {
                impressionSent = true
                // impression url call
                HttpRequestTask(null).execute(adData!!.url!!, null, HttpRequestTask.HttpMethod.GET)
            }
        } catch (e: Exception) {
        }
        // The superclass call comes after the impression check and runs even if that check throws.
        super.onAttachedToWindow()
    }
}
