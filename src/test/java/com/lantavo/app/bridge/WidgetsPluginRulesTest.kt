/*
 * Robolectric unit tests that pin the concrete rules of the widget helpers with fixed inputs and
 * expected outputs. They cover mini-app id checks, home-screen cell sizing, the on-disk image
 * cache, widget keys, item ids, Persian digits and the size-based scale functions.
 */
package com.lantavo.app.bridge

import android.appwidget.AppWidgetProviderInfo
import android.content.res.Resources
import android.graphics.Bitmap
import android.util.Base64
import com.lantavo.app.widgets.core.ImageCache
import com.lantavo.app.widgets.core.ImageShape
import com.lantavo.app.widgets.core.widgetKeyOf
import java.io.ByteArrayOutputStream
import org.robolectric.RuntimeEnvironment
import com.lantavo.app.widgets.core.stableItemId
import com.lantavo.app.widgets.core.toPersian
import com.lantavo.app.widgets.core.withPersianDigits
import com.lantavo.app.widgets.habits.utils.habitHeatmapScale
import com.lantavo.app.widgets.habits.utils.habitListScale
import com.lantavo.app.widgets.mood.utils.isWide
import com.lantavo.app.widgets.mood.utils.moodHeroScale
import com.lantavo.app.widgets.todos.utils.todoListScale
import com.lantavo.app.widgets.wigiarz.utils.listScale
import com.lantavo.app.widgets.wigiarz.utils.priceFit
import com.lantavo.app.widgets.wigiarz.utils.widePriceSize
import com.lantavo.app.widgets.wigiarz.variants.WigiArzSingleReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetsPluginRulesTest {
    @Test fun miniAppIdsAreSafePathSegments() {
        // Spaces around the id are trimmed, and letters, digits, dot, dash and underscore are
        // kept.
        assertEquals("calc.app-1_x", MiniAppShortcut.appIdOf(" calc.app-1_x "))
        assertEquals("a".repeat(100), MiniAppShortcut.appIdOf("a".repeat(100)))
        // Rejected ids come back null: null, empty, blank, slash, inner space, query characters,
        // non-Latin letters and 101 characters, one past the 100 that pass.
        for (bad in listOf(null, "", "  ", "a/b", "a b", "a?x=1", "ماشین", "a".repeat(101))) assertNull(bad, MiniAppShortcut.appIdOf(bad))
    }

    @Test fun cellsComeFromTargetsElseFromMinimumSizes() {
        assertEquals(WidgetCells(2, 1), WidgetCells.fromMinimum(110, 40))
        // A zero width still gives one column.
        assertEquals(WidgetCells(1, 4), WidgetCells.fromMinimum(0, 250))
        // Target cells win over the minimum sizes when both are set.
        assertEquals(WidgetCells(3, 2), WidgetCells.of(AppWidgetProviderInfo().apply { targetCellWidth = 3; targetCellHeight = 2; minWidth = 1; minHeight = 1 }))
        val density = Resources.getSystem().displayMetrics.density
        // Only the width has a target, so the height of 2 comes from the minimum height, given
        // here as 120 scaled by the system density.
        val info = AppWidgetProviderInfo().apply { targetCellWidth = 3; minWidth = (200 * density).toInt(); minHeight = (120 * density).toInt() }
        assertEquals(WidgetCells(3, 2), WidgetCells.of(info))
    }

    @Test fun imageCacheDecodesDataUrisShapesAndKeepsThemOnDisk() {
        val ctx = RuntimeEnvironment.getApplication()
        // Builds a base64 PNG data URI of a solid image of the given size.
        fun png(w: Int, h: Int) = "data:image/png;base64," + Base64.encodeToString(ByteArrayOutputStream().also {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFF0000.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray(), Base64.NO_WRAP)
        val wide = png(300, 200)
        val round = ImageCache(ctx, "t-round", 64, ImageShape.ROUNDED)
        // The malformed URI and the empty string are left out of the result rather than failing
        // the fetch.
        val fetched = round.fetch(listOf(wide, "data:image/png,not-base64", ""))
        assertEquals(setOf(wide), fetched.keys)
        // ROUNDED at 64 turns the 300 by 200 image into a 64 by 64 square.
        assertEquals(64 to 64, fetched[wide]!!.width to fetched[wide]!!.height)
        // cached() returns only images already stored, and the 2 by 2 image was never fetched.
        assertEquals(setOf(wide), round.cached(listOf(wide, png(2, 2))).keys)
        round.clear()
        assertTrue(round.cached(listOf(wide)).isEmpty())
        val big = png(1000, 500)
        // Without a shape the image keeps its ratio: 1000 by 500 fitted to 200 gives 200 by 100.
        val fit = ImageCache(ctx, "t-fit", 200).fetch(listOf(big))[big]!!
        assertEquals(200 to 100, fit.width to fit.height)
    }

    @Test fun itemIdsAndPersianDigits() {
        // Receiver class names map to the snake-case keys shown here.
        assertEquals("today_widget", widgetKeyOf("com.lantavo.app.widgets.today.TodayWidgetReceiver"))
        assertEquals("wigi_arz_single", widgetKeyOf(WigiArzSingleReceiver::class.java.name))
        assertEquals(0x4bf29ce484222325L, stableItemId(""))
        assertEquals(0x2f63dc4c8601ec8cL, stableItemId("a")) // FNV-1a 64 of "a" with the sign bit cleared
        // Ids stay non-negative for every sample input, including empty and non-ASCII strings.
        assertTrue(listOf("", "x", "todo-123", "ز").map(::stableItemId).all { it >= 0 })
        // Only the digits change; the colon, the space and the Latin letters stay as they are.
        assertEquals("۱۲:۰۵ ab", "12:05 ab".withPersianDigits())
        // The minus sign is kept before the converted digits.
        assertEquals("-۳۰", (-30).toPersian())
    }

    @Test fun scalesTakeTheTighterAxisWithinBounds() {
        assertEquals(1f, moodHeroScale(336f, 192f))
        // The narrow 84 and the large 1000 by 1000 box check the bounds the scales are held to.
        assertEquals(0.6f, moodHeroScale(84f, 192f))
        assertEquals(1.6f, habitListScale(1000f, 1000f))
        assertEquals(0.6f, habitHeatmapScale(168f, 108f))
        assertEquals(0.75f, todoListScale(126f, 500f))
        assertEquals(1f, listScale(336f, 192f))
        assertTrue(isWide(260f))
        // 260 is the narrowest width counted as wide.
        assertFalse(isWide(259f))
        assertEquals(0.8f, priceFit(10), 1e-6f)
        // No value to fit leaves the price at full size.
        assertEquals(1f, priceFit(0))
        assertEquals(30f, widePriceSize(1000f, 100f, 0), 1e-4f)
        assertEquals(16f, widePriceSize(120f, 100f, 10), 1e-4f)
    }
}
