/*
 * Checks the encrypted preferences, the device RSA key, and the overlay alert that
 * MainActivity.dispatchTouchEvent raises. Preferences come from Koin's global container, the one
 * the activity injects from. touch builds a bare ACTION_DOWN carrying only the given flags. The
 * overlay tests follow the modal flag: an alert sets it, and further alerts wait for the page's
 * storeOverlayStatus call.
 */
package com.jalberel.taipei101

import android.view.MotionEvent
import com.jalberel.taipei101.utils.FILE_NAME
import com.jalberel.taipei101.utils.RSAHelper
import com.jalberel.taipei101.utils.SharePreferencesUtil
import com.jalberel.taipei101.utils.pemString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import java.security.Signature
import java.util.Base64

class SecurityTest : AppTest() {
    private val preferences get() = GlobalContext.get().get<SharePreferencesUtil>()

    private fun touch(flags: Int) {
        // One pointer at default coordinates, with flags as the last argument, which is what
        // dispatchTouchEvent tests.
        val event = MotionEvent.obtain(
            0, 0, MotionEvent.ACTION_DOWN, 1, arrayOf(MotionEvent.PointerProperties()),
            arrayOf(MotionEvent.PointerCoords()), 0, 0, 1f, 1f, 0, 0, 0, flags
        )
        activity.dispatchTouchEvent(event)
    }

    @Test
    fun encryptedPreferencesKeepValues() {
        preferences.saveData("account", "secret-value")
        preferences.saveOverlayStatus(true)
        // A second instance over the same file must read back what the first wrote.
        val reopened = SharePreferencesUtil(activity)
        assertEquals("secret-value", reopened.getData("account"))
        assertTrue(reopened.isNeverShownWhenOverlay())
        val stored = activity.getSharedPreferences(FILE_NAME, 0).all
        // Neither the key name nor the value may appear in plain form in the stored file.
        assertFalse(stored.keys.any { it.contains("account") } || stored.values.any { "$it".contains("secret-value") })
        reopened.clearData("account")
        // A cleared key reads back as an empty string, here through the first instance.
        assertEquals("", preferences.getData("account"))
    }

    @Test
    fun deviceKeySignsAndExports() {
        val helper = RSAHelper()
        // genKeyPair returns the public key, which must equal what getPublicKey later reads back.
        val publicKey = helper.genKeyPair()
        assertEquals(publicKey, helper.getPublicKey())
        val signature = helper.sign("content", helper.getPrivateKey())
        val verifier = Signature.getInstance(RSAHelper.SIGNATURE_FORMAT)
        verifier.initVerify(publicKey)
        verifier.update("content".toByteArray())
        assertTrue(verifier.verify(Base64.getDecoder().decode(signature)))
        // The PEM text must round-trip through getPublicKey(String) to an equal key, and after
        // deleteKeyPair no key is found.
        val pem = publicKey.pemString(true, "-----BEGIN PUBLIC KEY-----", "-----END PUBLIC KEY-----")
        assertEquals(publicKey, helper.getPublicKey(pem))
        helper.deleteKeyPair()
        assertNull(helper.getPublicKey())
    }

    @Test
    fun overlayAlertsUntilNeverShown() {
        val event = listen("overlayDetectedNotify")
        // No flags gives no alert, partial covering alerts, and then the alert stays off while the
        // modal flag is set.
        touch(0)
        assertNull(await(event, 300))
        touch(MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)
        assertNotNull(await(event))
        touch(MotionEvent.FLAG_WINDOW_IS_OBSCURED)
        assertNull(await(event, 300))

        // Even a call rejected for having no parameter lets the next obscured touch alert again.
        assertEquals("no parameter", errorOf(call("storeOverlayStatus")))
        touch(MotionEvent.FLAG_WINDOW_IS_OBSCURED)
        assertNotNull(await(event))
        // NEVER_SHOWN is stored in preferences, so alerts stop beyond this run too.
        assertTrue(call("storeOverlayStatus", """{"overlayStatus":"NEVER_SHOWN"}""").getBoolean("success"))
        assertTrue(preferences.isNeverShownWhenOverlay())
        touch(MotionEvent.FLAG_WINDOW_IS_OBSCURED)
        assertNull(await(event, 300))
    }

    @Test
    fun overlayAnswerShownNextRunStopsItForThisRun() {
        val event = listen("overlayDetectedNotify")
        touch(MotionEvent.FLAG_WINDOW_IS_OBSCURED)
        assertNotNull(await(event))
        // SHOWN_NEXT_RUN stops alerts only in memory, leaving the stored preference false.
        call("storeOverlayStatus", """{"overlayStatus":"SHOWN_NEXT_RUN"}""")
        touch(MotionEvent.FLAG_WINDOW_IS_OBSCURED)
        assertNull(await(event, 300))
        assertFalse(preferences.isNeverShownWhenOverlay())
    }
}
