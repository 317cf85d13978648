// Stand-in for the ArcSoft SDK's face feature.
package com.arcsoft.face;

public class FaceFeature {
    private byte[] featureData = new byte[0];

    public byte[] getFeatureData() {
        return featureData;
    }

    public void setFeatureData(byte[] featureData) {
        this.featureData = featureData;
    }
}
