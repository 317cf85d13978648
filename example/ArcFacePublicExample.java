/*
 * Runs the module in a Robolectric activity from a JSON script. run reads the file named by the
 * calls system property, builds a page with start, sends each listed call through call, and
 * finishes with onClean. call gives every module method a fresh UZModuleContext whose callbacks
 * become text lines of the form "method ret=... err=..." in the shared callbacks queue, then waits
 * for the first line. The name cameraFrame is not a module method: it feeds an image to the open
 * detector's camera as one preview frame. The tests reuse start and call, so they depend on that
 * line format.
 */
package com.dorrobex.arcfacepublic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the APICloud engine's part (and the camera's) for the calls in -Dcalls=FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class ArcFacePublicExample {
    /**
     * Shared by every call, and call clears it first, so lines left from an earlier call never
     * count; it is a blocking queue so that callbacks added from other threads are seen by the
     * waiting loop.
     */
    static final BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();

    /** An Activity whose window holds a UZWebView, the granted permissions, and the module. */
    static ArcFacePublicModule start(JSONObject features, JSONArray permissions) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The null check lets a script omit permissions; each name is granted to the application
        // before the module is built.
        for (int i = 0; permissions != null && i < permissions.length(); i++) {
            shadowOf(activity.getApplication()).grantPermissions(permissions.optString(i));
        }
        RelativeLayout window = new RelativeLayout(activity);
        UZWebView webView = new UZWebView(activity, features);
        window.addView(webView);
        activity.setContentView(window);
        return new ArcFacePublicModule(webView);
    }

    /** Returns the first callback's line, null when none comes. */
    static String call(ArcFacePublicModule module, String method, JSONObject params) throws Exception {
        callbacks.clear();
        if (method.equals("cameraFrame")) {
            cameraFrame(module, params.getString("imgPath"));
        } else {
            // Each call gets its own context, so every callback the module sends on it, repeated
            // ones included, is printed and queued under that method's name.
            UZModuleContext context = new UZModuleContext(params, (ret, err) -> {
                String line = method + " ret=" + ret + " err=" + err;
                System.out.println(line);
                callbacks.add(line);
            });
            // Reflection maps a script name such as init to jsmethod_init; an unknown name throws
            // NoSuchMethodException.
            ArcFacePublicModule.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        }
        // Runs queued main-looper work and sleeps 50 ms, up to 40 rounds, so a call waits about 2
        // seconds at most before giving up with null.
        for (int i = 0; i < 40 && callbacks.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return callbacks.poll();
    }

    static void cameraFrame(ArcFacePublicModule module, String imgPath) {
        if (module.detectView == null) {
            System.out.println("cameraFrame: no camera is open");
            return;
        }
        Camera camera = module.detectView.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Scaling without filtering takes the nearest pixel, so no blended colours appear along
        // edges.
        Bitmap frame = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(imgPath), size.width, size.height, false);
        int[] pixels = new int[size.width * size.height];
        frame.getPixels(pixels, 0, size.width, 0, 0, size.width, size.height);
        // NV21 is a full-size luma plane followed by chroma at half that size, so 640x480 needs
        // 307200 + 153600 bytes; 128 leaves the chroma neutral.
        byte[] nv21 = new byte[pixels.length * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Luma with weights 0.299, 0.587 and 0.114; pure red gives 299*255/1000 = 76.
            nv21[i] = (byte) ((299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000);
        }
        // Delivers the frame to the preview callback registered on this camera, as a running
        // preview would.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    @Test
    public void run() throws Exception {
        // The script is a JSON object with optional features and permissions and a calls array of
        // {method, params}, where params may be left out.
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("calls", "example/calls.json")))));
        ArcFacePublicModule module = start(file.optJSONObject("features"), file.optJSONArray("permissions"));
        JSONArray calls = file.getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            JSONObject params = call.optJSONObject("params");
            call(module, call.getString("method"), params == null ? new JSONObject() : params);
        }
        module.onClean();
    }
}
