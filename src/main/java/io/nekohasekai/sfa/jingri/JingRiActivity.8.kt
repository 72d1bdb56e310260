package io.nekohasekai.sfa.jingri

import android.content.Intent
import android.net.VpnService
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sfa.bg.ServiceConnection
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Profile
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.database.TypedProfile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen state lives in Compose state holders, so each setter below triggers recomposition. The
 * activity also receives service status callbacks.
 */
class JingRiActivity : m.k_2(), ServiceConnection.Callback {

    private val tokenState = mutableStateOf("")
    private val screenState = mutableStateOf("")
    private val busyState = mutableStateOf(false)
    private val messageState = mutableStateOf("")
    private val serviceStatusState = mutableStateOf(Status.Stopped)
    private val accountState = mutableStateOf<Account?>(null)
    private val rememberLoginState = mutableStateOf(true)
    private val proxyModeState = mutableStateOf(PublicCatalog.PROXY_SYSTEM)
    private val routeRegionState = mutableStateOf(PublicCatalog.DEFAULT_REGION)
    private val lineState = mutableStateOf(PublicCatalog.LINE_ONE)
    private val nodesState = mutableStateOf<List<NodeItem>>(emptyList())
    private val nodeDirectoryOnlineState = mutableStateOf(false)
    private val clientUpdateState = mutableStateOf<ClientUpdate?>(null)
    private val updateCheckingState = mutableStateOf(false)
    private val updateInstallingState = mutableStateOf(false)

    /**
     * Registered in a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED.
     */
    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleVpnPermissionResult(this, result)
        }

    /**
     * Does nothing without a token. Busy is cleared in finally, so a failed load never leaves the
     * screen stuck busy.
     */
    private fun refreshAccount() = lifecycleScope.launch {
        if (getToken().isBlank()) return@launch
        setBusy(true)
        setMessage("")
        try {
            loadAccount()
        } catch (exc: Exception) {
            setMessage(emergencyNotice(exc.message ?: tr("账户读取失败。", "アカウントを取得できません。")))
        } finally {
            setBusy(false)
        }
    }

    private fun requestCode(email: String) = lifecycleScope.launch {
        setBusy(true)
        setMessage("")
        try {
            val response = withContext(Dispatchers.IO) { requestLoginCode(email) }
            // Only 202 counts as accepted. Any other status is reported with the rate-limit text.
            if (response.code != 202) {
                error(tr("请求过于频繁，请稍后再试。", "リクエストが多すぎます。しばらくしてから再試行してください。"))
            }
            // The wording is the same whether or not the address is registered.
            setMessage(tr("如果邮箱已注册，验证码会在几分钟内到达。", "登録済みの場合、数分以内に確認コードが届きます。"))
        } catch (exc: Exception) {
            setMessage(exc.message ?: tr("验证码发送失败。", "確認コードを送信できません。"))
        } finally {
            setBusy(false)
        }
    }

    /**
     * prepare returns null once the user has already granted VPN consent, so the system dialog is
     * skipped.
     */
    private fun requestVpnPermission() {
        val intent = VpnService.prepare(this)
        if (intent == null) {
            startServiceNow()
        } else {
            vpnPermissionLauncher.launch(intent)
        }
    }

    /**
     * One profile with this fixed name is kept. Later saves overwrite its file in place instead of
     * adding a new profile.
     */
    suspend fun saveProfile(value: ByteArray) {
        val existing = ProfileManager.list().firstOrNull { it.name == "青岚一号" }
        if (existing != null) {
            val file = File(existing.typed.path)
            file.parentFile?.mkdirs()
            file.writeBytes(value)
            ProfileManager.update(existing)
            // On this path the selection is set here directly.
            Settings.selectedProfile = existing.id
            return
        }
        val id = ProfileManager.nextFileID()
        // New configs are stored under filesDir/configs, named by the next file ID, for example
        // configs/3.json.
        val file = File(filesDir, "configs/$id.json")
        file.parentFile?.mkdirs()
        file.writeBytes(value)
        val profile = Profile(
            order = ProfileManager.nextOrder(),
            name = "青岚一号",
            typed = TypedProfile().apply {
                path = file.path
                type = TypedProfile.Type.Local
            },
        )
        ProfileManager.create(profile, true)
    }

    /**
     * Falls back to the last node when no code matches the route region. The node list must not be
     * empty, or last() throws.
     */
    private fun selectedNodeName(): String =
        getNodes().firstOrNull { it.code == getRouteRegion() }?.name ?: getNodes().last().name

    private fun setAccount(value: Account?) { accountState.value = value }
    private fun setBusy(value: Boolean) { busyState.value = value }
    private fun setClientUpdate(value: ClientUpdate?) { clientUpdateState.value = value }
    private fun setLine(value: String) { lineState.value = value }
    fun setMessage(value: String) { messageState.value = value }
    private fun setNodeDirectoryOnline(value: Boolean) { nodeDirectoryOnlineState.value = value }
    private fun setNodes(value: List<NodeItem>) { nodesState.value = value }
    private fun setProxyMode(value: String) { proxyModeState.value = value }
    private fun setRememberLogin(value: Boolean) { rememberLoginState.value = value }
    private fun setRouteRegion(value: String) { routeRegionState.value = value }
    private fun setScreen(value: String) { screenState.value = value }
    private fun setServiceStatus(value: Status) { serviceStatusState.value = value }
    private fun setToken(value: String) { tokenState.value = value }
    private fun setUpdateChecking(value: Boolean) { updateCheckingState.value = value }
    private fun setUpdateInstalling(value: Boolean) { updateInstallingState.value = value }

    private var accountRefreshJob: Job? = null

    private fun startAccountRefresh() {
        // Cancelling first keeps at most one polling loop alive.
        accountRefreshJob?.cancel()
        if (getToken().isBlank()) return
        accountRefreshJob = lifecycleScope.launch {
            // The loop ends once the token is cleared. The first reload happens only after the
            // 30-second delay.
            while (isActive && getToken().isNotBlank()) {
                delay(30000L)
                // a failed refresh is ignored; polling goes on
                try {
                    loadAccount()
                } catch (exc: Exception) {
                }
            }
        }
    }

    private companion object {
        fun handleVpnPermissionResult(activity: JingRiActivity, result: ActivityResult) {
            if (result.resultCode == RESULT_OK) {
                activity.startServiceNow()
            } else {
                // On denial the status goes back to Stopped so the UI doesn't show a pending
                // start.
                activity.setServiceStatus(Status.Stopped)
                activity.setMessage(activity.tr("需要 VPN 权限。", "VPN権限が必要です。"))
            }
        }
    }
}
