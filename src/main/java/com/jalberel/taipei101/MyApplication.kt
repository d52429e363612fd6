package com.jalberel.taipei101

import android.app.Application
import android.content.Context
import com.jalberel.taipei101.di.KoinModule
import com.jalberel.taipei101.utils.AESHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first, so anything started below can already read mContext.
        mContext = this
        // A fresh session key for each run of the app.
        AESHelper.genKey()
        startKoin {
            androidContext(this@MyApplication)
            modules(KoinModule)
        }
    }

    /**
     * These flags live only in the process and are never saved, so each new run starts with both
     * false.
     */
    companion object {
        /**
         * Reading this before Application.onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mContext: Context

        // Set while the page shows its overlay modal, cleared by the page's answer.
        private var overlayModalShownOnWeb = false

        // The user chose to see the overlay alert again only on the next run.
        private var shownNextRunWhenOverlay = false

        fun setOverlayModalShownOnWeb(isShown: Boolean) {
            overlayModalShownOnWeb = isShown
        }

        fun isOverlayModalShownOnWeb() = overlayModalShownOnWeb

        fun setShownNextRunWhenOverlay(isShownNextRun: Boolean) {
            shownNextRunWhenOverlay = isShownNextRun
        }

        fun isShownNextRunWhenOverlay() = shownNextRunWhenOverlay
    }
}
