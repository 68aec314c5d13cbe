package one.adconnection.sdk.internal

/**
 * Adds one nullable extra string to the inherited fields.
 */
class ExtendedInfo : AdInfoBase() {

    var extra: String? = null

}
