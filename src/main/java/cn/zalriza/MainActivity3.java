/*
 * Launcher activity whose whole screen is one WebView running the bundled index.html with
 * JavaScript on, and with a JsInteration registered under that same name so the page's script can
 * start the floating window.
 */
package cn.zalriza;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity3 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // 启用JavaScript，网页通过JsInteration启动悬浮窗
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsInteration(this), "JsInteration");
        webView.loadUrl("file:///android_asset/index.html");
    }
}
