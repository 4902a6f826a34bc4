package com.lantavo.app.bridge

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.lantavo.app.MainActivity
import com.lantavo.app.R
import com.lantavo.app.widgets.core.ImageCache
import com.lantavo.app.widgets.core.ImageShape

/**
 * Pins a mini-app as a launcher shortcut that opens [MainActivity] with the
 * mini-app id in [EXTRA].
 */
object MiniAppShortcut {

	/** Intent extra carrying the mini-app id. */
	const val EXTRA = "miniApp"

	/** Shortcut-id namespace for mini-app pins. */
	const val ID_PREFIX = "mini-app-"

	/** Folder the icon cache stores mini-app icons in. */
	private const val ICON_FOLDER = "mini-app-icons"

	/**
	 * Edge length handed to the icon cache for each fetched icon.
	 */
	private const val ICON_SIZE = 192

	/** Mini-app ids are safe URL path segments; anything else is dropped before use. */
	private val APP_ID = Regex("^[\\w.-]{1,100}$")

	/** Safe mini-app id from the launch intent, or null when absent or malformed. */
	fun appIdOf(value: String?): String? =
		value?.trim()?.takeIf { APP_ID.matches(it) }

	/** The stable shortcut id for a mini-app. */
	fun shortcutId(appId: String): String = ID_PREFIX + appId

	/**
	 * Requests pinning [appId] with [name] to the launcher. Returns false when the
	 * launcher doesn't support pinning. The launcher may show its own confirmation,
	 * so this is "requested", not "added".
	 */
	fun pin(context: Context, appId: String, name: String, iconUrl: String): Boolean {
		// Checked first so no icon is fetched when pinning can't happen.
		if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) return false

		// The id depends only on the app id, so pinning the same mini-app again reuses the same
		// shortcut id.
		val shortcut = ShortcutInfoCompat.Builder(context, shortcutId(appId))
			.setShortLabel(name.ifBlank { context.getString(R.string.app_name) })
			.setIcon(icon(context, iconUrl))
			.setIntent(
				Intent(context, MainActivity::class.java)
					.setAction(Intent.ACTION_MAIN)
					.putExtra(EXTRA, appId),
			)
			.build()

		// With a null callback, nothing reports whether the user accepted the launcher's prompt.
		return ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
	}

	/** The icon at [iconUrl] as a rounded bitmap; the launcher icon when it can't load. */
	private fun icon(context: Context, iconUrl: String): IconCompat {
		// A blank URL becomes an empty list, so nothing is fetched and the launcher icon is used.
		val bitmap: Bitmap? = ImageCache(context, ICON_FOLDER, ICON_SIZE, ImageShape.ROUNDED)
			.fetch(listOf(iconUrl).filter { it.isNotBlank() })
			.values
			.firstOrNull()

		return bitmap?.let { IconCompat.createWithBitmap(it) }
			?: IconCompat.createWithResource(context, R.mipmap.ic_launcher)
	}
}
