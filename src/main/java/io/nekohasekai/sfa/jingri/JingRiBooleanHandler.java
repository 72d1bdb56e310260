package io.nekohasekai.sfa.jingri;

public final class JingRiBooleanHandler implements td.l_2 {
    public final int mode;
    public final JingRiActivity activity;

    public JingRiBooleanHandler(JingRiActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // td.l_2
    public final Object invoke(Object obj) {
        // Unboxing happens before the switch, so a null argument throws whatever the mode.
        boolean booleanValue = ((Boolean) obj).booleanValue();
        switch (this.mode) {
            case 0:
                return JingRiActivity.booleanHandler$lambda$0(this.activity, booleanValue);
            default:
                return JingRiActivity.booleanHandler$lambda$1(this.activity, booleanValue);
        }
    }
}
