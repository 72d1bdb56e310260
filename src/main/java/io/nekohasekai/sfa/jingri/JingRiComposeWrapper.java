package io.nekohasekai.sfa.jingri;

import r1.x;

/**
 * One class serves two slots: mode 0 builds the bottom navigation bar content, and every other
 * mode builds the top bar content.
 */
public final class JingRiComposeWrapper implements td.q_2 {
    public final JingRiActivity activity;
    public final boolean firstFlag;
    public final boolean secondFlag;
    public final int mode;

    public JingRiComposeWrapper(JingRiActivity activity, boolean firstFlag, boolean secondFlag, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }

    @Override // td.q_2
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        switch (this.mode) {
            case 0:
                x BottomNavigationBar = (x) obj;
                v2.n composer = (v2.n) obj2;
                // A null or non-Integer third argument throws here, before any content is built.
                int changed = ((Integer) obj3).intValue();
                return JingRiActivity.bottomNavigationBarContent(this.activity, this.firstFlag, this.secondFlag, BottomNavigationBar, composer, changed);
            default:
                x JingRiTopBar = (x) obj;
                v2.n composer2 = (v2.n) obj2;
                int changed2 = ((Integer) obj3).intValue();
                return JingRiActivity.topBarContent(this.activity, this.firstFlag, this.secondFlag, JingRiTopBar, composer2, changed2);
        }
    }
}
