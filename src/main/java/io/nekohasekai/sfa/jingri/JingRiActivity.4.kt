package io.nekohasekai.sfa.jingri

import ed.y_2
import io.nekohasekai.sfa.bg.ServiceConnection

import l1.o_2

import q2.a0_2
import q2.a1_2
import q2.b0_2
import q2.c1_2
import q2.c6_2
import q2.c9_2
import q2.e9_2
import q2.h6_2
import q2.i0_2
import q2.k9_2

import q3.z_2

import r1.e1_2
import r1.h0_2
import r1.h_2
import r1.i1_2
import r1.j1_2
import r1.k1_2
import r1.n1_2
import r1.u_2
import r1.w_2
import r1.x

import v2.r1_2
import v2.r_2
import v2.s_2
import v2.t2_2

class JingRiActivity : m.k_2(), ServiceConnection.Callback {

    // Content of the primary button: a progress indicator while busy, the label otherwise.
    private fun primaryButtonLabel(text: String, scope: k1_2, composer: v2.n, changed: Int): y_2 {
        val impl = composer as r_2
        // The body is skipped only when bit 4 is set and bit 0 is clear (changed and 0x11 == 16).
        if (impl.O(changed and 1, (changed and 0x11) != 16)) {
            // While busy the label text is replaced by a 22-unit progress indicator, so the button
            // keeps a fixed content size.
            if (busy) {
                impl.X(-1780075225)
                c6_2.a(n1_2.k(j3.o_2.a, 22f), q3.s_2.d, 2f, 0L, 0, 0f, impl, 438, 56)
            } else {
                impl.X(496770867)
                k9_2.b(text, null, 0L, vd.a_2.t(16), x4.l_2.d0, 0L, null, 0L, 0, false, 0, 0, null, impl, 1597440, 0, 262062)
            }
            impl.p(false)
        } else {
            impl.R()
        }
        return y_2.a
    }

    private fun restartPrimaryButton(
        text: String,
        secondary: Boolean,
        color: Long,
        onClick: td.a_2,
        changed: Int,
        defaults: Int,
        composer: v2.n,
    ): y_2 {
        // This re-runs PrimaryButton with the same arguments, with bit 0 of changed set and
        // defaults unchanged.
        PrimaryButton(text, secondary, color, onClick, composer, s_2.I(changed or 1), defaults)
        return y_2.a
    }

