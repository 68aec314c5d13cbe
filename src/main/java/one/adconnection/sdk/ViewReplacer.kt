package one.adconnection.sdk

import android.view.View
import one.adconnection.sdk.internal.NativeViewCallback

class ViewReplacer internal constructor(private val connector: AdConnector) : NativeViewCallback {

    override fun onFailed() {
    }

    override fun onViewClicked() {
    }

    /**
     * Only attachment is acted on; failures and clicks are ignored, and null views are dropped.
     */
    override fun onViewAttached(view: View?) {
        if (view == null) return
        connector.replaceView(view)
    }
}
