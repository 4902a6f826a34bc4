package com.lantavo.app.bridge

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.os.Build
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.lantavo.app.widgets.Widgets
import com.lantavo.app.widgets.calendar.CalendarWidgets
import com.lantavo.app.widgets.calendar.work.CalendarSyncWorker
import com.lantavo.app.widgets.core.AppScreen
import com.lantavo.app.widgets.core.ProRepository
import com.lantavo.app.widgets.core.ProWidgets
import com.lantavo.app.widgets.core.WidgetAnalytics
import com.lantavo.app.widgets.mood.MoodWidgets
import com.lantavo.app.widgets.mood.work.MoodSyncWorker
import com.lantavo.app.widgets.todos.TodoWidgets
import com.lantavo.app.widgets.todos.work.TodosSyncWorker
import com.lantavo.app.widgets.wigiarz.WigiArzWidgets
import org.json.JSONException

/**
 * `LantavoWidgets` — everything the launcher widgets need from the web
 * shell, over one bridge:
 *
 *  - the **catalogue** ([catalog]) and **previews** ([preview]) that fill the
 *    "Add widget" gallery, and the **pin** ([pin]) that asks the launcher to
 *    place a widget;
 *  - the **widget tap > app path**: `open` fires to the web shell when a widget
 *    deep-links into a screen, `miniApp` when a shortcut opens straight into a
 *    mini app;
 *  - the **pin a mini app** ([pinMiniApp]) and the **data sync** ([changed])
 *    for the widgets that show a changed source;
 *  - the **currency codes** ([currencies]) for the WigiArz widgets, and the
 *    **Pro status** ([pro]).
 */
@CapacitorPlugin(name = "LantavoWidgets")
class WidgetsPlugin : Plugin() {

    override fun load() {
        // A widget tap that cold-launched us — consume it whether or not the
        // webview has registered a listener yet.
        open(activity.intent)
    }

    override fun handleOnNewIntent(intent: Intent) = open(intent)

