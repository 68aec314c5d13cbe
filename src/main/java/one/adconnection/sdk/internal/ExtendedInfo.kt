package one.adconnection.sdk.internal

/**
 * Adds the main image URL to the inherited fields.
 */
class ExtendedInfo : AdInfoBase() {

    var mainImageUrl: String? = null

}
