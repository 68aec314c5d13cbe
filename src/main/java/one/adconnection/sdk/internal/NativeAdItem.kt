package one.adconnection.sdk.internal

import one.adconnection.sdk.AdConnector

/**
 * One native creative; its fields are read from the creative's ExtendedInfo (see
 * NativeAdLoader2.getExtInfo).
 */
class NativeAdItem {
    var connector: AdConnector? = null
    var sdkKey: String? = null
    var extendedInfo: ExtendedInfo? = null

    fun getTitle(): String? = extendedInfo?.info1

    fun getDescription(): String? = extendedInfo?.info2

    fun getButtonText(): String? = extendedInfo?.info3

    fun getIconUrl(): String? = extendedInfo?.info6

    fun getMainImageUrl(): String? = extendedInfo?.extra

    /**
     * info4 is the impression URL, info5 the click URL.
     */
    fun getLinkInfo(): AdInfoBase? = extendedInfo
}
