package one.adconnection.sdk

/**
 * Callbacks report outcome only; both carry nullable text, so handle null.
 */
interface AdConnectorListener {

    /**
     * Called when an ad has been received.
     */
    fun onReceiveAd(message: String?)

    /**
     * Called when no ad could be received.
     */
    fun onFailedToReceiveAd(error: String?)
}
