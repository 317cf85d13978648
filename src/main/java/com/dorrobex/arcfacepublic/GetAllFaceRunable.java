/*
 * Reads every stored face from the shared FaceServer library and sends them in one success
 * callback, each entry holding the name and the feature bytes in base64. init runs first because
 * the library's folder and engine are set up there, and repeating it has no effect.
 */
package com.dorrobex.arcfacepublic;

import android.content.Context;
import android.util.Base64;

import com.dorrobex.arcfacepublic.Utils.MouleUtil;
import com.dorrobex.arcfacepublic.faceserver.FaceServer;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the face library: {status:true, faces:[{name, feature}]}.
 */
public class GetAllFaceRunable implements Runnable {
    private UZModuleContext uzModuleContext;
    private Context mContext;

    public GetAllFaceRunable(UZModuleContext uzModuleContext, Context context) {
        this.uzModuleContext = uzModuleContext;
        this.mContext = context;
    }

    @Override
    public void run() {
        FaceServer.getInstance().init(mContext);
        JSONArray faces = new JSONArray();
        // Entries come sorted by name, because getAllFaces returns a TreeMap; DEFAULT base64 ends
        // each feature with a newline.
        for (Map.Entry<String, byte[]> face : FaceServer.getInstance().getAllFaces().entrySet()) {
            HashMap<String, Object> info = new HashMap<>();
            info.put("name", face.getKey());
            info.put("feature", Base64.encodeToString(face.getValue(), Base64.DEFAULT));
            faces.put(new JSONObject(info));
        }
        HashMap<String, Object> ret = new HashMap<>();
        ret.put("faces", faces);
        MouleUtil.succes(uzModuleContext, ret, true);
    }
}
