/*
 * Holds the state that the module's script methods share: the open DetectView, one single-thread
 * scheduled pool for background jobs, the appId and appKey read from the "arcFacePublic" feature
 * config, and a FaceEngine. unInit releases the FaceServer singleton and the engine. onClean calls
 * unInit and then shuts the pool down, so the pool takes no new jobs after cleanup.
 */
package com.dorrobex.arcfacepublic;

import com.dorrobex.arcfacepublic.Utils.MouleUtil;
import com.dorrobex.arcfacepublic.detectView.DetectView;
import com.dorrobex.arcfacepublic.faceserver.FaceServer;
import com.arcsoft.face.FaceEngine;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class BaseArcModule extends UZModule {
    DetectView detectView;
    /**
     * With a single thread, queued jobs run one at a time in the order they were submitted.
     */
    ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(1);
    String appId = "";
    String appKey = "";
    FaceEngine faceEngine;

    public BaseArcModule(UZWebView webView) {
        super(webView);
        faceEngine = new FaceEngine();
        this.appId = this.getFeatureValue("arcFacePublic", "appId");
        this.appKey = this.getFeatureValue("arcFacePublic", "appKey_Android");

    }

    @Override
    protected void onClean() {
        super.onClean();
        unInit();
        scheduledThreadPool.shutdown();
    }

    protected void unInit() {
        FaceServer.getInstance().unInit();
        // The null check lets unInit run again, for example compareFace followed by onClean,
        // without touching an engine that is already released.
        if (faceEngine != null) {
            faceEngine.unInit();
            faceEngine = null;
        }
    }

    /**
     * A zero errCode and a null msg are left out of the payload; for example, errCallback(ctx, 5,
     * null) sends {errCode: 5}.
     */
    protected void errCallback(UZModuleContext uzModuleContext, int errCode, String msg) {
        HashMap<String, Object> content = new HashMap<>();

        if (errCode != 0) {
            content.put("errCode", errCode);
        }
        if (msg != null) {
            content.put("msg", msg);
        }
        MouleUtil.error(uzModuleContext, content, true);
    }
}
