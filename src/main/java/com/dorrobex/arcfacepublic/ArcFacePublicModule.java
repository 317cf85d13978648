/*
 * Exposes face features to script pages: each jsmethod_ entry reads its parameters from a
 * UZModuleContext and answers through MouleUtil success or error replies, or through errCallback.
 * init activates the engine online with the appId and appKey that the base class loads.
 * openFaceDetect and closeFaceDetect add and remove the single DetectView kept in the shared
 * detectView field. detectImg and getAllFace hand work to the base class's one-thread pool.
 * compareFace builds its own engine in the shared faceEngine field and always ends with unInit,
 * which also releases the FaceServer singleton, so addFace, delFace and compareAllFace each init
 * FaceServer again before they use it.
 */
package com.dorrobex.arcfacepublic;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.RelativeLayout;

import com.dorrobex.arcfacepublic.Utils.LogUtil;
import com.dorrobex.arcfacepublic.Utils.MouleUtil;
import com.dorrobex.arcfacepublic.Utils.PermissionsChecker;
import com.dorrobex.arcfacepublic.detectView.DetectView;
import com.dorrobex.arcfacepublic.faceserver.FaceServer;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceSimilar;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;

import org.json.JSONObject;

public class ArcFacePublicModule extends BaseArcModule {

    public ArcFacePublicModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Reports success with no payload and touches no state.
     */
    public void jsmethod_test(UZModuleContext uzModuleContext) {
        MouleUtil.succes(uzModuleContext);
    }

    /**
     * Only READ_PHONE_STATE is checked before online activation; a missing permission ends with a
     * plain "permission error" and activation is not attempted.
     */
    public void jsmethod_init(UZModuleContext uzModuleContext) {
        PermissionsChecker checker = new PermissionsChecker(context());

        if (checker.lacksPermissions("android.permission.READ_PHONE_STATE")) {
            MouleUtil.error(uzModuleContext, "permission error");
            return;
        }
        LogUtil.logd("[jsmethod_init] appId === " + this.appId);
        // Only whether the key is present is logged, never its value.
        LogUtil.logd("[jsmethod_init] appKey set === " + !TextUtils.isEmpty(this.appKey));
        int result = FaceEngine.activeOnline(context(), this.appId, this.appKey);
        // Activation codes 0 and 90114 both give success; any other code goes back through
        // errCallback as errCode with no message.
        if (result == 0) {
            MouleUtil.succes(uzModuleContext);
        } else if (result == 90114) {
            MouleUtil.succes(uzModuleContext);
        } else {
            this.errCallback(uzModuleContext, result, null);
        }
    }

    /**
     * Needs every permission in PermissionsChecker.PERMISSIONS, and only one view may be open at a
     * time: a second call fails with "openAlready" until closeFaceDetect sets detectView back to
     * null. No success reply is sent from here; the context is passed on to DetectView.
     */
    public void jsmethod_openFaceDetect(UZModuleContext uzModuleContext) {
        PermissionsChecker checker = new PermissionsChecker(context());
        if (checker.lacksPermissions(PermissionsChecker.PERMISSIONS)) {
            MouleUtil.error(uzModuleContext, "permission error");
            return;
        }
        if (detectView != null) {
            MouleUtil.error(uzModuleContext, "openAlready");
            return;
        }
        boolean showFaceRect = uzModuleContext.optBoolean("showFaceRect", false);
        JSONObject rectJson = uzModuleContext.optJSONObject("rect");
        // Without a rect the view fills its parent at margin 0,0. A rect missing w or h gets the
        // same fill for that axis.
        int width = RelativeLayout.LayoutParams.MATCH_PARENT;
        int height = RelativeLayout.LayoutParams.MATCH_PARENT;
        int x = 0;
        int y = 0;
        // Example: rect {x:10, y:20, w:300} gives width 300, height MATCH_PARENT, left margin 10
        // and top margin 20.
        if (rectJson != null) {
            width = rectJson.optInt("w", RelativeLayout.LayoutParams.MATCH_PARENT);
            height = rectJson.optInt("h", RelativeLayout.LayoutParams.MATCH_PARENT);
            x = rectJson.optInt("x", 0);
            y = rectJson.optInt("y", 0);
        }

        detectView = new DetectView(context(), uzModuleContext);
        detectView.setPreFaceRect(showFaceRect);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;

        // An empty or null fixedOn inserts the view into the current window; otherwise it goes
        // into the named target, using the fixed flag.
        String fixedOn = uzModuleContext.optString("fixedOn");
        boolean fixed = uzModuleContext.optBoolean("fixed");
        if (fixedOn == null || TextUtils.equals("", fixedOn)) {
            insertViewToCurWindow(detectView, params);
        } else {
            insertViewToCurWindow(detectView, params, fixedOn, fixed);
        }
    }

