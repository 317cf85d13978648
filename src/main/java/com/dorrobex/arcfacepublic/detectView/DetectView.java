/*
 * Shows the camera preview in a SurfaceView and runs face detection on every preview frame. The
 * constructor sets up a video-mode engine for up to 10 faces, opens the camera and registers this
 * view as its preview callback; surfaceCreated then starts the preview once the surface exists.
 * Each frame with faces is reported with action face on the context given at construction, and its
 * rects are kept for dispatchDraw, which outlines them in red while preFaceRect is set. onClean
 * must be called when done, to detach the callback and release the camera and engine.
 */
package com.dorrobex.arcfacepublic.detectView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.dorrobex.arcfacepublic.Utils.MouleUtil;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Camera preview reporting each frame with faces on the open call's context; draws them with preFaceRect.
 */
public class DetectView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private UZModuleContext uzModuleContext;
    private Camera camera;
    /**
     * Read once in the constructor; every frame is taken to have this size, both for detection and
     * for scaling the drawn boxes.
     */
    private Camera.Size previewSize;
    private FaceEngine faceEngine = new FaceEngine();
    private boolean preFaceRect;
    /**
     * Written by onPreviewFrame and read by dispatchDraw; it holds the latest frame's faces in
     * preview pixels.
     */
    private List<Rect> faceRects = new ArrayList<>();
    private Paint paint = new Paint();

    public DetectView(Context context, UZModuleContext uzModuleContext) {
        super(context);
        this.uzModuleContext = uzModuleContext;
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        // Both bits are needed: without ASF_FACERECOGNITION, feature extraction fails and reports
        // carry rects only.
        faceEngine.init(context, DetectMode.ASF_DETECT_MODE_VIDEO, DetectFaceOrientPriority.ASF_OP_0_ONLY,
                16, 10, FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACERECOGNITION);
        // Opens the first back-facing camera; the callback set here fires only after startPreview
        // runs in surfaceCreated.
        camera = Camera.open();
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
    }

    public void setPreFaceRect(boolean preFaceRect) {
        this.preFaceRect = preFaceRect;
    }

    public Camera getCamera() {
        return camera;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The preview needs a surface, which is why it starts here; on IOException the preview
            // is not started.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // Only stops the preview: the camera stays open until onClean, and the null check
            // covers a surface destroyed after onClean.
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] nv21, Camera camera) {
        List<FaceInfo> faceInfoList = new ArrayList<>();
        int w = previewSize.width;
        int h = previewSize.height;
        // Cleared and invalidated before detection, so a frame without faces erases the previous
        // boxes.
        faceRects.clear();
        invalidate();
        // A detection error or an empty result sends nothing, so the JS side hears only about
        // frames with faces.
        if (faceEngine.detectFaces(nv21, w, h, FaceEngine.CP_PAF_NV21, faceInfoList) != 0 || faceInfoList.isEmpty()) {
            return;
        }
        JSONArray faces = new JSONArray();
        for (FaceInfo faceInfo : faceInfoList) {
            Rect rect = faceInfo.getRect();
            faceRects.add(rect);
            JSONObject info = new JSONObject();
            FaceFeature faceFeature = new FaceFeature();
            try {
                info.put("faceRect", new JSONObject().put("left", rect.left).put("top", rect.top)
                        .put("right", rect.right).put("bottom", rect.bottom));
                // The rect is always reported, but the feature only when extraction returns 0, so
                // a face can arrive without one.
                if (faceEngine.extractFaceFeature(nv21, w, h, FaceEngine.CP_PAF_NV21, faceInfo, faceFeature) == 0) {
                    info.put("feature", Base64.encodeToString(faceFeature.getFeatureData(), Base64.DEFAULT));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            faces.put(info);
        }
        HashMap<String, Object> ret = new HashMap<>();
        ret.put("action", "face");
        ret.put("faces", faces);
        // delete false keeps the open call's context in use for every later frame.
        MouleUtil.succes(uzModuleContext, ret, false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!preFaceRect) {
            return;
        }
        // Preview-to-view scale: a 320x240 view over a 640x480 preview gives 0.5 each way, so a
        // left edge at 53 is drawn at 26.5.
        float sx = (float) getWidth() / previewSize.width;
        float sy = (float) getHeight() / previewSize.height;
        for (Rect rect : faceRects) {
            canvas.drawRect(rect.left * sx, rect.top * sy, rect.right * sx, rect.bottom * sy, paint);
        }
    }

    public void onClean() {
        if (camera != null) {
            // The callback is removed before stopping and releasing, so no frame reaches the
            // engine freed below; nulling both fields makes a later onClean do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (faceEngine != null) {
            faceEngine.unInit();
            faceEngine = null;
        }
    }
}
