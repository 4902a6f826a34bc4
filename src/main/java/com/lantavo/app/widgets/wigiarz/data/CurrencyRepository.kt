package com.lantavo.app.widgets.wigiarz.data

import android.content.Context
import com.lantavo.app.network.LantavoApi
import com.lantavo.app.session.SessionStore
import com.lantavo.app.widgets.core.ImageCache
import com.lantavo.app.widgets.core.ImageShape
import com.lantavo.app.widgets.core.readOrNull
import com.lantavo.app.widgets.core.writeAtomically
import com.lantavo.app.widgets.wigiarz.utils.CachedQuote
import com.lantavo.app.widgets.wigiarz.utils.CurrencyCache
import com.lantavo.app.widgets.wigiarz.utils.CurrencyCodes
import com.lantavo.app.widgets.wigiarz.utils.CurrencyReplies
import com.lantavo.app.widgets.wigiarz.utils.SupportedCurrency
import com.lantavo.app.widgets.wigiarz.utils.SupportedReplies
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Process-wide cache of currency quotes and icons. [data] exposes the latest
 * state; the mutex serializes the first load from disk, state updates and
 * file writes.
 */
class CurrencyRepository private constructor(context: Context) {
    /**
     * The application context is kept, so an Activity passed to get() is not retained.
     */
    private val context = context.applicationContext
    private val api = LantavoApi(this.context)
    private val quotesFile = File(this.context.filesDir, QUOTES_FILE)
    private val codesFile = File(this.context.filesDir, CODES_FILE)
    private val iconUrlsFile = File(this.context.filesDir, ICON_URLS_FILE)
    private val icons = ImageCache(this.context, ICONS, ICON_SIZE, ImageShape.CIRCLE)
    private val mutex = Mutex()
    private val state = MutableStateFlow(CurrencyData())
    /**
     * Read and written only while the mutex is held.
     */
    private var loaded = false
    val data: StateFlow<CurrencyData> = state.asStateFlow()

    fun hasQuotes(): Boolean = quotesFile.exists()

    /**
     * Only forces that first disk load.
     */
    suspend fun load() = locked {}

    /** Persists the non-blank, distinct codes and publishes them. */
    suspend fun setCodes(codes: List<String>) = locked {
        // Keeps the first occurrence and the original order, so ["USD", "", "USD", "EUR"] becomes
        // ["USD", "EUR"].
        val clean = codes.filter(String::isNotBlank).distinct()
        codesFile.writeAtomically(CurrencyCodes.encode(clean))
        state.value = state.value.copy(codes = clean)
    }

    suspend fun codes(): List<String> = locked { state.value.codes }

    /** Fetch fresh quotes + icons for all cached codes plus [extraCodes].
     *  False when any code was offline. */
    suspend fun refresh(extraCodes: Set<String> = emptySet()): Boolean {
        val requested = (codes() + extraCodes).distinct()
        var complete = true
        // Network calls run outside the lock, so other repository calls are not blocked during a
        // refresh.
        val fetched = requested.associateWith { code ->
            val result = api.get(quotePath(code))
            // Only an offline result clears the flag. A reply without a usable quote just leaves
            // that code null.
            if (result.isOffline) complete = false
            result.okBody?.let { body -> CurrencyReplies.quote(code, body) }
        }
        // Every quote from this refresh shares one timestamp.
        val now = System.currentTimeMillis()
        val quotes = fetched
            .mapNotNull { (code, quote) -> quote?.let { code to CachedQuote(quote, now) } }
            .toMap()
        val images = withContext(Dispatchers.IO) {
            icons.fetch(quotes.values.mapNotNull { it.quote.icon }.distinct())
        }
        locked {
            // no signed-in session: leave the cache untouched
            if (SessionStore.current(context) == null) return@locked
            // merged onto the current state, so quotes and icons that arrived
            // while this refresh was running are kept
            val merged = state.value.quotes + quotes
            // the codes this refresh asked for that got no quote
            val missing = fetched.filterValues { quote -> quote == null }.keys
            state.value = state.value.copy(
                quotes = merged,
                failed = missing,
                offline = !complete,
                images = state.value.images + images,
            )
            // Written after publishing, so the file holds the same quotes as the state.
            quotesFile.writeAtomically(CurrencyCache.encode(merged))
        }
        return complete
    }

