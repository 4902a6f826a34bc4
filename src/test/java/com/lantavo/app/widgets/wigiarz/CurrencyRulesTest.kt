/*
 * Tests how the currency widget reads quote and supported-list replies, caches quotes and codes,
 * and formats prices and changes in Persian digits. It also checks how CurrencyRepository behaves
 * online, offline and after sign-out. The quote helper builds CurrencyQuote values with defaults,
 * so each case sets only the fields it checks. The repository test runs against AppHost's stub,
 * then drops the instance to show that the chosen codes persist.
 */
package com.lantavo.app.widgets.wigiarz

import android.graphics.Bitmap
import com.lantavo.app.host.AppHost
import com.lantavo.app.session.SessionStore
import com.lantavo.app.widgets.wigiarz.data.CurrencyData
import com.lantavo.app.widgets.wigiarz.data.CurrencyRepository
import com.lantavo.app.widgets.wigiarz.utils.CachedQuote
import com.lantavo.app.widgets.wigiarz.utils.CurrencyCache
import com.lantavo.app.widgets.wigiarz.utils.CurrencyCodes
import com.lantavo.app.widgets.wigiarz.utils.CurrencyKind
import com.lantavo.app.widgets.wigiarz.utils.CurrencyQuote
import com.lantavo.app.widgets.wigiarz.utils.CurrencyReplies
import com.lantavo.app.widgets.wigiarz.utils.PriceDirection
import com.lantavo.app.widgets.wigiarz.utils.SupportedCurrency
import com.lantavo.app.widgets.wigiarz.utils.SupportedReplies
import com.lantavo.app.widgets.wigiarz.utils.clockText
import com.lantavo.app.widgets.wigiarz.utils.filterSupported
import com.lantavo.app.widgets.wigiarz.utils.priceChange
import com.lantavo.app.widgets.wigiarz.utils.priceDirection
import com.lantavo.app.widgets.wigiarz.utils.quotePrice
import com.lantavo.app.widgets.wigiarz.utils.symbolOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CurrencyRulesTest {
    /**
     * Arguments follow CurrencyQuote's order, except that name and icon come last with defaults;
     * period is always 24h.
     */
    private fun quote(code: String, price: Double? = null, rial: Double? = null, change: Double = 0.0, dollar: Boolean = false, name: String = code, icon: String? = null) =
        CurrencyQuote(code, name, icon, price, rial, change, dollar, "24h")

    @Test fun quoteReplyNamesPricesAndShapes() {
        // The fa name and the icon are trimmed, the string price is read as a number, and the NaN
        // change becomes 0.0.
        val body = """{"data": {"name": {"fa": " دلار ", "en": "Dollar"}, "icon": " https://i/usd.png ", "price": "98500", "rialPrice": 985000,
            "changePercentage": "NaN", "useDollar": true, "period": "24h"}}"""
        assertEquals(CurrencyQuote("USD", "دلار", "https://i/usd.png", 98500.0, 985000.0, 0.0, true, "24h"), CurrencyReplies.quote("USD", body))
        // An empty fa name falls back to en.
        assertEquals("Euro", CurrencyReplies.quote("EUR", """{"data": {"name": {"fa": "", "en": "Euro"}, "rialPrice": 1}}""")!!.name)
        // A data object with neither name nor price is not the quote: the root is read.
        assertEquals(CurrencyQuote("X", "X", null, 5.0, null, 0.0, false, ""), CurrencyReplies.quote("X", """{"data": {"foo": 1}, "price": 5}"""))
        // A name without any price is not a quote, and neither is a bare array.
        assertNull(CurrencyReplies.quote("X", """{"data": {"name": {"fa": "x"}}}"""))
        assertNull(CurrencyReplies.quote("X", "[]"))
    }

    @Test fun supportedListAndCodes() {
        // USD takes its trimmed label, and BTC, which has no label, takes its key. The stock row,
        // the keyless row and the second USD are dropped.
        val rows = """[{"key": "USD", "type": "currency", "label": {"fa": " دلار "}}, {"key": "BTC", "type": "crypto"},
            {"key": "X", "type": "stock"}, {"type": "coin"}, {"key": "USD", "type": "coin"}]"""
        val expected = listOf(SupportedCurrency("USD", CurrencyKind.CURRENCY, "دلار"), SupportedCurrency("BTC", CurrencyKind.CRYPTO, "BTC"))
        assertEquals(expected, SupportedReplies.parse(rows))
        assertEquals(expected, SupportedReplies.parse("""{"data": $rows}"""))
        // An object without data and broken JSON both give null.
        assertNull(SupportedReplies.parse("{}"))
        assertNull(SupportedReplies.parse("[oops"))
        // A null kind matches every kind. The query is trimmed and matched against the key
        // regardless of case, or against part of the label, as the next line shows.
        assertEquals(listOf(expected[0]), expected.filterSupported(null, " usd "))
        assertEquals(listOf(expected[0]), expected.filterSupported(CurrencyKind.CURRENCY, "دل"))
        // No entry is COIN, so even an empty query gives nothing.
        assertEquals(emptyList<SupportedCurrency>(), expected.filterSupported(CurrencyKind.COIN, ""))
        // Missing or broken stored codes fall back to USD and EUR, but a stored empty array stays
        // empty.
        assertEquals(listOf("USD", "EUR"), CurrencyCodes.parse(null))
        assertEquals(listOf("USD", "EUR"), CurrencyCodes.parse("{"))
        assertEquals(emptyList<String>(), CurrencyCodes.parse("[]"))
        // A non-string 1 is spliced into the encoded array. The round trip drops it, together with
        // the blank and the repeated BTC.
        assertEquals(listOf("BTC", "EUR"), CurrencyCodes.parse(CurrencyCodes.encode(listOf("BTC", " ", "EUR", "BTC")).replace("]", ",1]")))
    }

    @Test fun cacheRoundTripsAndDropsNamelessEntries() {
        val quotes = mapOf("USD" to CachedQuote(quote("USD", null, 985000.0, -0.4, icon = "https://i/usd.png"), 100),
            "BTC" to CachedQuote(quote("BTC", 97250.5, null, 2.0, true), 250))
        // Quotes round-trip along with their stored times, 100 and 250.
        assertEquals(quotes, CurrencyCache.decode(CurrencyCache.encode(quotes)))
        // An entry with a blank name is dropped, and non-JSON text gives an empty map rather than
        // null.
        assertEquals(emptyMap<String, CachedQuote>(), CurrencyCache.decode("""{"X": {"name": " ", "price": 1}}"""))
        assertEquals(emptyMap<String, CachedQuote>(), CurrencyCache.decode("nope"))
    }

    @Test fun pricesChangesAndSymbols() {
        val usd = quote("USD", 98500.0, 985000.0)
        // The rial price is shown with Persian digits and separators, and isDollar is false.
        assertEquals("۹۸۵٬۰۰۰", quotePrice(usd).value)
        assertFalse(quotePrice(usd).isDollar)
        // btc is dollar-priced by its code.
        assertEquals("۹۷٬۲۵۰٫۵", quotePrice(quote("btc", 97250.5, 1e10)).value)
        assertTrue(quotePrice(quote("ETH", 3620.75, null, dollar = true)).isDollar)
        // A non-dollar quote with no rial price shows a dash.
        assertEquals("-", quotePrice(quote("EUR", 1.0, null)).value)
        // A 10% rise to 110 means a previous price of 100, so the change is 10, UP.
        val up = priceChange(quote("EUR", null, 110.0, 10.0))!!
        assertEquals("۱۰" to PriceDirection.UP, up.amount to up.direction)
        // For dollar-priced ETH at 220 after a 10% fall, the previous price is 220 / 0.9 =
        // 244.444, so the amount is 24.444, DOWN.
        val down = priceChange(quote("ETH", 220.0, 999.0, -10.0, dollar = true))!!
        assertEquals("۲۴٫۴۴۴" to PriceDirection.DOWN, down.amount to down.direction)
        // Under that reckoning a change of -100% leaves no previous price, 0% moves nothing, and a
        // non-dollar quote without a rial price has no base, so all three give null.
        assertNull(priceChange(quote("EUR", null, 110.0, -100.0)))
        assertNull(priceChange(quote("EUR", null, 110.0, 0.0)))
        assertNull(priceChange(quote("EUR", 110.0, null, 5.0)))
        // A change of 0.04 stays FLAT, while 0.06 in either direction counts as UP or DOWN.
        assertEquals(listOf(PriceDirection.FLAT, PriceDirection.UP, PriceDirection.DOWN), listOf(0.04, 0.06, -0.06).map(::priceDirection))
        // usd maps to the dollar sign; otherwise the first letter of the trimmed name is used, and
        // a blank name gives empty text.
        assertEquals(listOf("$", "س", ""), listOf(quote("usd"), quote("sekke", name = " سکه"), quote("x", name = " ")).map(::symbolOf))
        // The time is formatted in the given zone as hours and minutes with Persian digits.
        assertEquals("۰۰:۰۵", clockText(1710880500000L, "Asia/Tehran"))
    }

    @Test fun dataFailedUpdatedAtAndIcons() {
        val a = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        val b = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        val data = CurrencyData(listOf("USD", "EUR"),
            mapOf("USD" to CachedQuote(quote("USD", icon = "u1"), 100), "EUR" to CachedQuote(quote("EUR"), 250), "GBP" to CachedQuote(quote("GBP"), 900)),
            failed = setOf("USD", "JPY"), images = mapOf("u1" to a, "e2" to b), iconUrls = mapOf("USD" to "e2", "EUR" to "e2"))
        // A code counts as failed only when it has no quote, so USD is not failed and JPY is.
        assertFalse(data.hasFailed("USD"))
        assertTrue(data.hasFailed("JPY"))
        // updatedAt takes the latest time among the quotes for the listed codes, 250 from EUR,
        // ignoring GBP's 900. With no quote for any code, it is 0.
        assertEquals(250L, data.updatedAt())
        assertEquals(0L, data.copy(codes = listOf("JPY")).updatedAt())
        // USD's own icon, u1, wins over its iconUrls entry, e2. EUR has no icon of its own and
        // falls back to e2, and JPY has neither; assertSame checks object identity.
        assertSame(a, data.iconOf("USD"))
        assertSame(b, data.iconOf("EUR"))
        assertNull(data.iconOf("JPY"))
    }

    @Test fun repositoryMarksMissingCodesAndKeepsQuotesWhenOffline() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        AppHost.forget(ctx, CurrencyRepository::class.java)
        AppHost().startApi().use { stub ->
            AppHost.saveSession(ctx)
            val repo = CurrencyRepository.get(ctx)
            assertEquals(listOf("USD", "EUR"), repo.codes())
            // XXX is unknown to the stub, so only it lands in failed, while the refresh still
            // returns true.
            assertTrue(repo.refresh(setOf("XXX")))
            val data = repo.data.value
            assertEquals(985000.0, data.quote("USD")!!.rialPrice)
            assertEquals(setOf("XXX"), data.failed)
            assertTrue(data.hasFailed("XXX") && !data.offline && data.updatedAt() > 0)
            // Offline, the refresh fails but keeps every quote and only sets offline, marking no
            // code as failed.
            stub.offline()
            assertFalse(repo.refresh())
            assertTrue(repo.data.value.offline && !repo.data.value.hasFailed("USD"))
            assertEquals(data.quotes, repo.data.value.quotes)
            stub.online()
            // Blank and repeated codes are dropped, and the result outlives the instance, as the
            // final get after forget shows.
            repo.setCodes(listOf("BTC", "", "BTC", "EUR"))
            repo.clear()
            SessionStore.clear(ctx)
            repo.refresh() // a reply landing after sign-out changes nothing
            assertEquals(emptyMap<String, CachedQuote>(), repo.data.value.quotes)
        }
        AppHost.forget(ctx, CurrencyRepository::class.java)
        assertEquals(listOf("BTC", "EUR"), CurrencyRepository.get(ctx).codes())
    }
}
