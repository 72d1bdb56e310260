/*
 * Runs the app's main activity once under Robolectric with native graphics, as a manual launcher
 * rather than an assertion test. It starts the API server replacement on stubs/server/data and
 * points the app's "jingri" preferences at it. It then builds the activity and prints every text
 * node on the screen. Last, it copies the window into a bitmap, writes that as a PNG and stops the
 * server.
 */
package io.nekohasekai.sfa.jingri

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.server.ApiServer

/**
 * Starts JingRiActivity in Robolectric, its host here, against the API server replacement, and
 * does the host's part: prints the texts on the screen and saves a PNG of it as
 * target/screenshots/jingri.png. Run with `mvn -q test -Dtest=JingRiLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JingRiLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        // The port comes from the port system property and defaults to 0; the URLs stored next use
        // the server's url as reported after start.
        val server = ApiServer(File("stubs/server/data"), System.getProperty("port", "0").toInt()).start()
        println("API server replacement on ${server.url}")
        // commit() writes synchronously, so the three URLs are stored before the activity is
        // built.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("jingri", Context.MODE_PRIVATE).edit()
            .putString("api", server.url).putString("notice_url", server.url + "/.well-known/service-notices.json")
            .putString("check_url", server.url + "/generate_204").commit()
        val activity = Robolectric.buildActivity(JingRiActivity::class.java).setup().get()
        compose.waitForIdle()
        // The unmerged tree lists each text node on its own, and a node's texts are joined with
        // spaces.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
        val window = activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // The result callback goes to the main looper, which is drained next so the request
        // completes before the bitmap is compressed.
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        val file = File("target/screenshots/jingri.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${bitmap.width}x${bitmap.height}: ${file.path}")
        server.stop()
    }
}
