/*
 * Each test checks one ChannelHandler role around Firebase sign-in or Kotlin flows. The roles are:
 * provider parameters packed into the sign-in bundle; a sign-in link opened from the IdP or
 * reCAPTCHA activity in a custom tab, in a browser, or not at all; the auth language replacing the
 * action-code settings' language; a reCAPTCHA config turned into a cached client task; and flows
 * that chain start actions, emit running totals and stop at a failing value. The shared fixtures
 * are a default-named app and an already finished task holding the link.
 */
package app.dispatch

import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import com.google.android.gms.internal.firebase_auth_api.zzahk
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.recaptcha.RecaptchaTasksClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.internal.GenericIdpActivity
import com.google.firebase.auth.internal.RecaptchaActivity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInAndFlowRolesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A default-named app with the API key that providerParametersFillTheBundle expects back.
     */
    private val app = u1.g_2(context, "[DEFAULT]", "api-key")
    /**
     * The task is already finished, so the started intent can be checked right after onComplete.
     */
    private val link: Task<Any?> = Tasks.forResult(Uri.parse("https://example.org/signin"))

    private fun browser(customTabs: Boolean) {
        val packages = shadowOf(context.packageManager)
        // A VIEW resolver stands for a browser, and the custom tabs resolver is added only on
        // request; a test that never calls browser has no browser at all.
        packages.addResolveInfoForIntent(Intent("android.intent.action.VIEW"), ResolveInfo())
        if (customTabs) packages.addResolveInfoForIntent(Intent("android.support.customtabs.action.CustomTabsService"), ResolveInfo())
    }

    @Test
    fun providerParametersFillTheBundle() {
        // tenantId and the value set in B come back under the tenant and custom auth domain keys.
        val auth = FirebaseAuth.getInstance(app).apply { tenantId = "tenant"; B = "auth.example.org" }
        val provider = ChannelHandler("google.com", auth)
        provider.putParameters(mapOf("prompt" to "consent"))
        val bundle = provider.first as Bundle
        assertEquals("api-key", bundle.getString("com.google.firebase.auth.KEY_API_KEY"))
        assertEquals("google.com", bundle.getString("com.google.firebase.auth.KEY_PROVIDER_ID"))
        assertEquals("tenant", bundle.getString("com.google.firebase.auth.KEY_TENANT_ID"))
        assertEquals("[DEFAULT]", bundle.getString("com.google.firebase.auth.KEY_FIREBASE_APP_NAME"))
        assertEquals("auth.example.org", bundle.getString("com.google.firebase.auth.KEY_CUSTOM_AUTH_DOMAIN"))
        val custom = bundle.getBundle("com.google.firebase.auth.KEY_PROVIDER_CUSTOM_PARAMS")!!
        assertEquals("consent", custom.getString("prompt"))

        // Entries are put in map order: hd is written before the non-string 1 fails, so the
        // failure leaves hd in the bundle.
        assertTrue(runCatching { provider.putParameters(mapOf("hd" to "example.org", "n" to 1)) }.isFailure)
        assertEquals("example.org", custom.getString("hd"))
    }

    /** The sign-in link of a finished task, opened from a new activity of the given type. */
    private fun <A : Activity> openLink(type: Class<A>, variant: Int): A =
        Robolectric.buildActivity(type).setup().get().also { ChannelHandler(variant, it, "app-id").onComplete(link) }

    @Test
    fun theSignInLinkOpensInACustomTab() {
        browser(customTabs = true)
        // Variant 11 opens the link from GenericIdpActivity; with custom tabs, the started intent
        // holds the link and a session extra.
        val tab = shadowOf(openLink(GenericIdpActivity::class.java, 11)).nextStartedActivity
        assertEquals(link.result, tab.data)
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))

        // Variant 13 opens the link from RecaptchaActivity; the equality check on flags requires
        // exactly NO_HISTORY and NEW_TASK.
        val started = shadowOf(openLink(RecaptchaActivity::class.java, 13)).nextStartedActivity
        assertEquals(link.result, started.data)
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK, started.flags)
    }

    @Test
    fun withoutCustomTabsABrowserOpensTheLink() {
        browser(customTabs = false)
        // Without custom tabs, a plain ACTION_VIEW is started, carrying the app id given to
        // ChannelHandler.
        val started = shadowOf(openLink(GenericIdpActivity::class.java, 11)).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("app-id", started.getStringExtra("com.android.browser.application_id"))
    }

    @Test
    fun withoutABrowserTheFlowEnds() {
        // With no browser at all, the activity finishes itself with RESULT_CANCELED instead of
        // starting anything.
        val recaptcha = openLink(RecaptchaActivity::class.java, 13)
        assertTrue(recaptcha.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recaptcha).resultCode)
    }

    @Test
    fun theAuthLanguageOverridesTheSettings() {
        val auth = FirebaseAuth.getInstance(app)
        // The value set in i must replace the settings' o, so en becomes de.
        auth.i = "de"
        val sent = Tasks.forResult<Any?>("sent")
        auth.e = object : FirebaseAuth.ApiClient() {
            // Returns sent only for auth.a and the code oob-code, so the assertSame below proves
            // that then passed both through.
            override fun zza(app: u1.g_2, settings: x1.b_2, code: String?) =
                if (app === auth.a && code == "oob-code") sent else Tasks.forException(Exception("wrong call"))
        }
        val settings = x1.b_2().apply { o = "en" }
        val answer = ChannelHandler(10, settings, x1.o_2("[DEFAULT]")).then(Tasks.forResult(x1.p_2("oob-code")))
        assertSame(sent, answer)
        assertEquals("de", settings.o)
    }

    @Test
    fun theRecaptchaConfigBecomesAClientTask() {
        val cache = S1.H_2(app)
        val handler = ChannelHandler(12, "tenant", cache)
        // Gives the error message of the task that then returns.
        fun error(task: Task<Any?>) = (handler.then(task) as Task<*>).exception!!.message

        // A failed config task passes its own message through unchanged.
        assertEquals("boom", error(Tasks.forException(Exception("boom"))))
        // An empty site key gives an error that names the tenant.
        assertEquals("No Recaptcha Enterprise siteKey configured for tenant/project tenant", error(Tasks.forResult(zzahk(""))))
        // A key path that ends at keys has no key name, so its format is refused.
        assertEquals("Invalid siteKey format projects/p/keys", error(Tasks.forResult(zzahk("projects/p/keys"))))

        val config = zzahk("projects/p/keys/site-key")
        val client = handler.then(Tasks.forResult(config)) as Task<*>
        // The site key is the last path segment: projects/p/keys/site-key gives site-key.
        assertEquals("site-key", (client.result as RecaptchaTasksClient).siteKey)
        // The client task is cached under the tenant, and the config is kept alongside it.
        assertSame(client, cache.b["tenant"])
        assertSame(config, cache.c_2)
    }

    /**
     * Returns its argument unchanged; it exists only to give the lambda the suspend FlowCollector
     * type.
     */
    private fun start(action: suspend FlowCollector<Any?>.() -> Unit) = action

    /**
     * Variant 16 runs its start action and then the flow after it, giving 1, then 2 and 3, then
     * nothing more.
     */
    private val numbers = ChannelHandler(16, start { emit(1) }, ChannelHandler(16, start { emit(2); emit(3) }, emptyFlow<Any?>()))

    /**
     * Collects inside runBlocking into a fresh list, so each call replays the flow from the start.
     */
    private fun collect(flow: ChannelHandler): List<Any?> = ArrayList<Any?>().also { runBlocking { flow.collect { value -> it.add(value) } } }

    @Test
    fun flowsStartReduceAndTakeWhile() {
        assertEquals(listOf(1, 2, 3), collect(numbers))
        val sum: suspend (Any?, Any?) -> Any? = { a, b -> a as Int + b as Int }
        // Variant 17 emits running totals: 1, then 1+2=3, then 3+3=6.
        assertEquals(listOf(1, 3, 6), collect(ChannelHandler(17, numbers, sum)))
        val small: suspend (Any?) -> Boolean = { (it as Int) < 3 }
        // Variant 18 stops at the first value that fails the predicate: 3 ends the flow and is not
        // emitted.
        assertEquals(listOf(1, 2), collect(ChannelHandler(18, numbers, small)))
    }

    @Test
    fun anAbortOfAnotherCollectorGoesOnUp() {
        // The predicate never fails, so nothing in variant 18 itself can end the flow.
        val small: suspend (Any?) -> Boolean = { true }
        val other = A3.a_2(Any())
        val thrown = runCatching { runBlocking { ChannelHandler(18, numbers, small).collect { throw other } } }.exceptionOrNull()
        // The very object the collector threw comes out, neither replaced nor absorbed.
        assertSame(other, thrown)
    }
}
