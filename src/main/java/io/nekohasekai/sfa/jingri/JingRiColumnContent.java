package io.nekohasekai.sfa.jingri;

import r1.k1_2;

/**
 * Modes 0–3 pick the matching columnContent lambda; every other value falls through to
 * columnContent$lambda$4.
 */
public final class JingRiColumnContent implements td.q_2 {
    public final int mode;
    public final JingRiActivity activity;

    public JingRiColumnContent(JingRiActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // td.q_2
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        switch (this.mode) {
            case 0:
                // The casts require a k1_2, a v2.n and a non-null Integer; anything else throws
                // ClassCastException or NullPointerException.
                return JingRiActivity.columnContent$lambda$0(this.activity, (k1_2) obj, (v2.n) obj2, ((Integer) obj3).intValue());
            case 1:
                return JingRiActivity.columnContent$lambda$1(this.activity, (k1_2) obj, (v2.n) obj2, ((Integer) obj3).intValue());
            case 2:
                return JingRiActivity.columnContent$lambda$2(this.activity, (k1_2) obj, (v2.n) obj2, ((Integer) obj3).intValue());
            case 3:
                return JingRiActivity.columnContent$lambda$3(this.activity, (k1_2) obj, (v2.n) obj2, ((Integer) obj3).intValue());
            default:
                return JingRiActivity.columnContent$lambda$4(this.activity, (k1_2) obj, (v2.n) obj2, ((Integer) obj3).intValue());
        }
    }
}
