package io.nekohasekai.sfa.jingri;

public final class JingRiValueSupplier implements td.a_2 {
    public final int mode;
    public final JingRiActivity activity;
    /**
     * Modes 0 and 1 need a String payload; every other mode casts it to ClientUpdate, which fails
     * at invoke time if it is not one.
     */
    public final Object payload;

    public JingRiValueSupplier(JingRiActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override // td.a_2
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return JingRiActivity.valueAction$lambda$0(this.activity, (String) this.payload);
            case 1:
                return JingRiActivity.valueAction$lambda$1(this.activity, (String) this.payload);
            default:
                return JingRiActivity.updateAction(this.activity, (JingRiActivity.ClientUpdate) this.payload);
        }
    }
}
