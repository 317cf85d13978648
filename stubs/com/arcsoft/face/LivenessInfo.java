// Stand-in for the ArcSoft SDK's liveness result.
package com.arcsoft.face;

public class LivenessInfo {
    public static final int ALIVE = 1;
    private final int liveness;

    LivenessInfo(int liveness) {
        this.liveness = liveness;
    }

    public int getLiveness() {
        return liveness;
    }
}
