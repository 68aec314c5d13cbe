package one.adconnection.sdk.internal

import android.view.View

/**
 * Receives view attach, click and failure events for an ad view.
 */
interface NativeViewCallback {
    fun onViewAttached(view: View?)

    fun onViewClicked()

    fun onFailed()
}
