package io.nekohasekai.sfa.jingri

import io.nekohasekai.sfa.bg.BoxService
import io.nekohasekai.sfa.bg.ServiceConnection

import l1.o_2

import q2.a0_2
import q2.b0_2
import q2.h6_2
import q2.k9_2

import q3.z_2

import r1.e1_2
import r1.h_2
import r1.k1_2
import r1.n1_2
import r1.u_2
import r1.w_2
import r1.x

import v2.r1_2
import v2.r_2
import v2.s_2

class JingRiActivity : m.k_2(), ServiceConnection.Callback {

    companion object

    private fun dashboardStatusSection(
        activity: JingRiActivity,
        running: Boolean,
        scope: x,
        composer: v2.n,
        changed: Int,
    ) {
        val composerImpl = composer as r_2
        // The block runs unless bit 0 of changed is clear and bit 4 is set. For example, changed =
        // 16 takes the R() branch, while 17 or 0 runs the block.
        if (composerImpl.O(changed and 1, (changed and 0x11) != 16)) {
            val modifier = r1.c_2.s(n1_2.d(j3.o_2.a, 1.0f), 20)
            val measurePolicy: w_2 = u_2.a(h_2.g(10), j3.c_2.k0, composerImpl, 6)
            val keyHash = composerImpl.T
            // Folds the 64-bit key to 32 bits by xoring its halves. For example, 0x1_0000_0002
            // gives 0x3.
            val compositeKeyHash = (keyHash xor (keyHash ushr 32)).toInt()
            val locals = composerImpl.l()
            val materialized = j3.a_2.c(modifier, composerImpl)
            val factory: i4.f_2 = i4.g_2.b
            composerImpl.a0()
            if (composerImpl.S) {
                composerImpl.k(factory)
            } else {
                composerImpl.j0()
            }
            s_2.F(measurePolicy, i4.g_2.f, composerImpl)
            s_2.F(locals, i4.g_2.e, composerImpl)
            s_2.x(composerImpl, compositeKeyHash, i4.g_2.g)
            s_2.B(composerImpl, i4.g_2.h)
            s_2.F(materialized, i4.g_2.d, composerImpl)
            activity.StatusRow(running, composerImpl, 0)
            // Each line falls back separately when account is null. The email line uses a tr()
            // text, and the others use a fixed placeholder string.
            val email = activity.account?.email
                ?: activity.tr("\u6b63\u5728\u8bfb\u53d6\u8d26\u6237\u2026", "\u30a2\u30ab\u30a6\u30f3\u30c8\u3092\u78ba\u8a8d\u4e2d\u2026")
            k9_2.b(email, null, 0L, 0L, x4.l_2.c0, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 1572864, 0, 262078)
            k9_2.b(
                activity.tr("\u5957\u9910", "\u30d7\u30e9\u30f3") + "\uff1a" + (activity.account?.planName ?: "\u2014"),
                null, Muted, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 384, 0, 262138,
            )
            k9_2.b(
                activity.tr("\u6709\u6548\u671f", "\u6709\u52b9\u671f\u9650") + "\uff1a" + (activity.account?.expiry() ?: "\u2014"),
                null, Muted, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 384, 0, 262138,
            )
            k9_2.b(
                "\u9ad8\u901f\u4f59\u989d\uff1a" + (activity.account?.speedLabel() ?: "\u2014"),
                null, Muted, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 384, 0, 262138,
            )
            composerImpl.p(true)
        } else {
            composerImpl.R()
        }
    }