    /**
     * The view is cleaned before it is removed, and the field is nulled afterwards so that a later
     * openFaceDetect is not refused with "openAlready".
     */
    public void jsmethod_closeFaceDetect(UZModuleContext uzModuleContext) {
        if (detectView != null) {
            detectView.onClean();
            removeViewFromCurWindow(detectView);
            detectView = null;
            MouleUtil.succes(uzModuleContext);
        }
    }

    /**
     * Returns once the job is queued; the reply comes later from DetectImgRunAble. With one pool
     * thread, this job waits behind any earlier detectImg or getAllFace job.
     */
    public void jsmethod_detectImg(UZModuleContext uzModuleContext) {
        PermissionsChecker checker = new PermissionsChecker(context());

        if (checker.lacksPermissions("android.permission.READ_PHONE_STATE")) {
            MouleUtil.error(uzModuleContext, "permission error");
            return;
        }
        scheduledThreadPool.execute(new DetectImgRunAble(context(), this, uzModuleContext));
    }

    /**
     * Both features are base64 strings that are decoded to raw feature bytes. An engine is set up
     * in image mode with detection and recognition only. Its score is returned as "score", and an
     * init or compare failure code goes through errCallback.
     */
    public void jsmethod_compareFace(UZModuleContext uzModuleContext) {
        PermissionsChecker checker = new PermissionsChecker(context());

        if (checker.lacksPermissions("android.permission.READ_PHONE_STATE")) {
            MouleUtil.error(uzModuleContext, "permission error");
            return;
        }

        String featureL = uzModuleContext.optString("featureL");
        String featureR = uzModuleContext.optString("featureR");
        if(!TextUtils.isEmpty(featureL) && !TextUtils.isEmpty(featureR)) {
            byte[] featureDataL = Base64.decode(featureL, Base64.DEFAULT);
            byte[] featureDataR = Base64.decode(featureR, Base64.DEFAULT);
            // Kept in the shared field so that the unInit call at the end releases this engine.
            faceEngine = new FaceEngine();
            int errCode = faceEngine.init(context(), DetectMode.ASF_DETECT_MODE_IMAGE, DetectFaceOrientPriority.ASF_OP_0_ONLY,
                    16, 1, FaceEngine.ASF_FACE_DETECT | FaceEngine.ASF_FACERECOGNITION);
            if (errCode == 0) {
                FaceFeature faceFeatureL = new FaceFeature();
                FaceFeature faceFeatureR = new FaceFeature();

                faceFeatureL.setFeatureData(featureDataL);
                faceFeatureR.setFeatureData(featureDataR);

                FaceSimilar faceSimilar = new FaceSimilar();
                errCode = faceEngine.compareFaceFeature(faceFeatureL, faceFeatureR, faceSimilar);
                if (errCode == 0) {
                    HashMap<String, Object> ret = new HashMap<>();
                    ret.put("score", faceSimilar.getScore());
                    MouleUtil.succes(uzModuleContext, ret, true);
                } else {
                    errCallback(uzModuleContext, errCode, null);
                }
            } else {
                errCallback(uzModuleContext, errCode, null);
            }
        } else {
            MouleUtil.paramterError(uzModuleContext);
        }

        // Runs on every branch, including a missing feature, so each call leaves both faceEngine
        // and the FaceServer singleton released.
        unInit();
    }

