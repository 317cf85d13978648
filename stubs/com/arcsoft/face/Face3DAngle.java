// Stand-in for the ArcSoft SDK's head angle result; nothing reads its angles.
package com.arcsoft.face;

public class Face3DAngle {
}