    private fun dashboardModeSection(
        activity: JingRiActivity,
        running: Boolean,
        connecting: Boolean,
        scope: x,
        composer: v2.n,
        changed: Int,
    ) {
        val composerImpl = composer as r_2
        if (composerImpl.O(changed and 1, (changed and 0x11) != 16)) {
            val modifier = r1.c_2.s(n1_2.d(j3.o_2.a, 1.0f), 18)
            val measurePolicy: w_2 = u_2.a(h_2.g(10), j3.c_2.k0, composerImpl, 6)
            val keyHash = composerImpl.T
            val compositeKeyHash = (keyHash xor (keyHash ushr 32)).toInt()
            val locals = composerImpl.l()
            val materialized = j3.a_2.c(modifier, composerImpl)
            val factory: i4.f_2 = i4.g_2.b
            composerImpl.a0()
            if (composerImpl.S) {
                composerImpl.k(factory)
            } else {
                composerImpl.j0()
            }
            s_2.F(measurePolicy, i4.g_2.f, composerImpl)
            s_2.F(locals, i4.g_2.e, composerImpl)
            s_2.x(composerImpl, compositeKeyHash, i4.g_2.g)
            s_2.B(composerImpl, i4.g_2.h)
            s_2.F(materialized, i4.g_2.d, composerImpl)
            k9_2.b(
                activity.tr("\u8fde\u63a5\u6a21\u5f0f", "\u63a5\u7d9a\u30e2\u30fc\u30c9"),
                null, 0L, vd.a_2.t(18), x4.l_2.d0, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 1597440, 0, 262062,
            )
            // Both mode buttons get running || connecting. A pending connect therefore passes the
            // same flag as a live one.
            activity.ModeButton(
                "smart",
                activity.tr("\u667a\u80fd\u52a0\u901f\uff08\u63a8\u8350\uff09", "\u30b9\u30de\u30fc\u30c8\u9ad8\u901f\u5316\uff08\u63a8\u5968\uff09"),
                activity.tr(
                    "\u56fd\u5185\u4e0e\u5c40\u57df\u7f51\u76f4\u8fde\uff0c\u5176\u4ed6\u6d41\u91cf\u7ecf\u8fc7\u8282\u70b9\u3002\u65e5\u5e38\u4f7f\u7528\u66f4\u5feb\u3002",
                    "\u4e2d\u56fd\u56fd\u5185\u3068LAN\u306f\u76f4\u63a5\u63a5\u7d9a\u3057\u3001\u305d\u308c\u4ee5\u5916\u306f\u30ce\u30fc\u30c9\u3092\u7d4c\u7531\u3057\u307e\u3059\u3002",
                ),
                running || connecting,
                composerImpl,
                6,
            )
            activity.ModeButton(
                "global",
                activity.tr("\u5168\u5c40\u4ee3\u7406", "\u30b0\u30ed\u30fc\u30d0\u30eb\u30d7\u30ed\u30ad\u30b7"),
                activity.tr(
                    "\u6240\u6709\u516c\u7f51\u6d41\u91cf\u90fd\u7ecf\u8fc7\u6240\u9009\u7ebf\u8def\u3002\u9002\u5408\u4e34\u65f6\u5b8c\u6574\u4ee3\u7406\u3002",
                    "\u3059\u3079\u3066\u306e\u30a4\u30f3\u30bf\u30fc\u30cd\u30c3\u30c8\u901a\u4fe1\u3092\u9078\u629e\u3057\u305f\u56de\u7dda\u7d4c\u7531\u306b\u3057\u307e\u3059\u3002",
                ),
                running || connecting,
                composerImpl,
                6,
            )
            composerImpl.p(true)
        } else {
            composerImpl.R()
        }
    }

