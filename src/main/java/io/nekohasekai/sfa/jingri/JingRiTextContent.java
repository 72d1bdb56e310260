package io.nekohasekai.sfa.jingri;

import r1.k1_2;

public final class JingRiTextContent implements td.q_2 {
    public final boolean flag;
    public final String firstText;
    public final String secondText;
    public final int mode;

    /**
     * Unlike the sibling wrappers, mode comes first here and no activity is captured; swapping the
     * two String arguments still compiles and silently exchanges the texts.
     */
    public JingRiTextContent(int mode, String firstText, String secondText, boolean flag) {
        this.mode = mode;
        this.flag = flag;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override // td.q_2
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        // Mode 2 and any unknown value both reach textContent$lambda$2.
        switch (this.mode) {
            case 0:
                return JingRiActivity.textContent$lambda$0(this.flag, this.firstText, this.secondText, (k1_2) obj, (v2.n) obj2, ((Integer) obj3).intValue());
            case 1:
                return JingRiActivity.textContent$lambda$1(this.flag, this.firstText, this.secondText, (k1_2) obj, (v2.n) obj2, ((Integer) obj3).intValue());
            default:
                return JingRiActivity.textContent$lambda$2(this.flag, this.firstText, this.secondText, (k1_2) obj, (v2.n) obj2, ((Integer) obj3).intValue());
        }
    }
}
