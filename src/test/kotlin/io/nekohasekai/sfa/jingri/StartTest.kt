/*
 * Checks the first screen: the login form when no token is saved, and the dashboard with the
 * account when one is saved.
 */
package io.nekohasekai.sfa.jingri

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestBase() {
    @Test
    fun withoutSavedTokenShowsLogin() {
        launch()
        waitFor("连接星桥")
        // The login button stays disabled until both fields hold text.
        compose.onNodeWithText("登录").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("账户或邮箱")).performTextInput("demo@example.com")
        compose.onNodeWithText("登录").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput("   ")
        // A password of only spaces counts as empty.
        compose.onNodeWithText("登录").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput("x")
        // performTextInput adds the x after the spaces, and the button becomes enabled.
        compose.onNodeWithText("登录").assertIsEnabled()
    }

    @Test
    fun withSavedTokenShowsDashboardWithAccount() {
        savedLogin()
        launch()
        waitFor("用户中心")
        waitFor("demo@example.com")
        waitFor("套餐：标准版")
    }
}
