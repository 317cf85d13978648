// Stand-in for the ArcSoft SDK's gender result.
package com.arcsoft.face;

public class GenderInfo {
    private final int gender;

    GenderInfo(int gender) {
        this.gender = gender;
    }

    public int getGender() {
        return gender;
    }
}
