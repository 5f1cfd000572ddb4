/*
 * Robolectric tests that drive FloatingWindowService through its real window. start() seeds the
 * JsInteration statics the service reads, starts the service and keeps the one view it adds to the
 * WindowManager together with its layout params. Helpers synthesize touches, fake the front app
 * through usage stats, and count Timer threads and close-system-dialogs receivers, so each test
 * checks placement, docking, the detail page, front-app tracking or cleanup.
 */
package cn.zalriza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating window, through the real service, layout and CardView. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowServiceTest {
    private static final String TARGET = "com.example.target";
    private Application app;
    private ServiceController<FloatingWindowService> controller;
    private ViewGroup window;
    private WindowManager.LayoutParams lp;
    /**
     * Timer threads alive before the service starts; they are subtracted later so only the
     * service's own timers are counted.
     */
    private Set<Thread> timersBefore;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // Permission is granted before startCommand, because a denied service stops itself, as the
        // second test shows.
        ShadowSettings.setCanDrawOverlays(true);
        // Set before the service starts because it reads them on start; the first test checks the
        // URL arrives in the WebView.
        JsInteration.packageNameToService = TARGET;
        JsInteration.XFdetailUrl = "https://example.com/detail";
        // Taken before create() so that any Timer thread started by the service shows up as new.
        timersBefore = timers();
        controller = Robolectric.buildService(FloatingWindowService.class).create().startCommand(0, 1);
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The service's window is the only view added in this setup, so index 0 is it.
        window = (ViewGroup) windowManager.getViews().get(0);
        lp = (WindowManager.LayoutParams) window.getLayoutParams();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return window.findViewById(id);
    }

    private WebView detailView() {
        return window.findViewById(R.id.XFview);
    }

    private void touch(int action, float x, float y) {
        // Both event times are 0, so how long a press lasts can only come from real time passing
        // between calls, as the long-press test does with a sleep.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap() {
        // Down and up at one point with no pause between them count as a short tap, which opens
        // the detail page.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
    }

    /** Runs the main looper until done holds, for at most 5 s, then lets animations end. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // The real sleep lets the service's Timer threads run between looper drains; if done never
        // holds, the final assert fails the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(done.getAsBoolean());
    }

    private static Set<Thread> timers() {
        // java.util.Timer names its thread Timer-N by default, which is what this filter relies
        // on.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    private int receivers() {
        // Counts receivers for ACTION_CLOSE_SYSTEM_DIALOGS, the broadcast whose reason extra the
        // home-key test sends.
        return (int) shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)).count();
    }

    private void inFront(String packageName, long time) {
        ShadowUsageStatsManager usage = Shadow.extract(app.getSystemService(Context.USAGE_STATS_SERVICE));
        // Each entry marks the package as last used at time, spanning ten seconds; tests pass
        // times relative to now to make the record current or stale.
        usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(time).setLastTimeStamp(time + 10_000)
                .setLastTimeUsed(time).build());
    }

    @Test
    public void windowAppearsAsOverlayWithDetailPage() {
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
        assertEquals(Gravity.LEFT | Gravity.CENTER_VERTICAL, lp.gravity);
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath the overlay.
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        WebSettings settings = detailView().getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertEquals("https://example.com/detail", shadowOf(detailView()).getLastLoadedUrl());
        assertEquals(View.GONE, view(R.id.XFdetailpage).getVisibility());
    }

    @Test
    public void withoutOverlayPermissionServiceStopsItself() {
        ShadowSettings.setCanDrawOverlays(false);
        ServiceController<FloatingWindowService> denied =
                Robolectric.buildService(FloatingWindowService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(denied.get()).isStoppedBySelf());
        denied.destroy();
        // The one receiver left belongs to the service from start(), so the denied instance leaves
        // none registered after destroy.
        assertEquals(1, receivers());
    }

    @Test
    public void windowFollowsTheAppInFront() throws InterruptedException {
        long now = System.currentTimeMillis();
        tap();
        // A record from 20 s ago is treated as stale: calling getTopApp directly leaves the window
        // fully shown and the open detail page visible.
        inFront("com.example.other", now - 20_000);
        controller.get().getTopApp(TARGET);
        assertEquals(1f, window.getAlpha(), 0f);
        assertEquals(View.VISIBLE, view(R.id.XFdetailpage).getVisibility());
        // A fresh record for another package fades the window to alpha 0 and closes the detail
        // page.
        inFront("com.example.other", now);
        waitFor(() -> window.getAlpha() == 0f);
        assertEquals(View.GONE, view(R.id.XFdetailpage).getVisibility());
        // The upper-case name still counts as the target, so the package comparison ignores case.
        inFront(TARGET.toUpperCase(), now + 1);
        waitFor(() -> window.getAlpha() == 1f);
    }

    @Test
    public void laterStartMakesSquareDetailPageAndReloads() {
        // Landscape at 640 by 360 dp: the later start must size the detail page to the shorter
        // side, 360, on both axes.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
        // Zeroed first to prove that a later start shows the window again and reloads the new URL.
        window.setAlpha(0f);
        JsInteration.XFdetailUrl = "https://example.com/later";
        controller.startCommand(0, 2);
        ViewGroup.LayoutParams page = view(R.id.XFdetailpage).getLayoutParams();
        assertEquals(360, page.width);
        assertEquals(360, page.height);
        assertEquals(1f, window.getAlpha(), 0f);
        assertEquals("https://example.com/later", shadowOf(detailView()).getLastLoadedUrl());
        // Portrait at 360 by 640 gives the same 360 width, consistent with taking the smaller
        // screen side.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port");
        controller.startCommand(0, 3);
        assertEquals(360, view(R.id.XFdetailpage).getLayoutParams().width);
    }

    @Test
    public void dragMovesWindowAndReleaseDocksToNearerEdge() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Moving by (200, 200) from the press point shifts lp.x and lp.y by the same amount.
        touch(MotionEvent.ACTION_MOVE, 300, 300);
        assertEquals(200, lp.x);
        assertEquals(200, lp.y);
        // Released at x 200, nearer the right edge, the window docks with lp.x at 320; dragging
        // back towards 0 docks it left at lp.x 0.
        touch(MotionEvent.ACTION_UP, 300, 300);
        assertEquals(320, lp.x);
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        touch(MotionEvent.ACTION_MOVE, 100, 100);
        touch(MotionEvent.ACTION_UP, 100, 100);
        assertEquals(0, lp.x);
        assertEquals(View.GONE, view(R.id.XFdetailpage).getVisibility());
    }

    @Test
    public void shortTapOpensDetailPageAndLongPressDoesNot() throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A 250 ms hold at unchanged coordinates is not a tap, so the page stays closed.
        Thread.sleep(250);
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.GONE, view(R.id.XFdetailpage).getVisibility());
        // Starting from y 40 shows that opening the page moves the window, here to y 470, and
        // hides the edge button.
        lp.y = 40;
        tap();
        assertEquals(View.VISIBLE, view(R.id.XFdetailpage).getVisibility());
        assertEquals(View.GONE, view(R.id.tiebian).getVisibility());
        assertEquals(470, lp.y);
    }

    @Test
    public void buttonTucksIntoItsEdgeAndComesBackOnTouch() throws InterruptedException {
        View button = view(R.id.tiebian);
        // When idle, the button slides 75 px past the left edge it is docked to and dims to half
        // alpha.
        waitFor(() -> button.getTranslationX() == -75f);
        assertEquals(0.5f, button.getAlpha(), 0f);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A touch brings it back to translationX 0; after docking right it tucks the other way, to
        // +75.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, button.getTranslationX(), 0f);
        touch(MotionEvent.ACTION_MOVE, 300, 300);
        touch(MotionEvent.ACTION_UP, 300, 300);
        waitFor(() -> button.getTranslationX() == 75f);
    }

    @Test
    public void detailPageButtonsGoBackCloseAndReload() throws InterruptedException {
        lp.y = 40;
        tap();
        view(R.id.reload_btn).performClick();
        assertEquals(1, shadowOf(detailView()).getReloadInvocations());
        view(R.id.back_btn).performClick();
        // Back launches MainActivity3 from the service, which needs FLAG_ACTIVITY_NEW_TASK, then
        // closes the page and returns the window to its pre-tap y of 40.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity3.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(View.GONE, view(R.id.XFdetailpage).getVisibility());
        assertEquals(40, lp.y);
        tap();
        // Exit also closes the page and restores y 40, and shows the edge button again, which then
        // tucks in.
        view(R.id.exit_btn).performClick();
        assertEquals(View.GONE, view(R.id.XFdetailpage).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tiebian).getVisibility());
        assertEquals(40, lp.y);
        waitFor(() -> view(R.id.tiebian).getTranslationX() == -75f);
    }

    @Test
    public void homeKeyClosesDetailPageOtherReasonsDoNot() throws InterruptedException {
        tap();
        // Only the homekey reason closes the page; recentapps leaves it open.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.XFdetailpage).getVisibility());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view(R.id.XFdetailpage).getVisibility());
        waitFor(() -> view(R.id.tiebian).getTranslationX() == -75f);
    }

    @Test
    public void destroyUnregistersReceiverRemovesWindowAndStopsTimers() throws InterruptedException {
        Set<Thread> ownTimers = timers();
        ownTimers.removeAll(timersBefore);
        // The service runs exactly two Timer threads and one close-system-dialogs receiver.
        assertEquals(2, ownTimers.size());
        assertEquals(1, receivers());
        controller.destroy();
        assertEquals(0, receivers());
        assertFalse(window.isAttachedToWindow());
        // Timer threads may end after destroy returns, so the test polls until none is alive.
        waitFor(() -> ownTimers.stream().noneMatch(Thread::isAlive));
    }
}
