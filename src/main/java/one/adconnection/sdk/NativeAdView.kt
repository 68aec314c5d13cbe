/*
 * Shows one native ad by inflating the layout that the connector's NativeAdViewBinder describes.
 * It fills the title, description, button text and images from a NativeAdItem, and sends clicks to
 * the connector's browser launch. Only the three-argument constructor does this work: it runs
 * initLayout, then fillAd if inflation succeeded, and fillAd makes the inflated view the only
 * child. Images load through Glide on the main thread. The first time the view is attached to a
 * window, it requests the item's impression URL.
 */
package one.adconnection.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import one.adconnection.sdk.internal.HttpRequestTask
import one.adconnection.sdk.internal.NativeAdItem

class NativeAdView : FrameLayout {
    var mContext: Context? = null
    var mAdView: ViewGroup? = null
    var mTitleTextView: TextView? = null
    var mIconImageView: ImageView? = null
    var mDescTextView: TextView? = null
    var mMainAdView: ImageView? = null
    var mButton: Button? = null
    var mNativeItem: NativeAdItem? = null
    var mNativeAdViewBinder: NativeAdViewBinder? = null
    var mAmc: AdConnector? = null
    /**
     * This flag is per instance, so a new NativeAdView for the same item would send its own
     * impression.
     */
    private var mImpressionSent = false

    /**
     * Leaves every field null, so nothing is inflated or filled and no impression is sent.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, amc: AdConnector?, nativeItem: NativeAdItem?) : super(context) {
        mContext = context
        mNativeItem = nativeItem
        // A null connector, or a connector without a binder, leaves mAdView null, which skips
        // fillAd below.
        if (amc != null) {
            mAmc = amc
            mNativeAdViewBinder = amc.nativeViewBinder
            if (mNativeAdViewBinder != null) {
                initLayout(mNativeAdViewBinder!!)
            }
        }
        if (mAdView != null) {
            fillAd()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Sends the impression request on the first attach only, so reattaching counts no more.
        if (mNativeItem != null && !mImpressionSent) {
            mImpressionSent = true
            val impressionInfo = mNativeItem!!.getLinkInfo()
            val impressionUrl = impressionInfo?.impressionUrl
            if (impressionUrl != null) {
                HttpRequestTask(null).execute(impressionUrl, null, HttpRequestTask.HttpMethod.GET)
            }
        }
    }

    /**
     * Can be called directly with another binder, but it does not refill, so fillAd must follow
     * for the new views to show data.
     */
    fun initLayout(viewBinder: NativeAdViewBinder) {
        mNativeAdViewBinder = viewBinder
        // Layout, title and icon are required: any failure here drops the ad view, so fillAd is
        // skipped and the optional views stay unset.
        try {
            val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // With a null parent, the layout parameters of the root in the XML are not applied.
            mAdView = inflater.inflate(mNativeAdViewBinder!!.layoutId, null) as ViewGroup
            mTitleTextView = mAdView?.findViewById(mNativeAdViewBinder!!.titleId)
            mIconImageView = mAdView?.findViewById(mNativeAdViewBinder!!.iconImageId)
        } catch (eof: Exception) {
            mAdView = null
            return
        }
        // Binder ids left at -1 equal View.NO_ID, for which findViewById returns null. An unset
        // optional view therefore stays null, and fillAd skips it through safe calls.
        try {
            mDescTextView = mAdView?.findViewById(mNativeAdViewBinder!!.descriptionId)
        } catch (eof: Exception) {
        }
        try {
            mMainAdView = mAdView?.findViewById(mNativeAdViewBinder!!.mainImageId)
        } catch (eof: Exception) {
        }
        try {
            mButton = mAdView?.findViewById(mNativeAdViewBinder!!.buttonId)
        } catch (eof: Exception) {
        }
    }

    /**
     * Texts are set only when an item exists, and the click listeners are attached only when the
     * item also has link info.
     */
    fun fillAd() {
        if (mNativeItem != null) {
            loadImage()
            mTitleTextView?.text = mNativeItem!!.getTitle()
            mDescTextView?.text = mNativeItem!!.getDescription()
            mButton?.text = mNativeItem!!.getButtonText()
        }
        // Clearing the children first keeps repeated calls from stacking several ad views.
        removeAllViews()
        if (mNativeItem?.getLinkInfo() != null) {
            // The whole ad and its button both open the click URL; a click does nothing
            // without a context and connector.
            mAdView?.setOnClickListener {
                if (mContext != null && mAmc != null) mAmc?.gotoBrowser(
                    mContext!!,
                    mNativeItem!!.getLinkInfo()?.clickUrl
                )
            }

            mButton?.setOnClickListener {
                if (mContext != null && mAmc != null) mAmc?.gotoBrowser(
                    mContext!!,
                    mNativeItem!!.getLinkInfo()?.clickUrl
                )
            }
        }
        addView(mAdView)
    }

    /**
     * Both loads are posted to the main looper, so this may be called off the UI thread. It
     * dereferences mNativeItem with !!, and fillAd calls it only after a null check.
     */
    fun loadImage() {
        if (mIconImageView != null && mNativeItem!!.getIconUrl() != null) {
            val context = mContext
            if (context != null) Handler(
                Looper.getMainLooper()
            ).post {
                val requestManager = Glide.with(context)
                val requestBuilder = requestManager.load(mNativeItem!!.getIconUrl())
                requestBuilder.into(
                    mIconImageView!!
                )
            }
        }
        if (mMainAdView != null && mNativeItem!!.getMainImageUrl() != null) {
            val context = mContext ?: return
            Handler(Looper.getMainLooper()).post {
                val requestManager = Glide.with(context)
                val requestBuilder = requestManager.load(mNativeItem!!.getMainImageUrl())
                requestBuilder.into(
                    mMainAdView!!
                )
            }
        }
    }

}
