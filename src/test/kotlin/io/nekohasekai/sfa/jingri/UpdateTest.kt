/*
 * Checks the app's update flow under Robolectric: the launch announcement, the manual check, and
 * downloading, verifying and handing a package to the installer. Tests shape the server's answer
 * by editing files in data, which the server rereads on every request.
 */
package io.nekohasekai.sfa.jingri

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTestBase() {
    /**
     * Version 1.3.1 is reported as current, so this reply offers nothing newer.
     */
    private fun noUpdate() = File(data, "update.json").writeText("""{"version": "1.3.1", "version_code": 801, "notes": "", "file": "jingri-1.4.0.apk"}""")

    private val sessions get() = app.packageManager.packageInstaller.allSessions

    @Test
    fun startAnnouncesNewerVersion() {
        launch()
        waitFor("发现新版本 1.4.0，可在账户页立即更新。")
    }

    @Test
    fun startWithoutNewerVersionSaysNothing() {
        noUpdate()
        launch()
        // Waiting for the request keeps the absence check below from passing just because no reply
        // has come yet.
        eventually { "GET /api/client/update" in server.log }
        idleMain()
        waitFor("连接星桥")
        assertTrue(compose.onAllNodesWithText("发现新版本", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun manualCheckReportsUpToDateOrFailure() {
        noUpdate()
        dashboard()
        click("检查更新")
        waitFor("当前已是最新版本 1.3.1。")
        // Without update.json the server's read throws and its catch-all answers 500.
        File(data, "update.json").delete()
        click("检查更新")
        waitFor("检查更新失败，请稍后重试。(HTTP 500)")
    }

    @Test
    fun installDownloadsChecksAndHandsToInstaller() {
        dashboard()
        waitFor("发现新版本 1.4.0")
        waitFor("改进线路切换速度。")
        // Holds the server (one handler thread) with a request whose body never comes, so the
        // download waits and the running state can be seen.
        Socket("127.0.0.1", server.port).use { socket ->
            socket.getOutputStream().write("POST /api/v1/app/auth/login HTTP/1.1\r\nHost: x\r\nContent-Length: 99\r\n\r\n".toByteArray())
            eventually { "POST /api/v1/app/auth/login" in server.log }
            click("立即更新")
            waitFor("正在下载并校验…")
            compose.onNodeWithText("正在下载并校验…").assertIsNotEnabled()
        }
        // Closing the socket frees the handler blocked reading that body, so the download can
        // finish.
        waitFor("立即更新")
        assertEquals(1, sessions.size)
    }

    @Test
    fun packageThatFailsTheCheckIsNotInstalled() {
        dashboard()
        waitFor("立即更新")
        // The hash sent with the earlier check covers the file before this append, but /packages/
        // serves the file as it is now.
        File(data, "packages/jingri-1.4.0.apk").appendText("tampered")
        click("立即更新")
        waitFor("更新包校验失败，未安装。")
        assertEquals(0, sessions.size)
    }
}
