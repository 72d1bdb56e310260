package io.nekohasekai.sfa.jingri;

/**
 * The captured int is passed unchanged to whichever intContent lambda the mode selects; modes
 * below 0 or above 4 all reach intContent$lambda$5.
 */
public final class JingRiIntContent implements td.p_2 {
    public final int mode;
    public final JingRiActivity activity;
    public final int value;

    public JingRiIntContent(JingRiActivity activity, int value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override // td.p_2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                // The second argument must be a non-null Integer or unboxing throws.
                return JingRiActivity.intContent$lambda$0(this.activity, this.value, (v2.n) obj, ((Integer) obj2).intValue());
            case 1:
                return JingRiActivity.intContent$lambda$1(this.activity, this.value, (v2.n) obj, ((Integer) obj2).intValue());
            case 2:
                return JingRiActivity.intContent$lambda$2(this.activity, this.value, (v2.n) obj, ((Integer) obj2).intValue());
            case 3:
                return JingRiActivity.intContent$lambda$3(this.activity, this.value, (v2.n) obj, ((Integer) obj2).intValue());
            case 4:
                return JingRiActivity.intContent$lambda$4(this.activity, this.value, (v2.n) obj, ((Integer) obj2).intValue());
            default:
                return JingRiActivity.intContent$lambda$5(this.activity, this.value, (v2.n) obj, ((Integer) obj2).intValue());
        }
    }
}
