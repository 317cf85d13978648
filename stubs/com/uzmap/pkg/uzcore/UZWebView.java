// Stand-in for the APICloud engine's web view: the host creates it with its Context and the app's feature config.
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.widget.FrameLayout;

import org.json.JSONObject;

public class UZWebView extends FrameLayout {
    public final JSONObject features;

    public UZWebView(Context context, JSONObject features) {
        super(context);
        this.features = features;
    }
}