    private fun dashboardRouteSection(
        activity: JingRiActivity,
        running: Boolean,
        connecting: Boolean,
        scope: x,
        composer: v2.n,
        changed: Int,
    ) {
        val composerImpl = composer as r_2
        if (composerImpl.O(changed and 1, (changed and 0x11) != 16)) {
            val modifier = r1.c_2.s(n1_2.d(j3.o_2.a, 1.0f), 18)
            val measurePolicy: w_2 = u_2.a(h_2.g(10), j3.c_2.k0, composerImpl, 6)
            val keyHash = composerImpl.T
            val compositeKeyHash = (keyHash xor (keyHash ushr 32)).toInt()
            val locals = composerImpl.l()
            val materialized = j3.a_2.c(modifier, composerImpl)
            val factory: i4.f_2 = i4.g_2.b
            composerImpl.a0()
            if (composerImpl.S) {
                composerImpl.k(factory)
            } else {
                composerImpl.j0()
            }
            s_2.F(measurePolicy, i4.g_2.f, composerImpl)
            s_2.F(locals, i4.g_2.e, composerImpl)
            s_2.x(composerImpl, compositeKeyHash, i4.g_2.g)
            s_2.B(composerImpl, i4.g_2.h)
            s_2.F(materialized, i4.g_2.d, composerImpl)
            k9_2.b(
                "\u7ebf\u8def\u5165\u53e3",
                null, 0L, vd.a_2.t(18), x4.l_2.d0, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 1597446, 0, 262062,
            )
            // Only nodeDirectoryOnline picks between the two messages. Account state and
            // connection state play no part in it.
            k9_2.b(
                if (activity.nodeDirectoryOnline) {
                    "\u8282\u70b9\u76ee\u5f55\u5df2\u4ece\u670d\u52a1\u5668\u66f4\u65b0\u3002"
                } else {
                    "\u540e\u53f0\u6682\u4e0d\u53ef\u8fbe\uff0c\u6b63\u5728\u663e\u793a\u5185\u7f6e\u5907\u7528\u7ebf\u8def\u3002"
                },
                null, Muted, vd.a_2.t(12), null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 24960, 0, 262122,
            )
            // The X call here is matched by the p(false) after the loop, inside the outer p(true).
            composerImpl.X(-915600124)
            // The "speed" node is handled by its own card, not listed as a route.
            activity.nodes.filter { it.code != "speed" }.forEach { node ->
                activity.RouteButton(
                    node.code,
                    node.name,
                    node.description,
                    running || connecting,
                    composerImpl,
                    0,
                )
            }
            composerImpl.p(false)
            composerImpl.p(true)
        } else {
            composerImpl.R()
        }
    }

    /**
     * A single action toggles the connection. With running true it only stops BoxService and never
     * calls connect(), even if a connect is still pending.
     */
    private fun dashboardConnectAction(running: Boolean, activity: JingRiActivity) {
        if (running) {
            BoxService.stop()
        } else {
            activity.connect()
        }
    }

    private fun dashboardContactAction(activity: JingRiActivity) {
        activity.openContact()
    }

    private fun dashboardContactSection(activity: JingRiActivity, scope: k1_2, composer: v2.n, changed: Int) {
        val composerImpl = composer as r_2
        if (composerImpl.O(changed and 1, (changed and 0x11) != 16)) {
            k9_2.b(
                activity.tr("\u8054\u7cfb\u5ba2\u670d", "\u304a\u554f\u3044\u5408\u308f\u305b"),
                null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142,
            )
        } else {
            composerImpl.R()
        }
    }

    private fun dashboardUpdateContent(
        update: ClientUpdate,
        activity: JingRiActivity,
        scope: x,
        composer: v2.n,
        changed: Int,
    ) {
        val composerImpl = composer as r_2
        if (composerImpl.O(changed and 1, (changed and 0x11) != 16)) {
            val modifier = r1.c_2.s(n1_2.d(j3.o_2.a, 1.0f), 18)
            val measurePolicy: w_2 = u_2.a(h_2.g(10), j3.c_2.k0, composerImpl, 6)
            val keyHash = composerImpl.T
            val compositeKeyHash = (keyHash xor (keyHash ushr 32)).toInt()
            val locals = composerImpl.l()
            val materialized = j3.a_2.c(modifier, composerImpl)
            val factory: i4.f_2 = i4.g_2.b
            composerImpl.a0()
            if (composerImpl.S) {
                composerImpl.k(factory)
            } else {
                composerImpl.j0()
            }
            s_2.F(measurePolicy, i4.g_2.f, composerImpl)
            s_2.F(locals, i4.g_2.e, composerImpl)
            s_2.x(composerImpl, compositeKeyHash, i4.g_2.g)
            s_2.B(composerImpl, i4.g_2.h)
            s_2.F(materialized, i4.g_2.d, composerImpl)
            k9_2.b(
                "\u53d1\u73b0\u65b0\u7248\u672c " + update.version,
                null, 0L, vd.a_2.t(18), x4.l_2.d0, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 1597440, 0, 262062,
            )
            k9_2.b(
                update.notes,
                null, Muted, vd.a_2.t(12), null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 24960, 0, 262122,
            )
            // label and installing both come from updateInstalling, so the text and the
            // PrimaryButton flag always change together.
            val label = if (activity.updateInstalling) {
                "\u6b63\u5728\u4e0b\u8f7d\u5e76\u6821\u9a8c\u2026"
            } else {
                "\u7acb\u5373\u66f4\u65b0"
            }
            val installing = activity.updateInstalling
            // The lambda captures both activity and update, so a change reported for either one
            // rebuilds it.
            val invalid = composerImpl.h(activity) or composerImpl.f(update)
            var onClick = composerImpl.L()
            if (invalid || onClick === v2.m_2.a) {
                onClick = { dashboardInstallAction(activity, update) }
                composerImpl.g0(onClick)
            }
            activity.PrimaryButton(label, installing, 0L, onClick as () -> Unit, composerImpl, 0, 4)
            composerImpl.p(true)
        } else {
            composerImpl.R()
        }
    }

