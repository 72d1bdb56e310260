package io.nekohasekai.sfa.jingri;

/**
 * Mode 0 calls booleanIntContent$lambda$0; every other mode calls booleanIntContent$lambda$1, with
 * the same captured flag and int.
 */
public final class JingRiBooleanIntContent implements td.p_2 {
    public final int mode;
    public final JingRiActivity activity;
    public final boolean flag;
    public final int value;

    public JingRiBooleanIntContent(JingRiActivity activity, boolean flag, int value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.flag = flag;
        this.value = value;
    }

    @Override // td.p_2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                return JingRiActivity.booleanIntContent$lambda$0(this.activity, this.flag, this.value, (v2.n) obj, ((Integer) obj2).intValue());
            default:
                return JingRiActivity.booleanIntContent$lambda$1(this.activity, this.flag, this.value, (v2.n) obj, ((Integer) obj2).intValue());
        }
    }
}
