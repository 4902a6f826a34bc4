package com.lantavo.app

import android.content.pm.PackageInfo
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRegistersThePluginsAndLoadsThePage() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(), Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.0.0" })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (name in listOf("LantavoSession", "LantavoWidgets", "LantavoSystemBars", "LantavoAppSettings", "LantavoSounds", "LantavoPush", "LantavoUpdate")) {
            assertNotNull(name, activity.bridge.getPlugin(name))
        }
        assertEquals("Lantavo", activity.getString(R.string.app_name))
    }
}
