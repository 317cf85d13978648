/*
 * Detects faces in a local image for detectImg and replies through its own UZModuleContext. run
 * loads the image, creates a private engine with initEngine, converts the bitmap to BGR24, detects
 * faces, runs age, gender, 3D angle and liveness processing, and builds one JSON entry per face.
 * If detection, processing or the attribute reads fail, the engine is released with unInitEngine
 * before the error reply. This engine is separate from the module's faceEngine field.
 */
package com.dorrobex.arcfacepublic;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.dorrobex.arcfacepublic.Utils.LogUtil;
import com.dorrobex.arcfacepublic.Utils.MouleUtil;
import com.arcsoft.face.AgeInfo;
import com.arcsoft.face.Face3DAngle;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.GenderInfo;
import com.arcsoft.face.LivenessInfo;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import com.arcsoft.face.util.ImageUtils;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetectImgRunAble implements Runnable {
    private UZModule uzModule;
    private UZModuleContext uzModuleContext;
    Bitmap bitmap;
    private FaceEngine faceEngine;
    /**
     * Stays -1 until initEngine runs; afterwards it holds the code from init, or from unInit once
     * the engine is released.
     */
    private int faceEngineCode = -1;

    private Context mContext;


    public DetectImgRunAble(Context context, UZModule uzModule,UZModuleContext uzModuleContext) {
        this.mContext = context;
        this.uzModule = uzModule;
        this.uzModuleContext = uzModuleContext;
    }

    @Override
    public void run() {
        String imgPath = this.uzModuleContext.optString("imgPath");

        // imgPath is resolved through the module's makeRealPath before loading; a null bitmap ends
        // in "not found img".
        bitmap = UZUtility.getLocalImage(uzModule.makeRealPath(imgPath));
        if(bitmap != null) {
            // initEngine has already sent the error reply on failure, so this branch only returns.
            if(this.initEngine() != 0) {
                return;
            }
            // Width and height are read after alignment so that they describe the same bitmap the
            // BGR24 buffer came from.
            bitmap = ImageUtils.alignBitmapForBgr24(bitmap);
            byte[] bgr24 = ImageUtils.bitmapToBgr24(bitmap);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            List<FaceInfo> faceInfoList = new ArrayList<>();
            int code = faceEngine.detectFaces(bgr24,  width, height, FaceEngine.CP_PAF_BGR24, faceInfoList);
            if (code != 0) {
                unInitEngine();
                errCallback(code);
                return;
            }

            // An image with no faces gets "not found face" rather than an empty faces array.
            if (faceInfoList.size() <= 0) {
                unInitEngine();
                MouleUtil.error(this.uzModuleContext, "not found face");
                return;
            }

            // Runs on the faces just detected, with the age, gender, 3D angle and liveness mask.
            int processCode = faceEngine.process(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList, FaceEngine.ASF_AGE | FaceEngine.ASF_GENDER | FaceEngine.ASF_FACE3DANGLE | FaceEngine.ASF_LIVENESS);
            if(processCode != 0) {
                unInitEngine();
                MouleUtil.error(this.uzModuleContext, "process error");
                return;
            }
            List<AgeInfo> ageInfoList = new ArrayList<>();
            List<GenderInfo> genderInfoList = new ArrayList<>();
            List<Face3DAngle> face3DAngleList = new ArrayList<>();
            List<LivenessInfo> livenessInfoList = new ArrayList<>();
            int ageCode = faceEngine.getAge(ageInfoList);
            int genderCode = faceEngine.getGender(genderInfoList);
            int face3DAngleCode = faceEngine.getFace3DAngle(face3DAngleList);
            int livenessCode = faceEngine.getLiveness(livenessInfoList);

            LogUtil.logi("detected face: " + faceInfoList.size());

            //有其中一个的错误码不为0，return
            if ((ageCode | genderCode | face3DAngleCode | livenessCode) != 0) {
                unInitEngine();
                MouleUtil.error(this.uzModuleContext, "get face info error");
                return;
            }

            JSONArray allFaces = new JSONArray();
            // Entry i pairs face i with the i-th item of the age, gender and liveness lists.
            for(int i = 0; i < faceInfoList.size(); i ++) {
                JSONObject info = new JSONObject();
                JSONObject img = new JSONObject();
                JSONObject faceRect = new JSONObject();
                try {
                    faceRect.put("left", faceInfoList.get(i).getRect().left);
                    faceRect.put("top", faceInfoList.get(i).getRect().top);
                    faceRect.put("right", faceInfoList.get(i).getRect().right);
                    faceRect.put("bottom", faceInfoList.get(i).getRect().bottom);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                FaceFeature faceFeature = new FaceFeature();
                // If extraction fails, the entry has no "feature" key but is still added to the
                // list.
                int res = faceEngine.extractFaceFeature(bgr24, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList.get(i), faceFeature);
                try {
                    if(res == 0) {
                        info.put("feature", Base64.encodeToString(faceFeature.getFeatureData(), Base64.DEFAULT));
                    }


                    // "img" is always an empty object.
                    info.put("img", img);
                    info.put("faceRect", faceRect);
                    info.put("age", ageInfoList.get(i).getAge());
                    info.put("sex", genderInfoList.get(i).getGender());
                    // isAlive is true only for LivenessInfo.ALIVE; every other liveness value
                    // gives false.
                    info.put("isAlive", livenessInfoList.get(i).getLiveness() == LivenessInfo.ALIVE);
                    allFaces.put(info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            HashMap<String, Object> ret = new HashMap<>();
            // The reply has the shape {action: "face", faces: [...]}.
            ret.put("action", "face");
            ret.put("faces", allFaces);
            MouleUtil.succes(this.uzModuleContext, ret, true);
        } else {
            MouleUtil.error(this.uzModuleContext, "not found img");
        }
        // Reached after success and after "not found img"; in the second case no engine exists,
        // and the null check in unInitEngine skips the release.
        unInitEngine();
    }

    /**
     * Image mode with a wider mask than compareFace, adding age, gender, 3D angle and liveness. On
     * failure it sends the errCode reply itself and returns the code.
     */
    private int initEngine() {
        faceEngine = new FaceEngine();
        faceEngineCode = faceEngine.init(mContext, DetectMode.ASF_DETECT_MODE_IMAGE, DetectFaceOrientPriority.ASF_OP_0_ONLY,
                16, 10, FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACERECOGNITION | FaceEngine.ASF_AGE | FaceEngine.ASF_GENDER | FaceEngine.ASF_FACE3DANGLE | FaceEngine.ASF_LIVENESS);
        if (faceEngineCode != 0) {
            errCallback(faceEngineCode);
        }
        return faceEngineCode;
    }

    /**
     * Calling this again does nothing once faceEngine is null.
     */
    private void unInitEngine() {

        if (faceEngine != null) {
            faceEngineCode = faceEngine.unInit();
            faceEngine = null;
        }
    }

    /**
     * Unlike the base class's errCallback, this always includes errCode, even when it is 0.
     */
    private void errCallback(int errCode) {
        HashMap<String, Object> content = new HashMap<>();

        content.put("errCode", errCode);
        MouleUtil.error(this.uzModuleContext, content, true);
    }
}
