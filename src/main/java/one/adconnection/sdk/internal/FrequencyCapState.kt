package one.adconnection.sdk.internal

import java.util.Date

class FrequencyCapState {
    var failedAt: Date? = null
    var errorCode: Int = 0
    var backoffStep: Int = 0
    /**
     * intervalSeconds defaults to 60; failedAt starts null.
     */
    var intervalSeconds: Int = 60
    var capReached: Boolean = false
}
