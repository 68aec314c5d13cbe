/*
 * Checks start-up. The first connector fetches the config and sets a device id that goes out with
 * its first request. A second connector, with the in-memory id cleared, gets the same id back and
 * a valid cached config without fetching again. A zero interval makes the config expire at once,
 * so every connector fetches it again.
 */
package one.adconnection.sdk

import one.adconnection.sdk.internal.OpenUdidHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SetupTest : GatewayTest() {
    @Test
    fun startLoadsConfigAndKeepsDeviceId() {
        gateway.setting["7"] = null
        gateway.setting["8"] = "partner"
        OpenUdidHelper.setUdid(null)
        val first = connector()
        // The "setting" array follows the order in which the map was filled, so "7" comes before
        // "8".
        val setting = first.configInfo!!.currentPayload()!!.extraJson!!.getJSONArray("setting")
        assertEquals("7", setting.getJSONObject(0).getString("aid"))
        assertEquals("8", setting.getJSONObject(1).getString("aid"))
        val udid = first.environmentInfo!!.getUdid()
        assertNotNull(udid)
        assertTrue(gateway.requests[0].contains("udid=$udid"))

        // A new process: the id comes back from preferences, the config from the cache.
        OpenUdidHelper.setUdid(null)
        val second = AdConnector(activity, key)
        assertTrue(second.configInfo!!.isValid(activity, key))
        assertEquals(udid, second.environmentInfo!!.getUdid())
        // Only the first connector fetched the config.
        assertEquals(1, gateway.count("/config"))
    }

    @Test
    fun expiredConfigIsFetchedAgain() {
        // With a zero interval the config is never ready, so a new fetch follows each start.
        gateway.interval = 0
        val connector = connector()
        assertFalse(connector.configInfo!!.isReady(activity, key))
        until { gateway.count("/config") == 2 }

        AdConnector(activity, key)
        until { gateway.count("/config") == 3 }
    }
}
