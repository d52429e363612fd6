/*
 * Registers utility objects for Koin injection: one shared SharePreferencesUtil bound to the
 * application context, while each request for the other three gets a new instance.
 */
package com.jalberel.taipei101.di

import com.jalberel.taipei101.utils.FileUtils
import com.jalberel.taipei101.utils.HashHelper
import com.jalberel.taipei101.utils.SharePreferencesUtil
import com.jalberel.taipei101.utils.ZipManager
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

val KoinModule = module {
    single { SharePreferencesUtil(androidApplication()) }
    factory { ZipManager() }
    factory { HashHelper() }
    factory { FileUtils() }
}
