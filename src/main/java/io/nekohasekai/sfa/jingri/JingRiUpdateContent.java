package io.nekohasekai.sfa.jingri;

import r1.k1_2;
import r1.x;

public final class JingRiUpdateContent implements td.q_2 {
    public final int mode;
    /**
     * Holds a ClientUpdate when mode is 0 and a String when mode is 1; only the constructors set
     * mode, which keeps the casts below in step with the payload.
     */
    public final Object payload;
    public final JingRiActivity activity;

    public JingRiUpdateContent(JingRiActivity activity, JingRiActivity.ClientUpdate update) {
        this.mode = 0;
        this.payload = update;
        this.activity = activity;
    }

    @Override // td.q_2
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        switch (this.mode) {
            case 0:
                x AnimatedContent = (x) obj;
                v2.n composer = (v2.n) obj2;
                int changed = ((Integer) obj3).intValue();
                return JingRiActivity.updateContent((JingRiActivity.ClientUpdate) this.payload, this.activity, AnimatedContent, composer, changed);
            default:
                k1_2 TextButton = (k1_2) obj;
                v2.n composer2 = (v2.n) obj2;
                int changed2 = ((Integer) obj3).intValue();
                // Reached only through the String constructor.
                return JingRiActivity.textButtonContent(this.activity, (String) this.payload, TextButton, composer2, changed2);
        }
    }

    public JingRiUpdateContent(JingRiActivity activity, String text) {
        this.mode = 1;
        this.activity = activity;
        this.payload = text;
    }
}
