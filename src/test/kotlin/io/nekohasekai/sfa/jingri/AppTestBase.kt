/*
 * Base class for the screen tests. Before each test, it copies the stub server data into a
 * temporary folder, serves it, and stores the server's URLs in the app's "jingri" preferences.
 * After each test, it tears down every service and activity it made and stops the server. Its
 * helpers launch and restart the activity, run the service the app asked for, wait for texts,
 * click, log in directly over HTTP and edit the server's account data.
 */
package io.nekohasekai.sfa.jingri

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import io.nekohasekai.sfa.bg.BoxService
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import stubs.server.ApiServer

/** Starts the API server replacement on a copy of its data and points the app at it. */
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()

    /**
     * Tests rewrite files here while the server runs, and later requests see the change.
     */
    lateinit var data: File
    lateinit var server: ApiServer
    /**
     * Every activity and service made through the helpers is kept here, so stopAll can end them.
     */
    private val controllers = mutableListOf<ActivityController<JingRiActivity>>()
    private val services = mutableListOf<ServiceController<BoxService>>()
    val app: Context get() = ApplicationProvider.getApplicationContext()
    val preferences: SharedPreferences get() = app.getSharedPreferences("jingri", Context.MODE_PRIVATE)

    @Before
    fun startServer() {
        data = folder.newFolder("data")
        File("stubs/server/data").copyRecursively(data)
        server = ApiServer(data).start()
        preferences.edit().putString("api", server.url).putString("notice_url", server.url + "/.well-known/service-notices.json")
            .putString("check_url", server.url + "/generate_204").commit()
        // A null prepare result means VPN consent is already given; a test that wants the consent
        // screen sets an intent instead.
        ShadowVpnService.setPrepareResult(null)
        // Notifications start out allowed; a test that needs the permission request denies the
        // permission again.
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Compose's global snapshot dispatcher lives across tests in one sandbox, and Robolectric drops
     * the main looper's queue between tests: a dispatch left queued would never run, so every later
     * test would wait for idle forever. The looper is drained before and after the teardown.
     */
    @After
    fun stopAll() {
        idleMain()
        // Destroying the service stops its tunnel, so the companion's status is Stopped again.
        // Otherwise a later test in the same sandbox could have its start ignored.
        services.forEach { it.destroy() }
        controllers.forEach { it.pause().stop().destroy() }
        idleMain()
        server.stop()
    }

    fun launch(): JingRiActivity = Robolectric.buildActivity(JingRiActivity::class.java).setup().also { controllers += it }.get()

    /** The host's part: runs the service that the app started, as Android would. */
    fun runStartedService(): ServiceController<BoxService> {
        // The start request may come after background work, so this waits until one is recorded
        // before taking it.
        eventually { shadowOf(app as Application).peekNextStartedService() != null }
        val intent = shadowOf(app as Application).nextStartedService
        // create() runs onCreate, which registers the stop receiver; startCommand then runs
        // onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(BoxService::class.java, intent).create().startCommand(0, 1).also { services += it }
    }

    /** Replaces the activity with a new one, as after a restart; saved preferences stay. */
    fun restart(): JingRiActivity {
        // Throws when no activity was launched. The preferences and the service's companion state
        // outlive the old activity.
        controllers.removeLast().pause().stop().destroy()
        return launch()
    }

    /**
     * With substring false, only the whole text matches.
     */
    fun waitFor(text: String, substring: Boolean = false) = waitFor(hasText(text, substring), "\"$text\"")

    fun waitFor(matcher: SemanticsMatcher, what: String = matcher.description) = try {
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (error: Throwable) {
        val shown = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
        throw AssertionError("$what not shown; the screen shows $shown", error)
    }

    /** Waits for a condition outside the screen, letting the app's main thread run meanwhile. */
    fun eventually(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // Idling inside each poll lets the app's posted main-thread work run before the condition
        // is checked again.
        compose.waitForIdle()
        condition()
    }

    /** Clicks the text's node once it is enabled, scrolled into the window. */
    fun click(text: String) {
        waitFor(hasText(text) and isEnabled(), "enabled \"$text\"")
        // onNodeWithText fails if more than one node carries this text.
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** A token the server gave for the demo account, saved as a remembered login would be. */
    fun savedLogin(): String {
        val response = java.net.URL(server.url + "/api/v1/app/auth/login").openConnection() as java.net.HttpURLConnection
        response.requestMethod = "POST"
        response.doOutput = true
        response.outputStream.use { it.write("""{"email":"demo@example.com","password":"demo-pass"}""".toByteArray()) }
        // The token field of the login response is stored under "token", where a saved login is
        // expected, as StartTest relies on.
        val token = org.json.JSONObject(response.inputStream.readBytes().decodeToString()).getString("token")
        preferences.edit().putString("token", token).commit()
        return token
    }

    /** Starts with a saved login and waits for the account on the dashboard. */
    fun dashboard(): JingRiActivity {
        savedLogin()
        return launch().also { waitFor("demo@example.com") }
    }

    /** Writes one field of an account in the server's data, as an operator would. */
    fun editAccount(email: String, key: String, value: Any) {
        val file = File(data, "accounts.json")
        val accounts = org.json.JSONArray(file.readText())
        (0 until accounts.length()).map { accounts.getJSONObject(it) }.first { it.getString("email") == email }.put(key, value)
        file.writeText(accounts.toString())
    }

    /**
     * Runs every task now queued on the main looper.
     */
    fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
}
