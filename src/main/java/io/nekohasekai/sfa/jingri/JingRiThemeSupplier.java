package io.nekohasekai.sfa.jingri;

import android.view.KeyEvent;
import android.view.View;

import io.nekohasekai.sfa.compose.theme.ThemeKt;

import q2.a1_2;

public final class JingRiThemeSupplier implements td.a_2 {
    public final int mode;
    /**
     * Typed as KeyEvent.Callback because both Activity and View implement it; mode 0 needs a
     * JingRiActivity with a String value, and other modes need a View with an a1_2.
     */
    public final KeyEvent.Callback target;
    public final Object value;
    public final boolean flag;

    public JingRiThemeSupplier(KeyEvent.Callback target, Object value, boolean flag, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
        this.flag = flag;
    }

    @Override // td.a_2
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return JingRiActivity.valueFlagAction((JingRiActivity) this.target, (String) this.value, this.flag);
            default:
                return ThemeKt.updateViewTheme((View) this.target, (a1_2) this.value, this.flag);
        }
    }
}
