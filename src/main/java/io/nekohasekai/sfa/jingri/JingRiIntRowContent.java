package io.nekohasekai.sfa.jingri;

/**
 * Captures only the activity; modes 0–3 map to the rowContent lambda of the same index, and any
 * other mode to rowContent$lambda$4.
 */
public final class JingRiIntRowContent implements td.p_2 {
    public final int mode;
    public final JingRiActivity activity;

    public JingRiIntRowContent(JingRiActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // td.p_2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                return JingRiActivity.rowContent$lambda$0(this.activity, (v2.n) obj, ((Integer) obj2).intValue());
            case 1:
                return JingRiActivity.rowContent$lambda$1(this.activity, (v2.n) obj, ((Integer) obj2).intValue());
            case 2:
                return JingRiActivity.rowContent$lambda$2(this.activity, (v2.n) obj, ((Integer) obj2).intValue());
            case 3:
                return JingRiActivity.rowContent$lambda$3(this.activity, (v2.n) obj, ((Integer) obj2).intValue());
            default:
                return JingRiActivity.rowContent$lambda$4(this.activity, (v2.n) obj, ((Integer) obj2).intValue());
        }
    }
}
