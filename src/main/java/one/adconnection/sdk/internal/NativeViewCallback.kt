package one.adconnection.sdk.internal

import android.view.View

/**
 * Receives view attach, click and impression events for a native ad.
 */
interface NativeViewCallback {
    fun onViewAttached(view: View?)

    fun onViewClicked()

    fun onImpression()
}
