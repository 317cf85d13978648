// Stand-in for the ArcSoft SDK's comparison result.
package com.arcsoft.face;

public class FaceSimilar {
    float score;

    public float getScore() {
        return score;
    }
}
