// Stand-in for the APICloud engine's call context: the JS call's params, and its callback.
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.BiConsumer;

import org.json.JSONException;
import org.json.JSONObject;

public class UZModuleContext extends JSONObject {
    private final BiConsumer<JSONObject, JSONObject> callback;

    public UZModuleContext(JSONObject params, BiConsumer<JSONObject, JSONObject> callback) throws JSONException {
        super(params.toString());
        this.callback = callback;
    }

    public void success(JSONObject ret, boolean delete) {
        callback.accept(ret, null);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback.accept(ret, err);
    }
}