    private fun dashboardInstallAction(activity: JingRiActivity, update: ClientUpdate) {
        activity.installUpdate(update)
    }

    private fun dashboardRefreshAction(activity: JingRiActivity) {
        activity.refreshAccount()
    }

    private fun dashboardRefreshSection(activity: JingRiActivity, scope: k1_2, composer: v2.n, changed: Int) {
        val composerImpl = composer as r_2
        if (composerImpl.O(changed and 1, (changed and 0x11) != 16)) {
            k9_2.b(
                activity.tr("\u5237\u65b0\u8d26\u6237", "\u66f4\u65b0"),
                null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142,
            )
        } else {
            composerImpl.R()
        }
    }

    private fun dashboardCheckUpdateAction(activity: JingRiActivity) {
        activity.checkForUpdate(true)
    }

    private fun dashboardLogoutAction(activity: JingRiActivity) {
        activity.logout()
    }

    private fun dashboardLogoutSection(activity: JingRiActivity, scope: k1_2, composer: v2.n, changed: Int) {
        val composerImpl = composer as r_2
        if (composerImpl.O(changed and 1, (changed and 0x11) != 16)) {
            k9_2.b(
                activity.tr("\u9000\u51fa\u767b\u5f55", "\u30ed\u30b0\u30a2\u30a6\u30c8"),
                null, Red, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 384, 0, 262138,
            )
        } else {
            composerImpl.R()
        }
    }

    /**
     * force is not used. Bit 0 is set on changed before the call is forwarded.
     */
    private fun DashboardScreenWrapper(activity: JingRiActivity, changed: Int, composer: v2.n, force: Int) {
        activity.DashboardScreen(composer, s_2.I(changed or 1))
    }

    private fun Feedback(
        composer: v2.n,
        changed: Int,
    ) {
        val composerImpl = composer as r_2
        composerImpl.Y(2_088_502_181)
        // With bits 1–2 of changed clear, the slot is filled with 4 or 2 from
        // composerImpl.h(this). A caller-supplied slot is kept as given.
        val dirty: Int = if ((changed and 6) == 0) {
            (if (composerImpl.h(this)) 4 else 2) or changed
        } else {
            changed
        }
        // Skips only when bit 0 is clear and the slot is exactly 2.
        if (composerImpl.O(
                dirty and 1,
                (dirty and 3) != 2,
            )
        ) {
            // Each branch makes one X call with its own key. The single p(false) below follows
            // whichever branch ran.
            if (!be.k_2.f0(message)) {
                composerImpl.X(1_672_278_908)
                k9_2.b(
                    message,
                    r1.c_2.s(
                        o_2.f(
                            n1_2.d(j3.o_2.a, 1f),
                            Surface2,
                            y1.e_2.a(10),
                        ),
                        14,
                    ),
                    Warning,
                    0L,
                    null,
                    0L,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    composerImpl,
                    384,
                    0,
                    262_136,
                )
            } else {
                composerImpl.X(1_672_402_877)
            }
            composerImpl.p(false)
        } else {
            composerImpl.R()
        }
        // The restart lambda forces bit 0 on, so a repeated call never takes the R() branch
        // through this test.
        val restartScope: r1_2? = composerImpl.r()
        if (restartScope != null) {
            restartScope.d = { restartComposer: v2.n, _: Int ->
                Feedback(restartComposer, s_2.I(changed or 1))
            }
        }
    }

