/*
 * Each test checks one role of ChannelHandler, chosen by its constructor arguments. The roles are:
 * key events sent to the Dart side with its handled answer passed back, products parsed from JSON,
 * billing log entries wrapped and handed to the transport runtime or dropped when no encoding is
 * supported, backends read from the manifest, a creation context, and typeface results delivered
 * on the main looper. One test also checks dead-key combining.
 */
package app.dispatch

import android.os.Handler
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import com.google.android.datatransport.Encoding
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.gms.internal.play_billing.zzjz
import com.google.android.gms.internal.play_billing.zzkd
import com.google.android.gms.internal.play_billing.zzks
import com.google.android.gms.internal.play_billing.zzku
import com.google.android.gms.internal.play_billing.zzlk
import com.google.android.gms.internal.play_billing.zzlq
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryRolesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun keyEventsGoToTheDartSideAndItsAnswerComesBack() {
        // Every message sent is kept, and the reply is built at the moment of sending, so handled
        // is read then; flipping it before the keyup changes that answer.
        val sent = ArrayList<Map<*, *>>()
        var handled = true
        val keys = ChannelHandler(Q0.i_2(B1.l_2 { sent.add(it as Map<*, *>); mapOf("handled" to handled) }))

        val down = T.b_2(0)
        // The fifth argument is the repeat count, so the message must carry repeatCount 2; the
        // character a comes from KEYCODE_A with no modifiers.
        keys.a(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 2), down)
        assertEquals(true, down.handled)
        // Only these five fields are compared, so any other fields in the message do not matter.
        assertEquals(mapOf("type" to "keydown", "keymap" to "android", "keyCode" to KeyEvent.KEYCODE_A, "character" to "a", "repeatCount" to 2),
            sent[0].filterKeys { it in setOf("type", "keymap", "keyCode", "character", "repeatCount") })

        handled = false
        val up = T.b_2(0)
        keys.a(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A), up)
        assertEquals("keyup", sent[1]["type"])
        // The Dart side answered handled false, and that answer reaches this result.
        assertEquals(false, up.handled)

        val multiple = T.b_2(0)
        keys.a(KeyEvent(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A), multiple)
        // ACTION_MULTIPLE is never sent: sent stays at two messages and the result reports not
        // handled.
        assertEquals(false, multiple.handled)
        assertEquals(2, sent.size)
    }

    @Test
    fun aDeadKeyCombinesWithTheNextCharacter() {
        val combiner = M1.I_2()
        // The COMBINING_ACCENT bit marks the code as a dead key, which is held rather than
        // returned.
        combiner.a('`'.code or KeyCharacterMap.COMBINING_ACCENT)
        // The held grave accent plus a gives à; the accent is then used up, so the next a stays a.
        assertEquals('à', combiner.a('a'.code))
        assertEquals('a', combiner.a('a'.code))
    }

    @Test
    fun productsAreParsedFromJson() {
        // Only object entries become products: the bare 3 is skipped, leaving month and year in
        // their order.
        val products = ChannelHandler("""{"products":[{"id":"month"},3,{"id":"year"}]}""").second as List<*>
        assertEquals(listOf("month", "year"), products.map { (it as Product).item.getString("id") })
        // A missing products key gives an empty list, while malformed JSON throws JSONException
        // out of the constructor.
        assertEquals(emptyList<Any>(), ChannelHandler("{}").second)
        assertTrue(runCatching { ChannelHandler("{products") }.exceptionOrNull() is JSONException)
    }

    @Test
    fun billingLogsReachTheTransportRuntime() {
        val info = zzku.zzc().zzn("7.1.1").zzf() as zzku
        val logger = ChannelHandler(context, info)
        val runtime = w0.n.a()
        // Cleared first so that only this test's records are compared.
        runtime.received.clear()
        val entry = zzjz.zzc().zzn(3).zzf() as zzjz
        val outcome = zzkd.zzc().zzn(4).zzf() as zzkd
        val summary = zzlq.zzc().zzf() as zzlq

        logger.logEntry(entry)
        // Null entries and null outcomes are dropped, so six calls give four wrapped records.
        logger.logEntry(null)
        logger.logOutcome(outcome)
        logger.logOutcome(null)
        // The code 5 stays with the logger, so the summary logged next is wrapped with the coded
        // info as well.
        logger.logEntryWithCode(entry, 5)
        logger.logSummary(summary)

        // The expected coded info, rebuilt from info with the 5 that logEntryWithCode was given.
        val withCode = (info.zzn() as zzks).zza(5).zzf() as zzku
        assertEquals(listOf(
            zzlk.zzc().zzo(info).zza(entry).zzf(),
            zzlk.zzc().zzo(info).zzm(outcome).zzf(),
            zzlk.zzc().zzo(withCode).zza(entry).zzf(),
            zzlk.zzc().zzo(withCode).zzp(summary).zzf(),
        ), runtime.received)
    }

    @Test
    fun anUnsupportedEncodingDropsTheEvents() {
        w0.n.b(context)
        val runtime = w0.n.a()
        // With no encoding left, the logEntry below must reach nothing; the finally block adds
        // proto back so later tests still log.
        runtime.encodings.clear()
        runtime.received.clear()
        try {
            val logger = ChannelHandler(context, zzku.zzc().zzf() as zzku)
            assertTrue((logger.second as T.b_2).b)
            logger.logEntry(zzjz.zzc().zzf() as zzjz)
            assertTrue(runtime.received.isEmpty())
        } finally {
            runtime.encodings.add(Encoding.of("proto"))
        }
    }

    @Test
    fun theBackendRegistryReadsTheManifest() {
        val registry = ChannelHandler(context)
        // The manifest's cct entry yields its factory, while a name that is absent, such as
        // firelog, gives null instead of an error.
        assertTrue(registry.getBackendFactory("cct") is CctBackendFactory)
        assertNull(registry.getBackendFactory("firelog"))
    }

    @Test
    fun getAnswersTheCreationContext() {
        val clocks = D0.e()
        val creation = ChannelHandler(8, h2.c(context), clocks).get() as x0.e
        // The context comes through as the same instance.
        assertSame(context, creation.context)
        // Only a non-negative reading is checked, because the clock's value varies from run to
        // run.
        assertTrue(creation.clock.getTime() >= 0)
    }

    @Test
    fun typefaceResultsRunTheMatchingCallbackMember() {
        val got = ArrayList<Any?>()
        val callback = object : r2.k_2 {
            override fun a(value: Any?) { got.add(value) }
            override fun b(code: Int) { got.add(code) }
        }
        val dispatcher = ChannelHandler(y.a_2(Handler(Looper.getMainLooper())), callback, 5, false)
        dispatcher.dispatchResult(z.g_2("typeface", 0))
        // A null value with a code goes to b, while a value goes to a.
        dispatcher.dispatchResult(z.g_2(null, -3))
        // Delivery is posted to the main looper, so nothing arrives until that looper is idled.
        assertTrue(got.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        // Posting order is kept: the typeface first, then the code -3.
        assertEquals(listOf("typeface", -3), got)
    }
}
