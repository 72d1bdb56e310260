/*
 * Checks the dashboard against the server's account and node data. It covers the plan, expiry and
 * balance texts, the inactive-account warning, manual refresh and timed reload, proxy mode, route
 * choice, the directory fallback, the speed switch, and the subscription and contact links.
 * Choices are expected to survive restart().
 */
package io.nekohasekai.sfa.jingri

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardTest : AppTestBase() {
    @Test
    fun accountShowsServerValues() {
        dashboard()
        waitFor("套餐：标准版")
        // The account's end time is in seconds and is formatted in the test's own default locale
        // and zone, with the pattern the app uses.
        waitFor("有效期：" + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(1798761600L * 1000)))
        waitFor("高速余额：1.5 GiB")
        waitFor("连接所选线路")
        compose.onNodeWithText("连接所选线路").assertIsEnabled()
    }

    @Test
    fun inactiveAccountWarnsAndCannotConnect() {
        editAccount("demo@example.com", "active", false)
        dashboard()
        waitFor("当前没有有效订阅，请先在网站控制台解锁。")
        waitFor("连接所选线路")
        compose.onNodeWithText("连接所选线路").assertIsNotEnabled()
    }

    @Test
    fun refreshAndPollingReloadUntilLogout() {
        dashboard()
        editAccount("demo@example.com", "plan_name", "专业版")
        click("刷新")
        waitFor("套餐：专业版")
        editAccount("demo@example.com", "plan_name", "家庭版")
        // Advancing the main looper's clock by 31 seconds lets the timed reload run without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        waitFor("套餐：家庭版")
        click("退出登录")
        waitFor("连接星桥")
        val calls = server.log.count { it == "GET /api/v1/app/account" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(95))
        compose.waitForIdle()
        // After logout, 95 more seconds must bring no further account request.
        assertEquals(calls, server.log.count { it == "GET /api/v1/app/account" })
    }

    @Test
    fun proxyModeIsChosenAndKept() {
        dashboard()
        click("○ 全局代理")
        waitFor("● 全局代理")
        waitFor("global")
        restart()
        waitFor("● 全局代理")
    }

    @Test
    fun routesComeFromDirectoryAndChoiceIsKept() {
        dashboard()
        waitFor("节点目录已从服务器更新。")
        // Once the server directory has loaded, these built-in entries are not shown.
        assertTrue(compose.onAllNodesWithText("线路 A").fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodesWithText("⚡ 高速线路").fetchSemanticsNodes().isEmpty())
        click("东京")
        // The route's text and its selected mark belong to one merged node.
        compose.onNode(hasText("东京") and hasText("已选")).assertExists()
        restart()
        waitFor("节点目录已从服务器更新。")
        compose.onNode(hasText("东京") and hasText("已选")).assertExists()
    }

    @Test
    fun failingDirectoryKeepsBuiltInRoutes() {
        File(data, "nodes.json").delete()
        dashboard()
        // With no nodes.json, the directory request fails and the built-in routes stay.
        waitFor("后台暂不可达，正在显示内置备用线路。")
        waitFor("线路 A")
        assertTrue(compose.onAllNodesWithText("东京").fetchSemanticsNodes().isEmpty())
    }

    /** Waits until nothing is loading, so the speed switch is not locked by it. */
    private fun settled() = waitFor(hasText("连接所选线路") and isEnabled())

    @Test
    fun speedSwitchTurnsOnAndOff() {
        dashboard()
        settled()
        // The only toggleable on the dashboard is the speed switch.
        compose.onNode(isToggleable()).performScrollTo().assertIsOff().performClick()
        waitFor("已开启 · 1.5 GiB")
        compose.onNode(isToggleable()).performScrollTo().assertIsOn().performClick()
        waitFor("已关闭 · 1.5 GiB")
    }

    @Test
    fun speedSwitchWithoutBalanceOnlyTurnsOff() {
        editAccount("demo@example.com", "speed_remaining_bytes", 0)
        dashboard()
        waitFor("已关闭 · 高速流量不足")
        settled()
        // At zero balance, the switch is off and cannot be turned on.
        compose.onNode(isToggleable()).assertIsNotEnabled()
        restartWithRoute("speed")
        waitFor("已开启 · 高速流量不足")
        settled()
        // When saved as on, the switch is enabled only so that it can be turned off.
        compose.onNode(isToggleable()).performScrollTo().assertIsEnabled().performClick()
        waitFor("已关闭 · 高速流量不足")
    }

    private fun restartWithRoute(route: String) {
        // commit() stores the route before the new activity is created.
        preferences.edit().putString("route_region", route).commit()
        restart()
        waitFor("demo@example.com")
    }

    @Test
    fun subscriptionAndContactOpenWebPages() {
        val activity = dashboard()
        click("管理订阅")
        // The run block checks the action and hands back the URL.
        assertEquals("https://connect.example/console", shadowOf(activity).nextStartedActivity.run { assertEquals(Intent.ACTION_VIEW, action); dataString })
        click("联系客服")
        assertEquals("https://connect.example/contact", shadowOf(activity).nextStartedActivity.dataString)
    }
}
