package one.adconnection.sdk

import android.view.View
import one.adconnection.sdk.internal.NativeViewCallback

class ViewReplacer internal constructor(private val connector: AdConnector) : NativeViewCallback {

    override fun onImpression() {
    }

    override fun onViewClicked() {
    }

    /**
     * Only attachment is acted on; impressions and clicks are ignored, and null views are dropped.
     */
    override fun onViewAttached(view: View?) {
        if (view == null) return
        connector.replaceView(view)
    }
}
