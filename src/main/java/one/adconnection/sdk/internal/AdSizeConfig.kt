/*
 * Holds the ad type enum and a shared backoffSeconds array of four values.
 */
package one.adconnection.sdk.internal

class AdSizeConfig {
    enum class AdType { ALL, VIDEO, IMAGE }

    companion object {
        val backoffSeconds = intArrayOf(20, 40, 90, 150)
    }
}
