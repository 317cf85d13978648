/*
 * Keeps a face library in a faceLib folder under the app's files, with one file per name whose
 * bytes are that face's feature, and an image-mode engine limited to one face per image. The
 * single instance must have init called before any other method, since the engine and folder are
 * set there. Every method synchronizes on the instance, so registrations, deletions and lookups
 * from different threads run one at a time. registerBitMap detects a face in a bitmap and writes
 * its feature, getAllFaces reads all files back, and getTopOfFaceLib compares one feature with
 * each stored one.
 */
package com.dorrobex.arcfacepublic.faceserver;

import android.content.Context;
import android.graphics.Bitmap;

import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.FaceSimilar;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import com.arcsoft.face.util.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The face library: in the app's files, one file per name holding its face's feature.
 */
public class FaceServer {
    private static final FaceServer instance = new FaceServer();
    private FaceEngine faceEngine;
    private File dir;

    public static FaceServer getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        // Repeated init calls keep the first engine and folder until unInit; mkdirs does nothing
        // when the folder already exists.
        if (faceEngine != null) {
            return;
        }
        faceEngine = new FaceEngine();
        faceEngine.init(context, DetectMode.ASF_DETECT_MODE_IMAGE, DetectFaceOrientPriority.ASF_OP_0_ONLY,
                16, 1, FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACERECOGNITION);
        dir = new File(context.getFilesDir(), "faceLib");
        dir.mkdirs();
    }

    /**
     * Leaves dir set; a later init builds a new engine.
     */
    public synchronized void unInit() {
        if (faceEngine != null) {
            faceEngine.unInit();
            faceEngine = null;
        }
    }

    public synchronized boolean isNameExits(String name) {
        // The name is used directly as the file name inside faceLib.
        return new File(dir, name).exists();
    }

    public synchronized boolean registerBitMap(Context context, Bitmap bitmap, int width, int height, String name) {
        // Width and height are taken from the aligned bitmap, so they match the bgr24 buffer built
        // from it.
        bitmap = ImageUtils.alignBitmapForBgr24(bitmap);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        byte[] bgr24 = ImageUtils.bitmapToBgr24(bitmap);
        List<FaceInfo> faceInfoList = new ArrayList<>();
        FaceFeature feature = new FaceFeature();
        // Fails without writing when detection errs, finds no face or extraction errs; only the
        // first face is used, and the one-face limit set in init allows no more than one.
        if (faceEngine.detectFaces(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList) != 0 || faceInfoList.isEmpty()
                || faceEngine.extractFaceFeature(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList.get(0), feature) != 0) {
            return false;
        }
        try {
            // Files.write replaces an existing file, so registering a taken name overwrites its
            // feature.
            Files.write(new File(dir, name).toPath(), feature.getFeatureData());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean delByName(String name) {
        // Returns false when no file has that name.
        return new File(dir, name).delete();
    }

    public synchronized TreeMap<String, byte[]> getAllFaces() {
        // A TreeMap, so callers see names in sorted order; a file that cannot be read is left out.
        TreeMap<String, byte[]> faces = new TreeMap<>();
        for (File file : dir.listFiles()) {
            try {
                faces.put(file.getName(), Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return faces;
    }

    /** {name, score} of the best match; null when none compares. */
    public synchronized HashMap<String, Object> getTopOfFaceLib(byte[] featureData) {
        FaceFeature feature = new FaceFeature();
        feature.setFeatureData(featureData);
        HashMap<String, Object> top = null;
        for (Map.Entry<String, byte[]> face : getAllFaces().entrySet()) {
            FaceFeature stored = new FaceFeature();
            stored.setFeatureData(face.getValue());
            FaceSimilar similar = new FaceSimilar();
            // Failed comparisons are skipped. The strict greater-than keeps the earlier name on
            // equal scores: a at 0.9 and b at 0.9 gives a. An empty library gives null.
            if (faceEngine.compareFaceFeature(feature, stored, similar) == 0
                    && (top == null || similar.getScore() > (float) top.get("score"))) {
                top = new HashMap<>();
                top.put("name", face.getKey());
                // Stored as a Float, which the cast above unboxes on the next comparison.
                top.put("score", similar.getScore());
            }
        }
        return top;
    }
}
