/*
 * Holds three integer constants, 1 to 3, identifying banner size choices.
 */
package one.adconnection.sdk

class AdSize {

    companion object {
        const val BANNER_320X50 = 1

        const val BANNER_320X100 = 2

        const val BANNER_320X250 = 3
    }
}
