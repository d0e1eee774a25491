// Stand-in for MPAndroidChart's com.github.mikephil.charting.animation.Easing (library not served by any reachable registry).
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }
}
