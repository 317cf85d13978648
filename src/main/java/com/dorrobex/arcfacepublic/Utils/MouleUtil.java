/*
 * Builds the JSON for APICloud callbacks. success sends ret as the given map plus status true, and
 * error sends ret {status:false} with the map as err. Both pass the caller's delete flag through,
 * while the short forms always pass true. It also turns bytes into a Bitmap and a Bitmap into a
 * PNG file.
 */
package com.dorrobex.arcfacepublic.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * JS callbacks: ret is {status, ...}; err is {msg} or the given map.
 */
public class MouleUtil {

    public static void succes(UZModuleContext uzModuleContext) {
        succes(uzModuleContext, new HashMap<>(), true);
    }

    public static void succes(UZModuleContext uzModuleContext, HashMap<String, Object> map, boolean delete) {
        // Copied so the caller's map is left unchanged; a status key already in it is overwritten
        // with true.
        HashMap<String, Object> ret = new HashMap<>(map);
        ret.put("status", true);
        // DetectView passes false here for its repeated frame reports on one context.
        uzModuleContext.success(new JSONObject(ret), delete);
    }

    public static void error(UZModuleContext uzModuleContext, String msg) {
        error(uzModuleContext, new HashMap<>(Collections.singletonMap("msg", msg)), true);
    }

    public static void error(UZModuleContext uzModuleContext, HashMap<String, Object> map, boolean delete) {
        uzModuleContext.error(new JSONObject(Collections.singletonMap("status", false)), new JSONObject(map), delete);
    }

    public static void paramterError(UZModuleContext uzModuleContext) {
        error(uzModuleContext, "parameter error");
    }

    public static Bitmap byteToBitmap(byte[] bytes) {
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** A PNG in the temporary folder, on Android the app's cache; null on failure. */
    public static String saveBitmap(Bitmap bitmap) {
        try {
            File file = File.createTempFile("img", ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
