package io.nekohasekai.sfa.jingri;

public final class JingRiCallback implements i.b_2 {
    public final int mode;
    public final JingRiActivity activity;

    public JingRiCallback(JingRiActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // i.b_2
    public final void a(Object obj) {
        switch (this.mode) {
            case 0:
                JingRiActivity.handleActivityResult(this.activity, (i.a_2) obj);
                break;
            default:
                // A null result throws NullPointerException on unboxing here; mode 0 instead
                // expects an i.a_2.
                JingRiActivity.handlePermissionResult(this.activity, ((Boolean) obj).booleanValue());
                break;
        }
    }
}