    /**
     * Checks run in this order: an empty name gives "need name", an existing name gives "name is
     * Exits", a missing img object gives "need img", content that will not decode gives "img
     * content error", and a failed registration gives "add error".
     */
    public void jsmethod_addFace(UZModuleContext uzModuleContext) {
        JSONObject imgJsonObj = uzModuleContext.optJSONObject("img");
        String name = uzModuleContext.optString("name");

        if(TextUtils.isEmpty(name)) {
            MouleUtil.error(uzModuleContext, "need name");
            return;
        }
        // Must run before the name lookup, because unInit from compareFace or onClean releases the
        // FaceServer singleton.
        FaceServer.getInstance().init(context());

        if (FaceServer.getInstance().isNameExits(name)) {
            MouleUtil.error(uzModuleContext, "name is Exits");
            return;
        }

        if (imgJsonObj != null) {
            String imgBase64 = imgJsonObj.optString("content");
            Bitmap bitmap = MouleUtil.byteToBitmap(Base64.decode(imgBase64, Base64.DEFAULT));
            if(bitmap != null) {
                // The whole decoded bitmap is registered at its own width and height under the
                // given name.
                boolean addRet = FaceServer.getInstance().registerBitMap(context(), bitmap, bitmap.getWidth(), bitmap.getHeight(), name);
                if (addRet) {
                    MouleUtil.succes(uzModuleContext);
                } else {
                    MouleUtil.error(uzModuleContext, "add error");
                }

            } else {
                MouleUtil.error(uzModuleContext, "img content error");
            }


        } else {
            MouleUtil.error(uzModuleContext, "need img");

        }
    }

    /**
     * Succeeds only when delByName returns true; any other result sends an error with a null
     * message.
     */
    public void jsmethod_delFace(UZModuleContext uzModuleContext) {
        String name = uzModuleContext.optString("name");

        if(TextUtils.isEmpty(name)) {
            MouleUtil.error(uzModuleContext, "need name");
            return;
        }

        FaceServer.getInstance().init(context());

        boolean delRet = FaceServer.getInstance().delByName(name);
        if(delRet) {
            MouleUtil.succes(uzModuleContext);
        } else {
            MouleUtil.error(uzModuleContext, null);
        }

    }

    /**
     * The reply comes from GetAllFaceRunable once the single pool thread reaches this job.
     */
    public void jsmethod_getAllFace(UZModuleContext uzModuleContext) {
        scheduledThreadPool.execute(new GetAllFaceRunable(uzModuleContext, context()));
    }

    /**
     * Decodes imgBase64 to a bitmap, saves it with MouleUtil.saveBitmap and returns the resulting
     * path as "imgPath". Empty input is a parameter error, and bytes that do not form an image
     * give "can not turn to img".
     */
    public void jsmethod_getImagePath(UZModuleContext uzModuleContext) {
        String imgBase64 = uzModuleContext.optString("imgBase64");
        if(TextUtils.isEmpty(imgBase64)) {
            MouleUtil.paramterError(uzModuleContext);
        } else {
            Bitmap bitmap = MouleUtil.byteToBitmap(Base64.decode(imgBase64, Base64.DEFAULT));
            if(bitmap == null) {
                MouleUtil.error(uzModuleContext, "can not turn to img");
            } else {
                String path = MouleUtil.saveBitmap(bitmap);

                HashMap<String, Object> ret = new HashMap<>();
                ret.put("imgPath", path);
                MouleUtil.succes(uzModuleContext, ret, true);
            }
        }
    }

    /**
     * The decoded feature bytes are matched against the FaceServer library. The map from
     * getTopOfFaceLib is sent unchanged as the success payload, and a null result sends "no
     * found".
     */
    public void jsmethod_compareAllFace(UZModuleContext uzModuleContext) {
        String feaBase64 = uzModuleContext.optString("feature");
        if(TextUtils.isEmpty(feaBase64)) {
            MouleUtil.paramterError(uzModuleContext);
        } else {
            FaceServer.getInstance().init(context());

            HashMap<String, Object> rets = FaceServer.getInstance().getTopOfFaceLib(Base64.decode(feaBase64, Base64.DEFAULT));
            if(rets != null) {
                MouleUtil.succes(uzModuleContext, rets, true);
            } else {
                MouleUtil.error(uzModuleContext, "no found");
            }
        }
    }
}