    private fun LineButton(
        code: String,
        title: String,
        description: String,
        locked: Boolean,
        composer: v2.n,
        changed: Int,
    ) {
        val composerImpl = composer as r_2
        composerImpl.Y(-1_568_855_015)
        // Each parameter gets a 3-bit slot (bits 1–3, 4–6, 7–9, 10–12, 13–15). A slot is filled
        // here, with 4 or 2 shifted into place, only when the caller left it zero. Otherwise the
        // caller's bits are kept.
        var dirty = if ((changed and 6) == 0) {
            (if (composerImpl.f(code)) 4 else 2) or changed
        } else {
            changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composerImpl.f(title)) 32 else 16
        }
        if ((changed and 0x180) == 0) {
            dirty = dirty or if (composerImpl.f(description)) 256 else 128
        }
        if ((changed and 0xc00) == 0) {
            dirty = dirty or if (composerImpl.g(locked)) 2048 else 1024
        }
        if ((changed and 0x6000) == 0) {
            dirty = dirty or if (composerImpl.h(this)) {
                16384
            } else {
                8192
            }
        }
        // Proceeds unless bit 0 is clear and every parameter slot holds its lower value: 9362 = 2
        // + 16 + 128 + 1024 + 8192, and 0x2493 is those five slot bits plus bit 0.
        if (composerImpl.O(dirty and 1, (dirty and 0x2493) != 9362)) {
            // Exactly one LineButton shows as selected, the one whose code equals line. None does
            // if line matches no code.
            val selected = line == code
            // A locked button is passed enabled = false, so its onClick cannot change line.
            val enabled = !locked
            val modifier = n1_2.d(j3.o_2.a, 1f)
            val contentPadding: e1_2 = b0_2.a
            val containerColor = if (selected) {
                Green
            } else {
                z_2.d(4_280_561_998L)
            }
            val contentColor = q3.s_2.d
            val colors: a0_2 = b0_2.a(
                containerColor,
                contentColor,
                if (selected) {
                    q3.s_2.b(0.7f, Green)
                } else {
                    z_2.d(4_280_561_998L)
                },
                q3.s_2.b(0.8f, contentColor),
                composerImpl,
                0,
            )
            val shape: y1.d_2 = y1.e_2.a(12)
            // Bits 1–3 of dirty are the slot for code, which the click lambda captures. A value of
            // 4 there forces a new lambda.
            val invalid = composerImpl.h(this) or ((dirty and 0xe) == 4)
            var onClick = composerImpl.L()
            // A new lambda is built only when invalid is set or L() returned v2.m_2.a. Otherwise
            // the value L() returned is reused as onClick.
            if (invalid || onClick === v2.m_2.a) {
                // line is assigned before the preference write, so selected changes without
                // waiting on storage. apply() does not block on the disk write.
                onClick = {
                    line = code
                    preferences.edit().putString(
                        "line",
                        code,
                    ).apply()
                }
                composerImpl.g0(onClick)
            }
            h6_2.b(
                onClick as () -> Unit,
                modifier,
                enabled,
                shape,
                colors,
                null,
                null,
                null,
                d3.o_2.c(
                    -119_184_855,
                    { _: k1_2, contentComposer: v2.n, contentChanged: Int ->
                        val contentComposerImpl = contentComposer as r_2
                        if (contentComposerImpl.O(contentChanged and 1, (contentChanged and 0x11) != 16)) {
                            k9_2.b(
                                title,
                                null, 0L, 0L, if (selected) x4.l_2.d0 else x4.l_2.c0, 0L, null, 0L, 0, false, 0, 0, null,
                                contentComposerImpl, 1572864, 0, 262078,
                            )
                            k9_2.b(
                                description,
                                null, Muted, vd.a_2.t(12), null, 0L, null, 0L, 0, false, 0, 0, null,
                                contentComposerImpl, 24960, 0, 262122,
                            )
                        } else {
                            contentComposerImpl.R()
                        }
                    },
                    composerImpl,
                ),
                composerImpl,
                805_306_416,
                480,
            )
        } else {
            composerImpl.R()
        }
        // The restart lambda passes changed or 1, so bit 0 is always set when the call is
        // repeated. The slots are recomputed from changed, not from dirty.
        val restartScope: r1_2? = composerImpl.r()
        if (restartScope != null) {
            restartScope.d = { restartComposer: v2.n, _: Int ->
                LineButton(code, title, description, locked, restartComposer, s_2.I(changed or 1))
            }
        }
    }
}
