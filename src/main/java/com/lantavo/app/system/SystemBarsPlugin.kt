/*
 * Tints the status bar and the window background with a colour sent from the web layer. It also
 * picks light or dark status-bar icons, and does both on the UI thread before resolving.
 */
package com.lantavo.app.system

import android.graphics.Color
import androidx.core.view.WindowCompat
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "LantavoSystemBars")
class SystemBarsPlugin : Plugin() {

  @PluginMethod
  fun apply(call: PluginCall) {
    val color = try {
      Color.parseColor(call.getString("color").orEmpty())
    } catch (error: RuntimeException) { // "" throws StringIndexOutOfBoundsException
      call.reject("color must be a hex colour")
      return
    }
    // When lightBackground is absent it becomes true, which gives dark icons suited to a light
    // bar.
    val lightBackground = call.getBoolean("lightBackground", true) ?: true

    activity.runOnUiThread {
      val window = activity.window
      window.statusBarColor = color
      window.decorView.setBackgroundColor(color)
      val controller = WindowCompat.getInsetsController(window, window.decorView)
      controller.isAppearanceLightStatusBars = lightBackground
      call.resolve()
    }
  }
}
