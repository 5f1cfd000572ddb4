/*
 * Runs the launcher page end to end: the activity's WebView loads the bundled page, and the bridge
 * it registered is then called directly three times, to start the service, to retarget it, and,
 * without overlay permission, to check the settings request.
 */
package cn.zalriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The README's start command: the launcher page starts the floating window. */
@RunWith(RobolectricTestRunner.class)
public class MainActivity3Test {

    @Test
    public void pageStartsFloatingWindowThenAsksForOverlayPermission() {
        MainActivity3 activity = Robolectric.setupActivity(MainActivity3.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ShadowWebView page = shadowOf((WebView) content.getChildAt(0));
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        // Fetches the very object onCreate registered, so the calls below go through the
        // activity's context.
        JsInteration bridge = (JsInteration) page.getJavascriptInterface("JsInteration");
        Application app = RuntimeEnvironment.getApplication();

        ShadowSettings.setCanDrawOverlays(true);
        bridge.startFloatingWindow("com.example.one", "https://example.com/one");
        // Robolectric only records started services, so the test builds the service itself from
        // the recorded intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), started.getComponent().getClassName());
        ServiceController<FloatingWindowService> service =
                Robolectric.buildService(FloatingWindowService.class, started).create().startCommand(0, 1);
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The launcher's own window comes first, the floating window after it.
        ViewGroup window = (ViewGroup) windowManager.getViews().get(1);
        assertEquals("https://example.com/one", shadowOf((WebView) window.findViewById(R.id.XFview)).getLastLoadedUrl());

        // A second call overwrites the statics; restarting the same service instance loads the new
        // URL into the existing window.
        bridge.startFloatingWindow("com.example.two", "https://example.com/two");
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("https://example.com/two", shadowOf((WebView) window.findViewById(R.id.XFview)).getLastLoadedUrl());
        assertEquals("com.example.two", JsInteration.packageNameToService);

        ShadowSettings.setCanDrawOverlays(false);
        bridge.startFloatingWindow("com.example.three", "https://example.com/three");
        // The bridge's context is the activity, so the permission screen is recorded on the
        // activity's shadow.
        Intent permission = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        // The URI is package: followed by the app's own package name.
        assertEquals("package:cn.zalriza", permission.getDataString());
        // Without permission no service start is recorded.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
