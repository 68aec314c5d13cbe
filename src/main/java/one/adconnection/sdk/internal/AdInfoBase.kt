package one.adconnection.sdk.internal

/**
 * The text, icon and links of one native creative, all starting as null.
 */
open class AdInfoBase {
    var title: String? = null

    var description: String? = null

    var buttonText: String? = null

    var impressionUrl: String? = null

    var clickUrl: String? = null

    var iconUrl: String? = null
}
