/*
 * Robolectric tests that drive ArcFacePublicModule through ArcFacePublicExample.start and call,
 * and check the first callback line each call produces. module() opens a fresh page with the given
 * permissions and keeps it in m, and pageClosed cleans m after each test. p builds params from key
 * and value pairs, while ret and msg cut the ret object and the err's msg out of a line. Images
 * come from example/faces.png, whose two faces span x 10 to 50 and x 70 to 100, and from FLAT, a
 * single-colour 8x8 bitmap in which no face is found.
 */
package com.dorrobex.arcfacepublic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Base64;

import com.arcsoft.face.FaceEngine;
import com.dorrobex.arcfacepublic.Utils.MouleUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArcFacePublicModuleTest {
    static final String PHONE = "android.permission.READ_PHONE_STATE";
    static final String FACES = "example/faces.png";
    static final Bitmap FLAT = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    ArcFacePublicModule m;

    ArcFacePublicModule module(String... permissions) {
        return m = ArcFacePublicExample.start(new JSONObject(), new JSONArray(Arrays.asList(permissions)));
    }

    @After
    public void pageClosed() {
        m.onClean();
    }

    /**
     * Arguments alternate key and value; values may be nested JSONObjects such as img or rect.
     */
    static JSONObject p(Object... keysAndValues) throws Exception {
        JSONObject params = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    String call(String method, Object... params) throws Exception {
        return ArcFacePublicExample.call(m, method, p(params));
    }

    static JSONObject ret(String line) throws Exception {
        // The ret JSON sits between ret= and the last err=, matching the line built in
        // ArcFacePublicExample.call.
        return new JSONObject(line.substring(line.indexOf("ret=") + 4, line.lastIndexOf(" err=")));
    }

    static Object msg(String line) throws Exception {
        return new JSONObject(line.substring(line.lastIndexOf(" err=") + 5)).get("msg");
    }

    static String png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    String addFace(String name, int left) throws Exception {
        // Sends a 60x80 crop of faces.png starting at x = left, y = 0, as a base64 PNG; left 0
        // holds the face at 10..50 and left 60 the one at 70..100.
        return call("addFace", "name", name, "img", p("content", png(Bitmap.createBitmap(BitmapFactory.decodeFile(FACES), left, 0, 60, 80))));
    }

    JSONArray faces(String method) throws Exception {
        return ret(call(method, "imgPath", FACES)).getJSONArray("faces");
    }

    @Test
    public void testInitAndGetImagePath() throws Exception {
        Bitmap faces = BitmapFactory.decodeFile(FACES);
        module();
        assertEquals("test ret={\"status\":true} err=null", call("test"));
        // Without the phone-state permission, init stops with a permission error.
        assertEquals("permission error", msg(call("init")));
        assertTrue(BitmapFactory.decodeFile(ret(call("getImagePath", "imgBase64", png(faces))).getString("imgPath")).sameAs(faces));
        assertEquals("parameter error", msg(call("getImagePath")));
        // The content is base64 that does not decode to an image.
        assertEquals("can not turn to img", msg(call("getImagePath", "imgBase64", "dGV4dA==")));
        module(PHONE);
        // With the permission, init reports failure in its err object; the pattern accepts any
        // positive errCode.
        assertTrue(call("init").matches("init ret=\\{\"status\":false} err=\\{\"errCode\":[1-9]\\d*}"));
    }

    @Test
    public void detectImgAndCompareFace() throws Exception {
        module(PHONE);
        // Counts the engines alive before the detectImg calls, so the check below requires every
        // engine they create, on failure paths too, to be uninitialised.
        int engines = FaceEngine.liveEngines;
        JSONArray faces = faces("detectImg");
        assertEquals("[{\"feature\":\"ABEAAAAPAAAAAAAAAAAAAA==\\n\",\"img\":{},\"faceRect\":{\"left\":10,\"top\":10,\"right\":50,\"bottom\":60},"
                + "\"age\":0,\"sex\":0,\"isAlive\":true},{\"feature\":\"sLCwsLCwsLCwsLCwsLCwsA==\\n\",\"img\":{},"
                + "\"faceRect\":{\"left\":70,\"top\":20,\"right\":100,\"bottom\":60},\"age\":69,\"sex\":1,\"isAlive\":false}]", faces.toString());
        assertEquals("not found img", msg(call("detectImg", "imgPath", "/missing/face.png")));
        assertEquals("not found face", msg(call("detectImg", "imgPath", MouleUtil.saveBitmap(FLAT))));
        assertEquals(engines, FaceEngine.liveEngines);
        Object dark = faces.getJSONObject(0).get("feature");
        Object grey = faces.getJSONObject(1).get("feature");
        // The score is 1 - (sum of cell differences) / (255*16), so 0.32 means the two faces' 16
        // cells differ by about 2774 in total.
        assertEquals(0.32, ret(call("compareFace", "featureL", dark, "featureR", grey)).getDouble("score"), 0.01);
        assertEquals("parameter error", msg(call("compareFace", "featureL", dark)));
    }

    @Test
    public void faceLibrary() throws Exception {
        module(PHONE);
        assertEquals("addFace ret={\"status\":true} err=null", addFace("dark", 0));
        addFace("grey", 60);
        assertEquals("name is Exits", msg(addFace("grey", 0)));
        assertEquals("need name", msg(addFace("", 0)));
        assertEquals("need img", msg(call("addFace", "name", "x")));
        assertEquals("img content error", msg(call("addFace", "name", "x", "img", p("content", "dGV4dA=="))));
        assertEquals("add error", msg(call("addFace", "name", "x", "img", p("content", png(FLAT)))));
        // Only checks that compareFace without features does not throw; its line is not examined.
        call("compareFace");
        // dark comes before grey because the library lists faces in name order.
        assertTrue(call("getAllFace").matches(".*\"name\":\"dark\".*\"name\":\"grey\".*"));
        // grey was registered from the crop holding this same face, so its feature is identical
        // and scores 1.
        assertEquals("{\"name\":\"grey\",\"score\":1,\"status\":true}", ret(call("compareAllFace", "feature", faces("detectImg").getJSONObject(1).get("feature"))).toString());
        assertEquals("parameter error", msg(call("compareAllFace")));
        assertEquals("delFace ret={\"status\":true} err=null", call("delFace", "name", "dark"));
        String all = call("getAllFace");
        assertTrue(all.contains("\"grey\"") && !all.contains("\"dark\""));
        // Deleting a missing name fails with msg as JSON null.
        assertEquals(JSONObject.NULL, msg(call("delFace", "name", "dark")));
    }

    @Test
    public void faceDetect() throws Exception {
        module(PHONE);
        assertEquals("permission error", msg(call("openFaceDetect")));
        module(PHONE, "android.permission.CAMERA");
        // Opening sends no callback yet, so call waits out its time and returns null; reports come
        // only with frames that hold faces.
        assertNull(call("openFaceDetect", "rect", p("w", 320, "h", 240), "showFaceRect", true));
        Camera camera = m.detectView.getCamera();
        // The returned line is the open call's face report. The frame is faces.png stretched to
        // the preview, so the image rect 10,10,50,60 comes back scaled, as asserted next.
        JSONArray faces = faces("cameraFrame");
        assertEquals("{\"left\":53,\"top\":60,\"right\":267,\"bottom\":360}", faces.getJSONObject(0).getString("faceRect"));
        Bitmap drawn = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        m.detectView.draw(new Canvas(drawn));
        // Drawing into a 320x240 bitmap puts the red stroke of the scaled left edge at x 27.
        assertEquals(Color.RED, drawn.getPixel(27, 100));
        addFace("dark", 0);
        addFace("grey", 60);
        assertEquals("dark", ret(call("compareAllFace", "feature", faces.getJSONObject(0).get("feature"))).get("name"));
        assertEquals("openAlready", msg(call("openFaceDetect")));
        assertEquals("closeFaceDetect ret={\"status\":true} err=null", call("closeFaceDetect"));
        // The camera taken before closing must have been released by closeFaceDetect.
        assertTrue(shadowOf(camera).isReleased());
        // A second close sends nothing, and after a close a new open is accepted without the
        // openAlready error.
        assertNull(call("closeFaceDetect"));
        assertNull(call("openFaceDetect"));
    }
}
