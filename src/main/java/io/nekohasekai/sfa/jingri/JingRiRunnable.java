package io.nekohasekai.sfa.jingri;

import io.nekohasekai.sfa.constant.Status;

public final class JingRiRunnable implements Runnable {
    public final int mode;
    public final JingRiActivity activity;
    public final Object payload;

    public JingRiRunnable(JingRiActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        // The payload type is checked only when run executes: mode 0 needs a Status, any other
        // mode a String.
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                JingRiActivity.handleStatus(this.activity, (Status) this.payload);
                break;
            default:
                JingRiActivity.handleMessage(this.activity, (String) this.payload);
                break;
        }
    }
}
