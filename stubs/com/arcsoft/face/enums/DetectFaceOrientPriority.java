// Stand-in for the ArcSoft SDK's face orientation priorities.
package com.arcsoft.face.enums;

public enum DetectFaceOrientPriority {
    ASF_OP_0_ONLY
}
