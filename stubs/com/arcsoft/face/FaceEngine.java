// Stand-in for the ArcSoft face engine. Face: a 4-connected region of 16+ pixels, luma over 40 off pixel (0,0)'s. Feature:
// 4x4 grid of mean luma; score 1 - sum|a-b|/(255*16); age mean*100/255; sex 0 below mean 128; alive: max - min > 40.
package com.arcsoft.face;

import android.content.Context;
import android.graphics.Rect;

import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;

import java.util.ArrayList;
import java.util.List;

public class FaceEngine {
    public static final int CP_PAF_NV21 = 2050;
    public static final int CP_PAF_BGR24 = 513;
    public static final int ASF_FACE_DETECT = 1;
    public static final int ASF_FACERECOGNITION = 4;
    public static final int ASF_AGE = 8;
    public static final int ASF_GENDER = 16;
    public static final int ASF_FACE3DANGLE = 32;
    public static final int ASF_LIVENESS = 128;
    private static final int NOT_ENABLED = 2;
    private static final int LICENCE_REFUSED = 28673;

    public static int liveEngines;
    private int mask;
    private int maxFaceNum;
    private final List<int[]> processed = new ArrayList<>();

    /**
     * In this stub activeOnline never contacts a server and always returns the same refusal code,
     * unlike the SDK, which performs online activation with the given app ID and key.
     */
    public static int activeOnline(Context context, String appId, String appKey) {
        return LICENCE_REFUSED;
    }

    public int init(Context context, DetectMode mode, DetectFaceOrientPriority orient, int scale, int maxFaceNum, int mask) {
        this.mask = mask;
        liveEngines++;
        this.maxFaceNum = maxFaceNum;
        return 0;
    }

    public int unInit() {
        liveEngines -= this.mask != 0 ? 1 : 0;
        mask = 0;
        return 0;
    }

    private static int[] luma(byte[] data, int width, int height, int format) {
        int[] y = new int[width * height];
        for (int i = 0; i < y.length; i++) {
            y[i] = format == CP_PAF_NV21 ? data[i] & 0xff
                    : (299 * (data[3 * i + 2] & 0xff) + 587 * (data[3 * i + 1] & 0xff) + 114 * (data[3 * i] & 0xff)) / 1000;
        }
        return y;
    }

    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList) {
        if (enabled(ASF_FACE_DETECT) != 0) {
            return NOT_ENABLED;
        }
        int[] y = luma(data, width, height, format);
        boolean[] seen = new boolean[y.length];
        int[] stack = new int[y.length];
        for (int start = 0; start < y.length && faceInfoList.size() < maxFaceNum; start++) {
            if (seen[start] || Math.abs(y[start] - y[0]) <= 40) {
                continue;
            }
            Rect rect = new Rect(width, height, 0, 0);
            int count = 0;
            stack[count++] = start;
            seen[start] = true;
            for (int top = 1; top > 0; ) {
                int p = stack[--top];
                int px = p % width;
                int py = p / width;
                rect.set(Math.min(rect.left, px), Math.min(rect.top, py), Math.max(rect.right, px + 1), Math.max(rect.bottom, py + 1));
                int[] next = {px > 0 ? p - 1 : -1, px < width - 1 ? p + 1 : -1, p - width, p + width};
                for (int q : next) {
                    if (q >= 0 && q < y.length && !seen[q] && Math.abs(y[q] - y[0]) > 40) {
                        seen[q] = true;
                        stack[top++] = q;
                        count++;
                    }
                }
            }
            if (count >= 16) {
                faceInfoList.add(new FaceInfo(rect));
            }
        }
        return 0;
    }

    // Mean, min and max luma inside the rect given by its edges (right and bottom one past).
    private static int[] stats(int[] y, int width, int left, int top, int right, int bottom) {
        int sum = 0;
        int min = 255;
        int max = 0;
        for (int py = top; py < bottom; py++) {
            for (int px = left; px < right; px++) {
                int v = y[py * width + px];
                sum += v;
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        int count = (right - left) * (bottom - top);
        return new int[] {count > 0 ? sum / count : 0, min, max};
    }

    public int process(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList, int mask) {
        if ((mask & ~this.mask) != 0) {
            return NOT_ENABLED;
        }
        int[] y = luma(data, width, height, format);
        processed.clear();
        for (FaceInfo face : faceInfoList) {
            Rect r = face.getRect();
            processed.add(stats(y, width, r.left, r.top, r.right, r.bottom));
        }
        return 0;
    }

    private int enabled(int feature) {
        return (mask & feature) == 0 ? NOT_ENABLED : 0;
    }

    public int getAge(List<AgeInfo> ageInfoList) {
        for (int[] s : processed) {
            ageInfoList.add(new AgeInfo(s[0] * 100 / 255));
        }
        return enabled(ASF_AGE);
    }

    public int getGender(List<GenderInfo> genderInfoList) {
        for (int[] s : processed) {
            genderInfoList.add(new GenderInfo(s[0] < 128 ? 0 : 1));
        }
        return enabled(ASF_GENDER);
    }

    public int getFace3DAngle(List<Face3DAngle> face3DAngleList) {
        for (int[] s : processed) {
            face3DAngleList.add(new Face3DAngle());
        }
        return enabled(ASF_FACE3DANGLE);
    }

    public int getLiveness(List<LivenessInfo> livenessInfoList) {
        for (int[] s : processed) {
            livenessInfoList.add(new LivenessInfo(s[2] - s[1] > 40 ? LivenessInfo.ALIVE : 0));
        }
        return enabled(ASF_LIVENESS);
    }

    public int extractFaceFeature(byte[] data, int width, int height, int format, FaceInfo faceInfo, FaceFeature feature) {
        if (enabled(ASF_FACERECOGNITION) != 0) {
            return NOT_ENABLED;
        }
        int[] y = luma(data, width, height, format);
        Rect r = faceInfo.getRect();
        byte[] cells = new byte[16];
        for (int i = 0; i < 16; i++) {
            int col = i % 4;
            int row = i / 4;
            cells[i] = (byte) stats(y, width, r.left + col * r.width() / 4, r.top + row * r.height() / 4,
                    r.left + (col + 1) * r.width() / 4, r.top + (row + 1) * r.height() / 4)[0];
        }
        feature.setFeatureData(cells);
        return 0;
    }

    public int compareFaceFeature(FaceFeature feature1, FaceFeature feature2, FaceSimilar faceSimilar) {
        byte[] a = feature1.getFeatureData();
        byte[] b = feature2.getFeatureData();
        if (enabled(ASF_FACERECOGNITION) != 0 || a.length != 16 || b.length != 16) {
            return NOT_ENABLED;
        }
        int sum = 0;
        for (int i = 0; i < 16; i++) {
            sum += Math.abs((a[i] & 0xff) - (b[i] & 0xff));
        }
        faceSimilar.score = 1 - sum / (255f * 16);
        return 0;
    }
}
