// Stand-in for the APICloud engine's module base: a module lives in the window that holds its UZWebView.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.getContext();
    }

    public String getFeatureValue(String feature, String param) {
        JSONObject config = webView.features == null ? null : webView.features.optJSONObject(feature);
        return config == null ? "" : config.optString(param);
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
        ((ViewGroup) webView.getParent()).addView(view, params);
    }

    // One window, no named frames: fixedOn and fixed change nothing.
    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn, boolean fixed) {
        insertViewToCurWindow(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        ((ViewGroup) view.getParent()).removeView(view);
    }

    public String makeRealPath(String path) {
        if (path.startsWith("fs://")) {
            return context().getFilesDir() + "/" + path.substring(5);
        }
        if (path.startsWith("cache://")) {
            return context().getCacheDir() + "/" + path.substring(8);
        }
        return path;
    }

    protected void onClean() {
    }
}
