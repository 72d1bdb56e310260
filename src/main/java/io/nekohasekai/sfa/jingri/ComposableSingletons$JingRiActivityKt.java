package io.nekohasekai.sfa.jingri;

import ed.y_2;

import io.nekohasekai.sfa.compose.screen.profileoverride.SharedComposableLambda;

import q2.k9_2;

import r1.k1_2;

import v2.r_2;

public final class ComposableSingletons$JingRiActivityKt {
    public static final ComposableSingletons$JingRiActivityKt INSTANCE = new ComposableSingletons$JingRiActivityKt();
    private static td.q_2 composeUpdateCheckLambda;

    static {
        // Built once during static init; the getter below returns this same shared instance on
        // every call.
        SharedComposableLambda content = new SharedComposableLambda(5);
        composeUpdateCheckLambda = new d3.i_2(970483378, content, false);
    }

    public static y_2 composeUpdateCheck(k1_2 Button, v2.n composer, int i) {
        return composeUpdateCheck$lambda$3(Button, composer, i);
    }

    private static final y_2 composeUpdateCheck$lambda$3(k1_2 Button, v2.n composer, int i) {
        // Draw the label unless the composer lets this group be skipped
        if (((r_2) composer).O(i & 1, (i & 17) != 16)) {
            k9_2.b("检查更新", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, (r_2) composer, 6, 0, 262142);
        } else {
            ((r_2) composer).R();
        }
        return y_2.a;
    }

    public final td.q_2 getLambda$970483378$SFA_1_3_1_otherRelease() {
        return composeUpdateCheckLambda;
    }
}
