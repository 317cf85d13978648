// Stand-in for the ArcSoft SDK's age result.
package com.arcsoft.face;

public class AgeInfo {
    private final int age;

    AgeInfo(int age) {
        this.age = age;
    }

    public int getAge() {
        return age;
    }
}
