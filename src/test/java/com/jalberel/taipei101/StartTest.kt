/*
 * Checks that the app starts with MyApplication and the Gateway plugin on the bridge, and that
 * echo answers with the value after an "Android: " prefix.
 */
package com.jalberel.taipei101

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun appStartsWithGatewayOnTheBridge() {
        assertTrue(activity.application is MyApplication)
        assertTrue(activity.bridge.getPlugin("Gateway").instance is GatewayPlugin)
    }

    @Test
    fun echoAnswersThePage() {
        val answer = call("echo", """{"value":"hi"}""")
        assertTrue(answer.getBoolean("success"))
        assertEquals("Android: hi", answer.getJSONObject("data").getString("value"))
    }
}
