package io.nekohasekai.sfa.jingri;

import java.util.List;

import q2.a1_2;
import q2.c1_2;

import q3.s_2;
import q3.z_2;

public final class JingRiActivityKt {
    static final long DeepSea = z_2.d(4278921010L);
    static final long Green = z_2.d(4280330645L);
    static final long Mint = z_2.d(4285585607L);
    static final long Muted = z_2.d(4289250499L);
    static final long Red = z_2.d(4292633693L);
    static final long Surface2 = z_2.d(4279384903L);
    private static final long Ink = z_2.d(4278721830L);
    /**
     * The colours it uses are not compile-time constants, so they must be declared above this
     * line; moving SeiranColors higher would read them as 0L during static init.
     */
    static final a1_2 SeiranColors = c1_2.c(Green, s_2.d, 0L, 0L, 0L, Mint, DeepSea, 0L, 0L, 0L, 0L, 0L, 0L, Ink, s_2.d, Surface2, s_2.d, 0L, 0L,
            0L, 0L, 0L, Red, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
            -4317284, 65535);
    static final long Warning = z_2.d(4294953337L);

    /**
     * Builds new NodeItem objects on every call, with "auto" first; only the "speed" entry passes
     * 16 instead of 24.
     */
    static final List<JingRiActivity.NodeItem> fallbackNodes() {
        return a.a_2.E(new JingRiActivity.NodeItem[]{new JingRiActivity.NodeItem("auto", "\u81ea\u52a8\u9009\u62e9", "\u79bb\u7ebf\u5907\u7528 \u00b7 \u81ea\u52a8", false, 0L, 24, null), new JingRiActivity.NodeItem("speed", "\u26a1 高速线路", "需联网查询高速余额", false, 0L, 16, null), new JingRiActivity.NodeItem("jp", "线路 A", "离线备用", false, 0L, 24, null), new JingRiActivity.NodeItem("sg", "线路 B", "离线备用", false, 0L, 24, null), new JingRiActivity.NodeItem("us", "线路 C", "离线备用", false, 0L, 24, null), new JingRiActivity.NodeItem("de", "线路 D", "离线备用", false, 0L, 24, null)});
    }
}