    /** The API's supported-currency list, or null when the fetch failed. */
    suspend fun supported(): List<SupportedCurrency>? =
        api.get("/currencies/supported-list").okBody?.let { body -> SupportedReplies.parse(body) }

    /**
     * Fetches [code]'s quote for its icon and persists the icon URL. A no-op
     * when [code] already has an icon; the quote itself is discarded.
     */
    suspend fun fetchIcon(code: String) {
        // Reads the published state without taking the lock.
        if (state.value.iconOf(code) != null) return
        val quote = api.get(quotePath(code)).okBody?.let { body -> CurrencyReplies.quote(code, body) }
            ?: return
        val icon = quote.icon ?: return
        val fetched = withContext(Dispatchers.IO) {
            icons.fetch(listOf(icon))
        }
        locked {
            val merged = state.value.iconUrls + (code to icon)
            state.value = state.value.copy(
                images = state.value.images + fetched,
                iconUrls = merged,
            )
            // Stored as a flat JSON object of code to URL, the shape readIconUrls reads back.
            iconUrlsFile.writeAtomically(JSONObject(merged).toString())
        }
    }

    /** Deletes the cached quotes, icon URLs and icons; the codes are kept. */
    suspend fun clear() = locked {
        // The codes file is not touched here.
        iconUrlsFile.delete()
        quotesFile.delete()
        icons.clear()
        state.value = state.value.copy(
            quotes = emptyMap(),
            failed = emptySet(),
            offline = false,
            images = emptyMap(),
            iconUrls = emptyMap(),
        )
    }

    /**
     * URLEncoder uses form encoding, which turns a space into "+". A path segment needs "%20", so
     * "a b" becomes "/currencies/a%20b".
     */
    private fun quotePath(code: String) =
        "/currencies/" + URLEncoder.encode(code, "UTF-8").replace("+", "%20")

    /**
     * Blank URLs are dropped, and malformed JSON yields an empty map instead of failing the first
     * load.
     */
    private fun readIconUrls(json: String): Map<String, String> = try {
        val obj = JSONObject(json)
        obj.keys().asSequence()
            .mapNotNull { key -> obj.optString(key).takeIf(String::isNotBlank)?.let { key to it } }
            .toMap()
    } catch (_: JSONException) {
        emptyMap()
    }

    /**
     * Runs on the IO dispatcher and reads the three files on first use, so every caller sees disk
     * state before its block runs. The block is not suspending, so it cannot wait on the network
     * while holding the mutex.
     */
    private suspend fun <T> locked(block: () -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (!loaded) {
                val codes = CurrencyCodes.parse(codesFile.readOrNull())
                val quotes = quotesFile.readOrNull()?.let(CurrencyCache::decode).orEmpty()
                val iconUrls = iconUrlsFile.readOrNull()?.let(::readIconUrls).orEmpty()
                // icons referenced by the cached quotes and by the saved icon URLs
                val liveIcons = (quotes.values.mapNotNull { it.quote.icon } + iconUrls.values)
                    .distinct()
                state.value = CurrencyData(
                    codes = codes,
                    quotes = quotes,
                    images = icons.cached(liveIcons),
                    iconUrls = iconUrls,
                )
                loaded = true
            }
            block()
        }
    }

    companion object {
        private const val QUOTES_FILE = "currencies.json"
        private const val CODES_FILE = "currency-codes.json"
        private const val ICON_URLS_FILE = "currency-icon-urls.json"
        private const val ICONS = "currency-icons"
        private const val ICON_SIZE = 64

        @Volatile
        private var instance: CurrencyRepository? = null

        /**
         * Double-checked with a volatile field, so at most one instance is created per process.
         */
        fun get(context: Context): CurrencyRepository =
            instance ?: synchronized(this) {
                instance ?: CurrencyRepository(context).also { instance = it }
            }
    }
}