    /** Event names and data sources exchanged with the web shell, and the
     *  lookup of our own widget providers. */
    private companion object {
        const val OPEN = "open"
        const val MINI_APP = "miniApp"
        const val TODOS = "todos"
        const val MOODS = "moods"

        /** The widget providers of this package. */
        fun providers(context: Context): List<AppWidgetProviderInfo> {
            val manager = AppWidgetManager.getInstance(context)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 the platform lists providers by package. Older versions filter the
                // full installed list.
                return manager.getInstalledProvidersForPackage(context.packageName, null)!!
            }
            return manager.installedProviders.filter { it.provider.packageName == context.packageName }
        }
    }

    // ----- the gallery -----

    /** Every widget we ship — its platform cell size and the launcher's count
     *  of placed instances, so the gallery can badge them. Pro-gated widgets
     *  are listed too, flagged with `pro`. */
    @PluginMethod
    fun catalog(call: PluginCall) {
        val manager = AppWidgetManager.getInstance(context)
        val entries = JSArray()
        for (info in providers(context)) {
            val cells = WidgetCells.of(info)
            entries.put(
                JSObject()
                    .put("receiver", info.provider.className)
                    .put("label", info.loadLabel(context.packageManager))
                    .put("description", description(info))
                    .put("columns", cells.columns)
                    .put("rows", cells.rows)
                    .put("placed", manager.getAppWidgetIds(info.provider).size)
                    .put("pro", info.provider.className in ProWidgets.receivers),
            )
        }
        call.resolve(JSObject().put("entries", entries).put("canPin", canPin(manager)))
    }

    /** A widget's rendered preview image, or an empty string when none could
     *  be rendered. */
    @PluginMethod
    fun preview(call: PluginCall) {
        val info = provider(call) ?: return
        // When nothing could be rendered the call still resolves, with an empty `image`.
        call.resolve(JSObject().put("image", WidgetPreviews.render(context, info) ?: ""))
    }

    /** Ask the launcher to pin the widget. `requested` is false when pinning
     *  isn't supported or the launcher refused the request. */
    @PluginMethod
    fun pin(call: PluginCall) {
        val info = provider(call) ?: return
        val manager = AppWidgetManager.getInstance(context)
        // `requestPinAppWidget` is only called from API 26. A true result means the launcher took
        // the request, not that a widget was placed.
        val requested = canPin(manager) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager.requestPinAppWidget(info.provider, null, null)
        call.resolve(JSObject().put("requested", requested))
    }

    // ----- mini apps -----

    /** Pin a shortcut that opens the given mini app. */
    @PluginMethod
    fun pinMiniApp(call: PluginCall) {
        // An unrecognised app id is rejected. A missing name or icon becomes an empty string and
        // is passed on as is.
        val appId = MiniAppShortcut.appIdOf(call.getString("appId")) ?: return call.reject("unknown mini app")
        val name = call.getString("name") ?: ""
        val icon = call.getString("icon") ?: ""
        Widgets.launch(context) { app ->
            call.resolve(JSObject().put("requested", MiniAppShortcut.pin(app, appId, name, icon)))
        }
    }

    /**
     * The web shell changed one data source: sync the widgets that show it,
     * if any of them are placed.
     */
    @PluginMethod
    fun changed(call: PluginCall) {
        val source = call.getString("data")
        Widgets.launch(context) { app ->
            if (source == MOODS && CalendarWidgets.anyPlaced(app)) CalendarSyncWorker.syncNow(app)
            if (source == MOODS && MoodWidgets.anyPlaced(app)) MoodSyncWorker.syncNow(app)
            if (source == TODOS && TodoWidgets.anyPlaced(app)) TodosSyncWorker.syncNow(app)
        }
        // This resolves right away, before the launched block runs, so the web shell never learns
        // whether a sync started.
        call.resolve()
    }

    // ----- Pro -----

    /** Store the web shell's Pro status, then re-render all widgets so a
     *  Pro-only widget locks or unlocks. */
    @PluginMethod
    fun pro(call: PluginCall) {
        val isPro = call.getBoolean("isPro") ?: return call.reject("no status")
        // The status is stored before `updateAll` so the re-render reads the new value.
        Widgets.launch(context) { app -> ProRepository.get(app).set(isPro); Widgets.updateAll(app) }
        call.resolve()
    }

    // ----- WigiArz -----

    /**
     * The currency codes the user tracks, handed to the WigiArz widgets.
     * Entries that can't be read as strings are skipped.
     */
    @PluginMethod
    fun currencies(call: PluginCall) {
        // A missing `codes` array is rejected, but an empty one is passed on as an empty list. Of
        // three entries with one unreadable, two codes reach the widgets.
        val codes = call.getArray("codes")?.let { array ->
            (0 until array.length()).mapNotNull { i ->
                try {
                    array.getString(i)
                } catch (e: JSONException) {
                    null
                }
            }
        } ?: return call.reject("no codes")
        Widgets.launch(context) { app -> WigiArzWidgets.onCodesChanged(app, codes) }
        call.resolve()
    }

    // ----- deep links -----

    /**
     * Hand a freshly-received intent to the web shell. A mini-app shortcut beats
     * a screen widget when both are somehow set. A cold launch can have the
     * extras on the intent before the plugin is loaded, so [load] calls this too.
     */
    private fun open(intent: Intent?) {
        val appId = intent?.getStringExtra(MiniAppShortcut.EXTRA)
        if (appId != null) {
            // Removing the extra consumes the tap, so a second pass over the same intent, such as
            // `load` seeing `activity.intent` again, sends no duplicate event.
            intent.removeExtra(MiniAppShortcut.EXTRA)
            // Passing true makes Capacitor hold the event until a listener registers, which covers
            // a cold launch before the webview is ready. An unknown app id still loses its extra
            // but sends nothing.
            MiniAppShortcut.appIdOf(appId)?.let { notifyListeners(MINI_APP, JSObject().put("appId", it), true) }
            return
        }
        // A `screen` extra is read only when no `miniApp` extra was present, because the branch
        // above always returns.
        val screen = intent?.getStringExtra(AppScreen.EXTRA) ?: return
        intent.removeExtra(AppScreen.EXTRA)
        WidgetAnalytics.log(context, "widget_opened", "screen", screen)
        notifyListeners(OPEN, JSObject().put("screen", screen), true)
    }

    /** `call`'s `receiver` as one of our providers — rejecting it if it names
     *  nothing installed. */
    private fun provider(call: PluginCall): AppWidgetProviderInfo? {
        val name = call.getString("receiver")
        // Only the class name is matched. A missing `receiver` matches nothing and is rejected, so
        // callers just return on null.
        return providers(context).firstOrNull { it.provider.className == name } ?: run {
            call.reject("unknown receiver")
            null
        }
    }

    /** API 31's widget description, or "" before that. */
    private fun description(info: AppWidgetProviderInfo): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A provider without a description yields "".
            info.loadDescription(context)?.toString().orEmpty()
        } else {
            ""
        }

    /**
     * Both the API level and launcher support are required. `catalog` reports this as `canPin`.
     */
    private fun canPin(manager: AppWidgetManager): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isRequestPinAppWidgetSupported

}
