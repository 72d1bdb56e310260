package io.nekohasekai.sfa.jingri;

/**
 * Each mode selects one action$lambda handler on the same activity.
 */
public final class JingRiSupplier implements td.a_2 {
    public final int mode;
    public final JingRiActivity activity;

    public JingRiSupplier(JingRiActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // td.a_2
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return JingRiActivity.action$lambda$0(this.activity);
            case 1:
                return JingRiActivity.action$lambda$1(this.activity);
            case 2:
                return JingRiActivity.action$lambda$2(this.activity);
            case 3:
                return JingRiActivity.action$lambda$3(this.activity);
            case 4:
                return JingRiActivity.action$lambda$4(this.activity);
            case 5:
                return JingRiActivity.action$lambda$5(this.activity);
            case 6:
                return JingRiActivity.action$lambda$6(this.activity);
            // Any mode outside 0–6, negatives included, lands on action$lambda$7, so a mistyped
            // mode runs that action without error.
            default:
                return JingRiActivity.action$lambda$7(this.activity);
        }
    }
}
