package one.adconnection.sdk.internal

/**
 * Holder for six nullable strings, all starting as null.
 */
open class AdInfoBase {
    var info1: String? = null

    var info2: String? = null

    var info3: String? = null

    var info4: String? = null

    var info5: String? = null

    var info6: String? = null
}
