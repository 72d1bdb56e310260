package io.nekohasekai.sfa.jingri;

public final class JingRiTextRowContent implements td.p_2 {
    public final int mode;
    public final JingRiActivity activity;
    public final String firstText;
    public final String secondText;
    public final String thirdText;
    public final boolean flag;
    public final int value;

    /**
     * Three adjacent String parameters share a type, so a caller that reorders them compiles
     * cleanly but passes the texts to the wrong slots; mode is the last argument.
     */
    public JingRiTextRowContent(JingRiActivity activity, String firstText, String secondText, String thirdText, boolean flag, int value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.flag = flag;
        this.value = value;
    }

    @Override // td.p_2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                return JingRiActivity.textRowContent$lambda$0(this.activity, this.firstText, this.secondText, this.thirdText, this.flag, this.value, (v2.n) obj, ((Integer) obj2).intValue());
            case 1:
                return JingRiActivity.textRowContent$lambda$1(this.activity, this.firstText, this.secondText, this.thirdText, this.flag, this.value, (v2.n) obj, ((Integer) obj2).intValue());
            // Every mode other than 0 and 1 reaches textRowContent$lambda$2 with the same captured
            // values.
            default:
                return JingRiActivity.textRowContent$lambda$2(this.activity, this.firstText, this.secondText, this.thirdText, this.flag, this.value, (v2.n) obj, ((Integer) obj2).intValue());
        }
    }
}
