package one.adconnection.sdk.internal

import one.adconnection.sdk.AdConnector

/**
 * One native creative; its fields are read from the creative's ExtendedInfo (see
 * NativeAdFetcher.getExtInfo).
 */
class NativeAdItem {
    var connector: AdConnector? = null
    var sdkKey: String? = null
    var extendedInfo: ExtendedInfo? = null

    fun getTitle(): String? = extendedInfo?.title

    fun getDescription(): String? = extendedInfo?.description

    fun getButtonText(): String? = extendedInfo?.buttonText

    fun getIconUrl(): String? = extendedInfo?.iconUrl

    fun getMainImageUrl(): String? = extendedInfo?.mainImageUrl

    /**
     * The creative's impression and click URLs.
     */
    fun getLinkInfo(): AdInfoBase? = extendedInfo
}
