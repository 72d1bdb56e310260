/*
 * Covers connecting and disconnecting. The dashboard asks for notification and VPN consent, writes
 * a profile from the server's config, and asks the system to start BoxService, which
 * runStartedService then runs as Android would. Tests change the server data, preferences,
 * permissions or the saved config to reach each refusal and failure. They then check the status
 * and message texts, the saved config and whether a service start was requested.
 */
package io.nekohasekai.sfa.jingri

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class ConnectionTest : AppTestBase() {
    /**
     * Parses the selected profile's config file as JSON; the !! fails the test when nothing is
     * selected.
     */
    private fun savedConfig() = JSONObject(File(ProfileManager.get(Settings.selectedProfile)!!.typed.path).readText())

    @Test
    fun connectRunsServerConfigAndDisconnectStops() {
        dashboard()
        click("连接所选线路")
        waitFor("正在连接…")
        runStartedService()
        waitFor("已连接 · 自动选择")
        waitFor("连接成功，互联网可用。")
        val config = savedConfig()
        assertEquals("jp.nodes.example", config.getJSONArray("outbounds").getJSONObject(0).getString("server"))
        assertEquals(2, config.getJSONObject("route").getJSONArray("rules").length())
        // The proxy-mode choice is locked while connected.
        compose.onNodeWithText("○ 全局代理").assertIsNotEnabled()
        restart()
        // After a restart, the new activity still shows connected, since the service and its
        // companion status outlive the activity.
        waitFor("已连接 · 自动选择")
        click("断开连接")
        waitFor("连接所选线路")
        waitFor("未连接")

        click("○ 全局代理")
        click("连接所选线路")
        runStartedService()
        waitFor("已连接 · 自动选择")
        // Connecting again in global mode rewrites the one profile rather than adding another, and
        // global mode leaves no route rules where there were two before.
        assertEquals(1, ProfileManager.list().size)
        assertEquals(0, savedConfig().getJSONObject("route").getJSONArray("rules").length())
    }

    @Test
    fun statusNamesLastNodeOrRouteWhenRouteIsNotListed() {
        val nodes = File(data, "nodes.json")
        // With the first directory entry removed, the status names a node from the directory; with
        // an empty directory, it falls back to the route id.
        nodes.writeText(org.json.JSONArray(nodes.readText()).apply { remove(0) }.toString())
        dashboard()
        click("连接所选线路")
        runStartedService()
        waitFor("已连接 · 洛杉矶")
        nodes.writeText("[]")
        click("刷新")
        waitFor("已连接 · auto")
    }

    @Test
    fun notificationPermissionIsAskedFirst() {
        shadowOf(app as Application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = dashboard()
        click("连接所选线路")
        eventually { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        assertNull(shadowOf(app as Application).peekNextStartedService())
        // -1 is PackageManager.PERMISSION_DENIED, and the service is still started after the
        // refusal.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        runStartedService()
        waitFor("已连接 · 自动选择")
    }

    @Test
    fun speedRouteWithoutBalanceIsRefused() {
        File(data, "notice.json").delete()
        editAccount("demo@example.com", "speed_remaining_bytes", 0)
        // With zero speed balance and the speed route saved, the connect is refused before any
        // service start is requested.
        preferences.edit().putString("route_region", "speed").commit()
        dashboard()
        click("连接所选线路")
        waitFor("高速流量不足，请先在网站充值；本次不会建立连接。")
        assertNull(shadowOf(app as Application).peekNextStartedService())
    }

    @Test
    fun accountMadeInactiveOnServerIsRefused() {
        File(data, "notice.json").delete()
        dashboard()
        // The account turns inactive only after the dashboard has loaded it, so the refusal comes
        // from a check made at connect time.
        editAccount("demo@example.com", "active", false)
        click("连接所选线路")
        waitFor("订阅未生效，暂时无法连接。")
    }

    @Test
    fun revokedTokenLogsOut() {
        val token = savedLogin()
        launch()
        waitFor("demo@example.com")
        (URL(server.url + "/api/v1/logout").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer $token")
            assertEquals(200, responseCode)
        }
        click("连接所选线路")
        waitFor("连接星桥")
    }

    @Test
    fun refusedVpnConsentStops() {
        // prepare() now returns an intent, so connecting must open the consent screen; answering
        // it with RESULT_CANCELED ends the attempt.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        val activity = dashboard()
        click("连接所选线路")
        waitFor("正在连接…")
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        waitFor("需要 VPN 权限。")
        waitFor("连接所选线路")
        assertNull(shadowOf(app as Application).peekNextStartedService())
    }

    @Test
    fun serviceFailureShowsItsMessage() {
        dashboard()
        click("连接所选线路")
        eventually { shadowOf(app as Application).peekNextStartedService() != null }
        // The config is overwritten after the start was requested and before the service runs, so
        // the engine fails on it.
        File(ProfileManager.get(Settings.selectedProfile)!!.typed.path).writeText("not a config")
        runStartedService()
        // The expected text is org.json's own message for the same input, carried through
        // onServiceAlert.
        waitFor(runCatching { JSONObject("not a config") }.exceptionOrNull()!!.message!!)
        waitFor("连接所选线路")
    }

    @Test
    fun failedConnectivityCheckShowsCodeOrError() {
        preferences.edit().putString("check_url", server.url + "/nothing-here").commit()
        dashboard()
        click("连接所选线路")
        runStartedService()
        waitFor("VPN 已连接，但网络检测返回 HTTP 404。")
        click("断开连接")
        preferences.edit().putString("check_url", "http://127.0.0.1:1/generate_204").commit()
        click("连接所选线路")
        runStartedService()
        // The error text after the prefix varies, so only the prefix is matched.
        waitFor("VPN 已连接，但互联网检测失败：", substring = true)
    }

    @Test
    fun logoutWhileConnectedStopsService() {
        dashboard()
        click("连接所选线路")
        runStartedService()
        waitFor("已连接 · 自动选择")
        click("退出登录")
        waitFor("连接星桥")
        // Polled, because the stop reaches the service through a broadcast.
        eventually { BoxService.status == Status.Stopped }
    }
}
