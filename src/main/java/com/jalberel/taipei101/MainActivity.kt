package com.jalberel.taipei101

import android.os.Bundle
import android.view.MotionEvent
import com.getcapacitor.BridgeActivity
import com.jalberel.taipei101.utils.SharePreferencesUtil
import org.koin.android.ext.android.inject

class MainActivity : BridgeActivity() {
    private val sharePreferencesUtil: SharePreferencesUtil by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins must be registered before super.onCreate, which starts the bridge with the
        // plugins registered so far.
        registerPlugin(GatewayPlugin::class.java)
        super.onCreate(savedInstanceState)
    }

    // A touch that arrives while another window covers the app alerts the page, unless the user
    // turned the alert off or the page's modal is already up.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val obscured = MotionEvent.FLAG_WINDOW_IS_OBSCURED or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED
        if (ev.flags and obscured != 0 &&
            !MyApplication.isOverlayModalShownOnWeb() &&
            !MyApplication.isShownNextRunWhenOverlay() &&
            !sharePreferencesUtil.isNeverShownWhenOverlay()
        ) {
            // Set before notifying, so obscured touches raise no further alert until the page's
            // answer clears the flag.
            MyApplication.setOverlayModalShownOnWeb(true)
            (bridge.getPlugin("Gateway").instance as GatewayPlugin).notifyOverlayDetected()
        }
        return super.dispatchTouchEvent(ev)
    }
}
