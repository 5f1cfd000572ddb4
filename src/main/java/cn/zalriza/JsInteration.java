/*
 * Bridge object exposed to the web page: each call stores the target package and detail URL in
 * static fields that FloatingWindowService reads, then starts that service or, lacking overlay
 * permission, opens this app's overlay settings.
 */
package cn.zalriza;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

/**
 * 网页调用的JS接口：保存目标应用的包名和详情页地址，启动悬浮窗服务
 */
public class JsInteration {
    public static String packageNameToService;
    public static String XFdetailUrl;
    private Context context;

    public JsInteration(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void startFloatingWindow(String packageName, String detailUrl) {
        // Both fields are written before the permission check, so they change even when no service
        // is started.
        packageNameToService = packageName;
        XFdetailUrl = detailUrl;
        if (Settings.canDrawOverlays(context)) {
            context.startService(new Intent(context, FloatingWindowService.class));
        } else {
            // 没有悬浮窗权限时打开授权页面
            context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName())));
        }
    }
}
