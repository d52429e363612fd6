/*
 * Tells a listener when a screenshot happens while the helper is listening. On Android 14
 * (UPSIDE_DOWN_CAKE) and later it registers the platform screen capture callback on the Activity,
 * so context must be an Activity there. On earlier versions it watches the internal and external
 * MediaStore image tables and treats any change as a shot, limited to one call per 3 seconds.
 * startListen must come before stopListen, because the older path unregisters lateinit observers.
 */
package com.jalberel.taipei101.utils

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

class ScreenShotHelper(val context: Context) {

    private lateinit var mExternalObserver: MediaContentObserver
    private lateinit var mInternalObserver: MediaContentObserver
    private lateinit var mResolver: ContentResolver
    private val handler: Handler = Handler(Looper.getMainLooper())
    private var startListenTime: Long = 0
    var onScreenShotListener: OnScreenShotListener? = null

    /**
     * Both observers share this value, so changes reported on both URIs within 3 seconds produce
     * one onShot. Example: triggers at 10000 and 12500 give one call, and a third at 13000 fires
     * again, since 13000 - 10000 = 3000.
     */
    var currentTriggerTime: Long = 0
    private var screenCaptureCallback: Activity.ScreenCaptureCallback? = null


    inner class MediaContentObserver(val uri: Uri, val handler: Handler?) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)

            val uriString = uri.toString()
            // uri is the URI this observer registered for, not the item that changed, so the check
            // depends only on which table it watches.
            if (uriString.contains("media")) {
                val triggerTime = System.currentTimeMillis()
                // Ignore changes within 3 seconds of the last trigger
                if (triggerTime - currentTriggerTime >= 3000) {
                    currentTriggerTime = triggerTime
                    onScreenShotListener?.onShot()
                }
            }
        }
    }

    interface OnScreenShotListener {
        fun onShot()
    }

    fun stopListen() {
        // On Android 14 and later only the capture callback is removed, because the content
        // observers are never created on that path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            screenCaptureCallback?.let {
                (context as Activity).unregisterScreenCaptureCallback(it)
            }
            return
        }

        mResolver.unregisterContentObserver(mInternalObserver)
        mResolver.unregisterContentObserver(mExternalObserver)
    }

    fun startListen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The platform callback calls onShot directly, without the 3-second limit used by the
            // observers.
            screenCaptureCallback = Activity.ScreenCaptureCallback {
                onScreenShotListener?.onShot()
            }

            (context as Activity).registerScreenCaptureCallback(
                context.mainExecutor,
                screenCaptureCallback!!
            )
            return
        }

        startListenTime = System.currentTimeMillis()
        // The observers post onChange to the main-looper handler, so onShot runs on the main
        // thread.
        mInternalObserver = MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler)
        mExternalObserver = MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler)

        mResolver = context.contentResolver
        // notifyForDescendants is true, so inserts of single image rows under each table URI are
        // reported.
        mResolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, mInternalObserver)
        mResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mExternalObserver)
    }

}