    private fun ResetScreen(composer: v2.n, changed: Int) {
        val impl = composer as r_2
        impl.Y(-426291553)
        // A caller that leaves bits 1-2 clear has the slot filled here: 4 if this compares
        // changed, 2 if not. Bit 0 of changed is kept.
        val dirty = if ((changed and 6) == 0) {
            (if (impl.h(this)) 4 else 2) or changed
        } else {
            changed
        }
        // The body is skipped only when the this slot reads 2 and bit 0 is clear.
        if (impl.O(dirty and 1, (dirty and 3) != 2)) {
            val columnPolicy: w_2 = u_2.a(h_2.g(14f), j3.c_2.k0, impl, 6)
            val key = impl.T
            // This folds the 64-bit key into 32 bits by xoring its halves. For example, high word
            // 1 and low word 2 give 3.
            val keyHash = (key xor (key ushr 32)).toInt()
            val locals = impl.l()
            val modifier = j3.a_2.c(j3.o_2.a, impl)
            val factory = i4.g_2.b
            impl.a0()
            if (impl.S) {
                impl.k(factory)
            } else {
                impl.j0()
            }
            s_2.F(columnPolicy, i4.g_2.f, impl)
            s_2.F(locals, i4.g_2.e, impl)
            s_2.x(impl, keyHash, i4.g_2.g)
            s_2.B(impl, i4.g_2.h)
            s_2.F(modifier, i4.g_2.d, impl)
            k9_2.b(tr("找回账户", "アカウント復旧"), null, 0L, vd.a_2.t(30),
                x4.l_2.d0, 0L, null, 0L, 0, false, 0, 0, null, impl, 1597440, 0, 262062)
            k9_2.b(tr("邮件验证码已经停用。请通过站内客服说明账户邮箱和可核验的订单信息。", "メール確認コードは停止しました。サイト内サポートへアカウント情報をご連絡ください。"),
                null, Muted, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, impl, 384, 0, 262138)
            val contactLabel = tr("打开客服会话", "サポート会話を開く")
            val thisChanged = impl.h(this)
            var openContactAction = impl.L()
            val empty = v2.m_2.a
            // The lambda is rebuilt when this changed or the stored value still equals empty.
            // Otherwise the stored one is reused, so the same instance reaches the button across
            // runs.
            if (thisChanged || openContactAction == empty) {
                openContactAction = td.a_2 {
                    openContact()
                    y_2.a
                }
                impl.g0(openContactAction)
            }
            // The this slot sits in bits 1-3 of dirty and is shifted into bits 13-15 for the
            // callee. With dirty = 4: 4 shl 12 = 0x4000, masked stays 0x4000, or 0x30 gives
            // 0x4030.
            PrimaryButton(contactLabel, false, 0L, openContactAction as td.a_2, impl, ((dirty shl 12) and 0xe000) or 0x30, 4)
            val thisChangedAgain = impl.h(this)
            var returnToLogin = impl.L()
            if (thisChangedAgain || returnToLogin == empty) {
                returnToLogin = td.a_2 {
                    // The message is cleared before switching screens so the login screen does not
                    // open with reset-screen text.
                    message = ""
                    screen = "login"
                    y_2.a
                }
                impl.g0(returnToLogin)
            }
            h6_2.n(returnToLogin as td.a_2, h0_2(j3.c_2.l0), false, null, null, null,
                d3.o_2.c(-814548974, td.q_2 { scope, content, flags ->
                    returnToLoginLabel(scope as k1_2, content as v2.n, flags as Int)
                }, impl), impl, 805306368, 508)
            // Only the this slot (bits 1-3) is passed on, since Feedback takes no other argument.
            Feedback(impl, dirty and 0xe)
            impl.p(true)
        } else {
            impl.R()
        }
        val restartScope: r1_2? = impl.r()
        if (restartScope != null) {
            // On a re-run the function is called again with the original arguments and changed
            // with bit 0 set.
            restartScope.d = td.p_2 { updated, _ ->
                ResetScreen(updated as v2.n, s_2.I(changed or 1))
                y_2.a
            }
        }
    }

    private fun returnToLoginLabel(scope: k1_2, composer: v2.n, changed: Int): y_2 {
        val impl = composer as r_2
        if (impl.O(changed and 1, (changed and 0x11) != 16)) {
            k9_2.b(tr("返回登录", "ログインへ戻る"), null, 0L, 0L,
                null, 0L, null, 0L, 0, false, 0, 0, null, impl, 0, 0, 262142)
        } else {
            impl.R()
        }
        return y_2.a
    }

