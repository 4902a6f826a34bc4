/*
 * Checks the push layer's rules and its notification path. These cover RichMarkup's tag filtering
 * and its colour and https parsing, and PushBridge's handling of tap intents, with PushTaps
 * holding a single pending tap. RichNotification is checked through Robolectric's
 * NotificationManager shadow. After each test PushBridge is detached and PushTaps is taken empty,
 * so no plugin or tap carries into the next test.
 */
package com.lantavo.app.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushRulesTest {
    @After fun detach() { PushBridge.attach(null); PushTaps.take() }

    @Test fun markupKeepsOnlySafeTagsAndEscapesTheRest() {
        // Tag names are lowercased and <br/> comes out as <br>. The stray closing </br> is
        // dropped.
        assertEquals("<b>B</b> <i>i</i> <u>u</u><br>x", RichMarkup.clean("<b>B</b> <I>i</I> <u>u</u><br/>x</br>"))
        // Kept tags lose all their attributes. The p and a tags are removed, but their text stays.
        assertEquals("Hi <b>link</b>", RichMarkup.clean("<p class=\"a\">Hi <a href=\"x\"><b onclick=\"y\">link</b></a></p>"))
        // Script and style elements are removed together with their content, whatever their case.
        assertEquals("abc", RichMarkup.clean("a<script>alert(1)</script>b<STYLE>p{}</STYLE>c"))
        assertEquals("1 &lt; 2 &gt; 0", RichMarkup.clean("1 < 2 > 0"))
        // A closing tag that is not the innermost is dropped; open tags close innermost first.
        assertEquals("<b><i>x</i></b>", RichMarkup.clean("<b><i>x</b>"))
        // plain turns <br> into a newline and removes tags. It decodes entities once, so
        // "&amp;lt;" becomes the literal text "&lt;".
        assertEquals("a\nb &lt; c", RichMarkup.plain("a<br>b &amp;lt; <b>c</b>"))
    }

    @Test fun fontNeedsAQuotedHexColourAndColoursGoOpaque() {
        // A three-digit colour is expanded digit by digit: #f0a becomes #ff00aa.
        assertEquals("<font color=\"#ff00aa\">x</font>", RichMarkup.clean("<font color=\"#f0a\">x</font>"))
        // Single quotes, a size-only font and a named colour each drop the font tag but keep its
        // text.
        assertEquals("y z w", RichMarkup.clean("<font color='#fff'>y</font> <font size=\"3\">z</font> <font color=\"red\">w</font>"))
        // The alpha byte is forced to FF and surrounding spaces are trimmed. A five-digit value or
        // one without # gives null.
        assertEquals(0xFFFF00AA.toInt(), RichMarkup.colorOf("#f0a"))
        assertEquals(0xFF112233.toInt(), RichMarkup.colorOf(" #112233 "))
        for (bad in listOf(null, "red", "#12345", "112233")) assertNull(bad, RichMarkup.colorOf(bad))
    }

    @Test fun onlyHttpsAddressesPass() {
        // The address is trimmed and the scheme is matched without regard to case, but returned as
        // written. Plain http, a relative path, an empty string or a space in the host gives null.
        assertEquals("https://x.example/a.png", RichMarkup.httpsOf(" https://x.example/a.png "))
        assertEquals("HTTPS://x.example/a", RichMarkup.httpsOf("HTTPS://x.example/a"))
        for (bad in listOf(null, "", "http://x.example/a.png", "/a.png", "https://bad host/")) assertNull(bad, RichMarkup.httpsOf(bad))
    }

    @Test fun tapIsKeptUntilAttachedAndItsExtrasRemoved() {
        PushBridge.attach(null) // no plugin left over from another test
        val tap = Intent().putExtra("notificationId", "n1").putExtra("kind", "news").putExtra("link", "/a").putExtra("other", "o")
        // With no plugin attached, the tap is stored in PushTaps. The notificationId, kind and
        // link extras are removed from the intent, while other extras stay.
        PushBridge.handleIntent(tap)
        assertFalse(tap.hasExtra("notificationId") || tap.hasExtra("kind") || tap.hasExtra("link"))
        assertTrue(tap.hasExtra("other"))
        // A later tap replaces the stored one. take hands it out once and then returns null.
        PushBridge.handleIntent(Intent().putExtra("link", "/b")) // only the latest tap is kept
        assertEquals("/b", PushTaps.take()!!.getString("link"))
        assertNull(PushTaps.take())
    }

    @Test fun richNotificationUsesPayloadColourCleanBodyAndTapExtras() {
        val ctx = RuntimeEnvironment.getApplication()
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // An empty title and body post no notification.
        RichNotification.show(ctx, mapOf("title" to "", "body" to ""))
        assertEquals(0, nm.allNotifications.size)
        // richBody is cleaned and then flattened to "Hi there" as EXTRA_TEXT, and footer becomes
        // the sub text. "#f0a" becomes 0xFFFF00AA, and the notification id is "n1".hashCode(). The
        // content intent carries notificationId and link but gets no kind extra.
        RichNotification.show(ctx, mapOf("title" to "T", "body" to "plain", "richBody" to "<b>Hi</b><script>x</script> there",
            "color" to "#f0a", "footer" to "F", "notificationId" to "n1", "link" to "/x", "image" to "http://x.example/a.png"))
        val n = nm.getNotification("n1".hashCode())
        assertEquals("Hi there", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("F", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        assertEquals(0xFFFF00AA.toInt(), n.color)
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals("n1", intent.getStringExtra("notificationId"))
        assertEquals("/x", intent.getStringExtra("link"))
        assertFalse(intent.hasExtra("kind"))
    }
}
