package one.adconnection.sdk.internal

import java.util.Date

class FrequencyCapState {
    var lastShown: Date? = null
    var shownCount: Int = 0
    var clickCount: Int = 0
    /**
     * intervalSeconds defaults to 60; lastShown starts null.
     */
    var intervalSeconds: Int = 60
    var capReached: Boolean = false
}
