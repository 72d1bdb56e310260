package io.nekohasekai.sfa.jingri

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.nekohasekai.sfa.bg.ServiceConnection

class JingRiActivity : m.k_2(), ServiceConnection.Callback {
    @Composable
    private fun LineButton(
        text: String,
        subtitle: String,
        badge: String,
        active: Boolean,
    ) {
        // Every line button starts or stops the same connection, and all are locked while busy to
        // avoid overlapping calls.
        Button(
            enabled = !busy,
            onClick = { startOrStop() },
            modifier = Modifier.heightIn(min = 120.dp),
            shape = RoundedCornerShape(14.dp),
        ) {
            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text(
                    text = (if (active) "● " else "○ ") + text,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = subtitle,
                    fontSize = 12.sp,
                    color = Color.White.copy(alpha = 0.76f),
                )
            }
        }
    }

    @Composable
    private fun ModeButton(
        mode: String,
        title: String,
        description: String,
        disabled: Boolean,
    ) {
        val selected = proxyMode == mode
        // The selection is applied in memory and queued for saving under "proxy_mode" at once;
        // apply() writes asynchronously and reports no failure.
        Button(
            enabled = !disabled,
            onClick = {
                proxyMode = mode
                preferences.edit().putString("proxy_mode", mode).apply()
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (selected) Green else Color(0xFF24314E),
                contentColor = Color.White,
                disabledContainerColor = if (selected) Green.copy(alpha = 0.7f) else Color(0xFF24314E),
                disabledContentColor = Color.White.copy(alpha = 0.8f),
            ),
        ) {
            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text(
                    text = (if (selected) "● " else "○ ") + title,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = description,
                    fontSize = 12.sp,
                    color = Color.White.copy(alpha = 0.76f),
                )
            }
        }
    }

    @Composable
    private fun LoginScreen() {
        // These fields live only in composition state and are never written to preferences, so
        // they start empty whenever this screen re-enters composition.
        var username by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Spacer(Modifier.height(16.dp))
            Text(
                "连接星桥",
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                tr("登录后，一键建立系统 VPN 连接。无需安装其他客户端。", "ログイン後、ワンタップでVPN接続できます。他のアプリは不要です。"),
                color = Muted,
            )
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                label = { Text(tr("账户或邮箱", "アカウントまたはメール")) },
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                label = { Text(tr("密码", "パスワード")) },
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The choice is saved as soon as it is toggled, before any login attempt, so it
                // persists even if login fails.
                Checkbox(
                    checked = rememberLogin,
                    onCheckedChange = {
                        rememberLogin = it
                        preferences.edit().putBoolean("remember_login", it).apply()
                    },
                )
                Text(tr("保存登录状态（30 天）", "ログイン状態を保存（30日間）"))
            }
            // Blank includes whitespace-only input, so login stays disabled until both fields have
            // a visible character.
            PrimaryButton(
                tr("登录", "ログイン"),
                busy || username.isBlank() || password.isBlank(),
            ) {
                // Only the username is trimmed; the password is sent as typed, so leading or
                // trailing spaces count as part of it.
                login(username.trim(), password, rememberLogin)
            }
            TextButton(
                onClick = {
                    message = ""
                    screen = "reset"
                },
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                Text(tr("忘记密码 / 联系客服", "パスワードを忘れた場合 / お問い合わせ"))
            }
            Feedback()
        }
    }

    @Composable
    private fun PrimaryButton(
        text: String,
        disabled: Boolean,
        color: Color = Green,
        onClick: () -> Unit,
    ) {
        // Fixed 60dp height; the colour defaults to Green unless a caller overrides it.
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().height(60.dp),
            enabled = !disabled,
            colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White),
        ) {
            Text(text, fontWeight = FontWeight.Bold)
        }
    }
}