    private fun RouteButton(
        value: String,
        title: String,
        subtitle: String,
        fastest: Boolean,
        composer: v2.n,
        changed: Int,
    ) {
        val impl = composer as r_2
        impl.Y(2105547922)
        var dirty = if ((changed and 6) == 0) {
            (if (impl.f(value)) 4 else 2) or changed
        } else {
            changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (impl.f(title)) 32 else 16)
        }
        if ((changed and 0x180) == 0) {
            dirty = dirty or (if (impl.f(subtitle)) 256 else 128)
        }
        if ((changed and 0xc00) == 0) {
            dirty = dirty or (if (impl.g(fastest)) 2048 else 1024)
        }
        if ((changed and 0x6000) == 0) {
            dirty = dirty or (if (impl.h(this)) 16384 else 8192)
        }
        // Each argument has a two-bit slot: 2/4 for value, 16/32 for title, 128/256 for subtitle,
        // 1024/2048 for fastest, 8192/16384 for this. 0x2493 keeps bit 0 plus the low bit of each
        // slot, and 9362 (0x2492) is every slot reading its low "unchanged" value with bit 0
        // clear. Any slot that read 4, 32, 256, 2048 or 16384 clears its low bit, so the body
        // runs.
        if (impl.O(dirty and 1, (dirty and 0x2493) != 9362)) {
            val selected = routeRegion == value
            // The button is disabled when fastest is set, so its click handler only runs for the
            // other routes.
            val enabled = !fastest
            val modifier = n1_2.d(j3.o_2.a, 1f)
            val contentPadding: e1_2 = b0_2.a
            val containerColor = if (selected) q3.s_2.b(0.22f, Green) else q3.s_2.g
            val contentColor: Long
            if (selected) {
                impl.X(501977110)
                impl.p(false)
                contentColor = Mint
            } else {
                impl.X(501978267)
                contentColor = (impl.j(c1_2.a) as a1_2).q
                impl.p(false)
            }
            val unspecified = q3.s_2.h
            val colors: a0_2 = b0_2.c(impl.j(c1_2.a) as a1_2).a(containerColor, contentColor, unspecified, unspecified)
            val borderWidth = 1f
            val borderColor = if (selected) {
                Green
            } else {
                q3.s_2.b(0.35f, Muted)
            }
            val border: l1.w_2 = o_2.a(borderWidth, borderColor)
            val shape: y1.d_2 = y1.e_2.a(12f)
            // (dirty and 0xe) == 4 means value was reported changed, so the cached lambda would
            // capture a stale value and is rebuilt. Selected changing also forces a rebuild
            // because the lambda reads it.
            val clickChanged = ((dirty and 0xe) == 4) or impl.h(this) or impl.g(selected)
            var onClick = impl.L()
            if (clickChanged || onClick == v2.m_2.a) {
                onClick = td.a_2 {
                    // Choosing the already selected speed route switches back to automatic routing.
                    routeRegion = if (value == "speed" && selected) "auto" else value
                    // The choice is persisted under "route_region" with apply(), so the write is
                    // asynchronous and the in-memory routeRegion is the value read right away.
                    preferences.edit().putString("route_region", routeRegion).apply()
                    y_2.a
                }
                impl.g0(onClick)
            }
            h6_2.k(onClick as td.a_2, modifier, enabled, shape, colors, border, null,
                d3.o_2.c(1191663492, td.q_2 { scope, content, flags ->
                    routeButtonContent(selected, title, subtitle, scope as k1_2, content as v2.n, flags as Int)
                }, impl), impl, 805306416, 416)
        } else {
            impl.R()
        }
        val restartScope: r1_2? = impl.r()
        if (restartScope != null) {
            restartScope.d = td.p_2 { updated, _ ->
                RouteButton(value, title, subtitle, fastest, updated as v2.n, s_2.I(changed or 1))
                y_2.a
            }
        }
    }

    private fun routeButtonContent(
        selected: Boolean,
        title: String,
        subtitle: String,
        scope: k1_2,
        composer: v2.n,
        changed: Int,
    ): y_2 {
        val impl = composer as r_2
        if (impl.O(changed and 1, (changed and 0x11) != 16)) {
            val modifierBase = j3.o_2.a
            val rowModifier = n1_2.d(modifierBase, 1f)
            val rowPolicy: j1_2 = i1_2.a(h_2.f, j3.c_2.i0, impl, 54)
            val rowKey = impl.T
            val rowKeyHash = (rowKey xor (rowKey ushr 32)).toInt()
            val rowLocals = impl.l()
            val rowMaterialized = j3.a_2.c(rowModifier, impl)
            val factory = i4.g_2.b
            impl.a0()
            if (impl.S) {
                impl.k(factory)
            } else {
                impl.j0()
            }
            s_2.F(rowPolicy, i4.g_2.f, impl)
            s_2.F(rowLocals, i4.g_2.e, impl)
            s_2.x(impl, rowKeyHash, i4.g_2.g)
            s_2.B(impl, i4.g_2.h)
            s_2.F(rowMaterialized, i4.g_2.d, impl)
            val columnPolicy: w_2 = u_2.a(h_2.c, j3.c_2.k0, impl, 0)
            val columnKey = impl.T
            val columnKeyHash = (columnKey xor (columnKey ushr 32)).toInt()
            val columnLocals = impl.l()
            val columnMaterialized = j3.a_2.c(modifierBase, impl)
            impl.a0()
            if (impl.S) {
                impl.k(factory)
            } else {
                impl.j0()
            }
            s_2.F(columnPolicy, i4.g_2.f, impl)
            s_2.F(columnLocals, i4.g_2.e, impl)
            l2.b_2.B(columnKeyHash, impl, i4.g_2.g, impl, i4.g_2.h)
            s_2.F(columnMaterialized, i4.g_2.d, impl)
            k9_2.b(title, null, 0L, 0L, x4.l_2.d0, 0L, null, 0L, 0, false, 0, 0, null, impl, 1572864, 0, 262078)
            k9_2.b(subtitle, null, Muted, vd.a_2.t(12), null, 0L, null, 0L, 0, false, 0, 0, null, impl, 24960, 0, 262122)
            impl.p(true)
            k9_2.b(if (selected) "已选" else "选择", null, 0L, vd.a_2.t(12), null, 0L, null, 0L, 0, false, 0, 0,
                null, impl, 24576, 0, 262126)
            impl.p(true)
        } else {
            impl.R()
        }
        return y_2.a
    }

    private fun SpeedSwitchCard(active: Boolean, composer: v2.n, changed: Int) {
        val impl = composer as r_2
        impl.Y(1158558589)
        var dirty = if ((changed and 6) == 0) {
            (if (impl.g(active)) 4 else 2) or changed
        } else {
            changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (impl.h(this)) 32 else 16)
        }
        // 0x13 covers bit 0 and the low bits of the active (2/4) and this (16/32) slots. 18 is
        // both slots reading "unchanged" with bit 0 clear, the only case that skips the body.
        if (impl.O(dirty and 1, (dirty and 0x13) != 18)) {
            // With no account the remaining amount counts as zero, so the switch and label treat
            // it as exhausted speed traffic.
            val remaining = account?.speedRemainingBytes ?: 0L
            val speedSelected = routeRegion == "speed"
            val cardColors: i0_2 = h6_2.p(Surface2, impl, 6)
            h6_2.c(null, y1.e_2.a(16f), cardColors, null, null,
                d3.o_2.c(-1277103541, td.q_2 { scope, content, flags ->
                    speedSwitchContent(speedSelected, active, remaining, scope as x, content as v2.n, flags as Int)
                }, impl), impl, 196608, 25)
        } else {
            impl.R()
        }
        val restartScope: r1_2? = impl.r()
        if (restartScope != null) {
            restartScope.d = td.p_2 { updated, _ ->
                SpeedSwitchCard(active, updated as v2.n, s_2.I(changed or 1))
                y_2.a
            }
        }
    }

    private fun speedSwitchContent(
        selected: Boolean,
        active: Boolean,
        remaining: Long,
        scope: x,
        composer: v2.n,
        changed: Int,
    ): y_2 {
        val impl = composer as r_2
        if (impl.O(changed and 1, (changed and 0x11) != 16)) {
            val modifierBase = j3.o_2.a
            val rowModifier = r1.c_2.t(n1_2.d(modifierBase, 1f), 18f, 16f)
            val rowPolicy: j1_2 = i1_2.a(h_2.f, j3.c_2.i0, impl, 54)
            val rowKey = impl.T
            val rowKeyHash = (rowKey xor (rowKey ushr 32)).toInt()
            val rowLocals = impl.l()
            val rowMaterialized = j3.a_2.c(rowModifier, impl)
            val factory = i4.g_2.b
            impl.a0()
            if (impl.S) {
                impl.k(factory)
            } else {
                impl.j0()
            }
            s_2.F(rowPolicy, i4.g_2.f, impl)
            s_2.F(rowLocals, i4.g_2.e, impl)
            s_2.x(impl, rowKeyHash, i4.g_2.g)
            s_2.B(impl, i4.g_2.h)
            s_2.F(rowMaterialized, i4.g_2.d, impl)
            val columnModifier = n1_2.d(modifierBase, 0.76f)
            val columnPolicy: w_2 = u_2.a(h_2.g(4f), j3.c_2.k0, impl, 6)
            val columnKey = impl.T
            val columnKeyHash = (columnKey xor (columnKey ushr 32)).toInt()
            val columnLocals = impl.l()
            val columnMaterialized = j3.a_2.c(columnModifier, impl)
            impl.a0()
            if (impl.S) {
                impl.k(factory)
            } else {
                impl.j0()
            }
            s_2.F(columnPolicy, i4.g_2.f, impl)
            s_2.F(columnLocals, i4.g_2.e, impl)
            l2.b_2.B(columnKeyHash, impl, i4.g_2.g, impl, i4.g_2.h)
            s_2.F(columnMaterialized, i4.g_2.d, impl)
            k9_2.b("高速线路", null, 0L, vd.a_2.t(18), x4.l_2.d0, 0L, null, 0L, 0, false, 0, 0, null, impl,
                1597446, 0, 262062)
            val state = if (selected) "已开启" else "已关闭"
            // Only a positive remaining amount shows the account's speed label. Zero or negative
            // shows the shortage text.
            val detail = if (remaining > 0L) account?.speedLabel() else "高速流量不足"
            k9_2.b("$state · $detail", null, Muted, vd.a_2.t(12), null, 0L, null, 0L, 0, false, 0, 0,
                null, impl, 24960, 0, 262122)
            k9_2.b("关闭时使用普通不限量线路", null,
                Muted, vd.a_2.t(12), null, 0L, null, 0L, 0, false, 0, 0, null, impl, 24966, 0,
                262122)
            impl.p(true)
            val thisChanged = impl.h(this)
            var onCheckedChange = impl.L()
            if (thisChanged || onCheckedChange == v2.m_2.a) {
                onCheckedChange = td.l_2 { checked ->
                    routeRegion = if (checked as Boolean) "speed" else "auto"
                    preferences.edit().putString("route_region", routeRegion).apply()
                    y_2.a
                }
                impl.g0(onCheckedChange)
            }
            // The switch is locked while active. Without speed traffic it stays usable only while
            // speed is already selected, so it can be turned off but never turned on with nothing
            // left.
            val switchEnabled = !active && (remaining > 0L || selected)
            val colorSchemeLocal: t2_2 = c1_2.a
            e9_2.a(selected, onCheckedChange as td.l_2, null, switchEnabled, c9_2(
                q3.s_2.d,
                Green,
                q3.s_2.g,
                c1_2.e(u2.p0_2.q, impl),
                c1_2.e(u2.p0_2.y, impl),
                c1_2.e(u2.p0_2.B, impl),
                c1_2.e(u2.p0_2.x, impl),
                c1_2.e(u2.p0_2.A, impl),
                z_2.k(q3.s_2.b(u2.p0_2.b, c1_2.e(u2.p0_2.a, impl)), (impl.j(colorSchemeLocal) as a1_2).p),
                z_2.k(q3.s_2.b(u2.p0_2.f, c1_2.e(u2.p0_2.e, impl)), (impl.j(colorSchemeLocal) as a1_2).p),
                q3.s_2.g,
                z_2.k(q3.s_2.b(u2.p0_2.d, c1_2.e(u2.p0_2.c, impl)), (impl.j(colorSchemeLocal) as a1_2).p),
                z_2.k(q3.s_2.b(u2.p0_2.h, c1_2.e(u2.p0_2.g, impl)), (impl.j(colorSchemeLocal) as a1_2).p),
                z_2.k(q3.s_2.b(u2.p0_2.f, c1_2.e(u2.p0_2.k, impl)), (impl.j(colorSchemeLocal) as a1_2).p),
                z_2.k(q3.s_2.b(u2.p0_2.f, c1_2.e(u2.p0_2.l, impl)), (impl.j(colorSchemeLocal) as a1_2).p),
                z_2.k(q3.s_2.b(u2.p0_2.j, c1_2.e(u2.p0_2.i, impl)), (impl.j(colorSchemeLocal) as a1_2).p),
            ), impl, 0, 76)
            impl.p(true)
        } else {
            impl.R()
        }
        return y_2.a
    }
}
