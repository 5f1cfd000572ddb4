/*
 * Shows a draggable overlay window with a WebView detail page, visible only while one given
 * package is in the foreground. onCreate builds the overlay through initUi, starts a 500 ms poll
 * that runs getTopApp, registers a Home key receiver and loads the page address read from
 * JsInteration. Dragging moves the overlay, releasing snaps it to the left or right edge, and a
 * short press opens the detail page through showView, which hideView, the buttons and the Home key
 * close again. The shared flags isRight and isZhanKaiwindows and the tiebian timer fields link
 * these paths, and after an idle second dotiebian tucks the handle partly off the edge.
 */
package cn.zalriza;

import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.cardview.widget.CardView;

import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class FloatingWindowService extends Service {
    private static final String TAG = "rfDevFloatingService";
    public static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    public static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    /**
     * One LayoutParams object is changed in place and passed again by updateViewLayout; its x and
     * y hold the overlay position.
     */
    private WindowManager.LayoutParams floatLp = new WindowManager.LayoutParams();
    private View floatView = null;
    private WindowManager windowManager;
    /**
     * Screen size in pixels, set in onStartCommand and read by the edge snap and showView; both
     * stay 0 until the first start.
     */
    private int width;
    private int height;
    /**
     * Position saved by showView and restored by hideView, so closing the detail page returns the
     * overlay to where it was opened.
     */
    private int lastX;
    private int lastY;
    /**
     * True while the detail page is open; a release after a drag then schedules no tuck.
     */
    private Boolean isZhanKaiwindows = false;
    private Boolean isAlphatrue = false;
    /**
     * Edge the overlay snapped to on the last release; it picks the tuck direction and the drag
     * formula.
     */
    private Boolean isRight = false;
    private HomeWatcherReceiver mHomeKeyReceiver;
    private Timer tiebianTimer = null;
    private TimerTask tiebianTimerTask = null;
    /**
     * Width of the min_windows view, measured at touch down and at release, and subtracted from
     * the raw X while dragging from the right edge.
     */
    private int minWindowsWidth = 0;
    private String packName;
    private static WebView XFview;
    private WebSettings settings;
    private static CardView XFdetailpage;
    private DisplayMetrics metrics;
    private String XFdetailUrl;
    private Timer mTimer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Copies the target package and page address from JsInteration's static fields; onStartCommand
     * reads them again, so a later start picks up new values.
     */
    public FloatingWindowService() {
        packName = JsInteration.packageNameToService;
        XFdetailUrl = JsInteration.XFdetailUrl;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("onCreate");
        initUi();
        // Without overlay permission initUi makes no window, so the service stops itself.
        if (floatView == null) {
            stopSelf();
            return;
        }
        //获取顶层应用的包名，来判断当前页面是否为应用页面，用来决定启动/隐藏 悬浮窗口
        mTimer = new Timer();
        // Polls the foreground app every 500 ms after a 500 ms delay, on the main thread that owns
        // the views. onDestroy cancels this Timer.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                floatView.post(() -> getTopApp(packName));
            }
        }, 500, 500);
        //注册Home键的广播接收器
        mHomeKeyReceiver = new HomeWatcherReceiver();
        // The receiver gets every close-system-dialogs broadcast and acts only when its reason
        // extra is "homekey".
        final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mHomeKeyReceiver, filter);

        //webview设置
        XFdetailpage = floatView.findViewById(R.id.XFdetailpage);
        XFview = floatView.findViewById(R.id.XFview);
        settings = XFview.getSettings();
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // 启用JavaScript
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // Each load fetches the page fresh instead of using the cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        XFview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The default returns false, so links open inside this WebView rather than being
                // handed to another app.
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        XFview.loadUrl(XFdetailUrl);
    }

    /**
     * Takes the app with the latest last-used time in the past 2000 ms as the foreground app.
     * Example: entries last used at t=1000 and t=1500 go into the TreeMap and lastKey picks the
     * one at 1500; two entries with the same time keep the later one put. An empty result changes
     * nothing, so the overlay keeps its last alpha.
     */
    public void getTopApp(String targetPackage) {
        UsageStatsManager usageStatsManager = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            }
        long time = System.currentTimeMillis();
        List<UsageStats> appList = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                appList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, time - 2000, time);
            }
        if (appList != null && !appList.isEmpty()) {
            SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : appList) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                    }
            }
            System.out.println(mySortedMap);
            if (!mySortedMap.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String topPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                // The comparison ignores case. On a match the overlay turns opaque and a tuck is
                // scheduled; otherwise it turns fully transparent, staying attached, and the
                // detail page is closed.
                if (targetPackage.equalsIgnoreCase(topPackageName)) {
                    System.out.println(topPackageName); //当前界面
                    floatView.setAlpha(1);
                    dotiebianTimer();
                } else {
                    System.out.println(topPackageName); //当前界面
                    floatView.setAlpha(0f);
                    XFdetailpage.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("onStartCommand      " + startId);
        // onCreate found no overlay permission and stopped the service.
        if (floatView == null) {
            return START_NOT_STICKY;
        }

        packName = JsInteration.packageNameToService;
        XFdetailUrl = JsInteration.XFdetailUrl;
        // Display size is read again on each start, so snap and page sizing follow the current
        // screen.
        metrics = getApplicationContext().getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        System.out.println(height + "          " + width);

        // 获取详情页的布局参数
        ViewGroup.LayoutParams lp = XFdetailpage.getLayoutParams();

        Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        // The detail page becomes a square whose side is the width in portrait and the height in
        // landscape. Example: a 1080 x 2340 portrait screen gives a 1080 x 1080 page; any other
        // orientation leaves its size as it was.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            lp.width = height;
            lp.height = height;
            XFdetailpage.setLayoutParams(lp);
            System.out.println("横屏");
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            lp.width = width;
            lp.height = width;
            XFdetailpage.setLayoutParams(lp);
            System.out.println("竖屏");
        }

        // floatView is never null here, as a start without a window returned above.
        if (floatView == null) {
            initUi();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                floatView.setAlpha(1f);
            }
                System.out.println("XFdetailUrl" + XFdetailUrl);
                // Each start reloads the current address, so a new XFdetailUrl takes effect
                // without recreating the service.
                XFview.loadUrl(XFdetailUrl);
            dotiebianTimer();
        }

        // Not restarted after the process dies, as JsInteration's package and address die with it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // A service that stopped in onCreate made no window, timers or receiver.
        if (floatView != null) {
            mTimer.cancel();
            if (tiebianTimer != null) {
                tiebianTimer.cancel();
            }
            // The window is removed and the receiver unregistered before super.onDestroy, as both
            // were added in onCreate.
            windowManager.removeView(floatView);
            unregisterReceiver(mHomeKeyReceiver);
        }
        super.onDestroy();
    }

    private void initUi() {

        // Nothing is created below API 23 or without overlay permission; onCreate then stops the
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //仅在API 23及以上且有悬浮窗权限时创建
            if (Settings.canDrawOverlays(this)) {
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // Inflated with the application context, as a service has no activity to host it.
                floatView = View.inflate(getApplicationContext(), R.layout.floating_window, null);

                // From API 26 overlays must use TYPE_APPLICATION_OVERLAY; older versions use
                // TYPE_PHONE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    floatLp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    floatLp.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                // 设置显示的模式
                floatLp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                floatLp.x = 0;
                floatLp.y = 0;
                floatLp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                floatLp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                floatLp.format = PixelFormat.RGBA_8888;
                floatLp.alpha = 1;
                // The overlay never takes input focus, so key input still goes to the window
                // behind it.
                floatLp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                // At touch down the listener stores the window position (x, y) and the finger's
                // raw position (px, py); moves add the finger's travel to the stored position.
                floatView.setOnTouchListener(new View.OnTouchListener() {
                    long downTime = 0;
                    float x;
                    float y;
                    float px;
                    float py;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Cancelling and clearing both fields stops a pending tuck and
                                // lets dotiebianTimer schedule a new one later.
                                if (tiebianTimer != null) {
                                    tiebianTimer.cancel();
                                    tiebianTimer = null;
                                }
                                if (tiebianTimerTask != null) {
                                    tiebianTimerTask.cancel();
                                    tiebianTimerTask = null;
                                }
                                // Slides the handle back from its tucked offset while it is being
                                // touched.
                                floatView.findViewById(R.id.tiebian).animate().translationX(0);
                                downTime = System.currentTimeMillis();
                                x = floatLp.x;
                                y = floatLp.y;
                                px = event.getRawX();
                                py = event.getRawY();
                                // 获取视图的宽度
                                minWindowsWidth = floatView.findViewById(R.id.min_windows).getWidth();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Example: snapped right with x = 1080, min_windows 150 px wide,
                                // down at rawX 1050 and moved to 1000 gives x = 1080 + (1000 -
                                // 150) - 1050 = 880, while the left-edge formula would give 1030.
                                if (isRight) {
                                    floatLp.x = (int) (x + (event.getRawX() - minWindowsWidth) - px);
                                    floatLp.y = (int) (y + event.getRawY() - py);
                                } else {
                                    floatLp.x = (int) (x + event.getRawX() - px);
                                    floatLp.y = (int) (y + event.getRawY() - py);
                                }
                                updateViewLayout();
                                break;
                            case MotionEvent.ACTION_UP:
                                System.out.println("移动距离         " + Math.abs(event.getRawX() - px) + "  " + Math.abs(event.getRawY() - py));
                                System.out.println("downTime        " + (System.currentTimeMillis() - downTime));
                                // This counts as a press when both axes moved less than 50 px.
                                // Under 200 ms it is a short click, otherwise a long click.
                                if (Math.abs(event.getRawX() - px) < 50 && Math.abs(event.getRawY() - py) < 50) {
                                    if (System.currentTimeMillis() - downTime < 200) {
                                        System.out.println("短按");
                                        shortClick();
                                    } else {
                                        System.out.println("长按");
                                        longClick();
                                    }
                                } else {
                                    System.out.println("移动");
                                }
                                // Snaps to the nearer half. Example with width 1080: release at x
                                // = 600 sets x = 1080 and isRight true, at x = 500 sets x = 0 and
                                // isRight false.
                                if (floatLp.x > width / 2) {
                                    floatLp.x = width;
                                    isRight = true;
                                } else {
                                    floatLp.x = 0;
                                    isRight = false;
                                }
                                minWindowsWidth = floatView.findViewById(R.id.min_windows).getWidth();
                                updateViewLayout();
                                if (!isZhanKaiwindows) {
                                    dotiebianTimer();
                                }
                                break;
                        }
                        // Returning false leaves the event unconsumed, so the view's own touch
                        // handling still runs.
                        return false;
                    }
                });
                // Listeners are set before addView attaches the window, and the first tuck is
                // scheduled only after it is attached.
                setClickListener();
                addView();
                dotiebianTimer();
            }
        }
    }

    /**
     * One-shot tuck after 1000 ms. Once it has fired, tiebianTimer stays non-null, so later calls
     * schedule nothing until an ACTION_DOWN clears both fields.
     */
    private void dotiebianTimer() {
        if (tiebianTimerTask == null) {
            tiebianTimerTask = new TimerTask() {
                @Override
                public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            floatView.post(() -> dotiebian());
                        }
                }
            };
        }
        if (tiebianTimer == null) {
            tiebianTimer = new Timer();
            tiebianTimer.schedule(tiebianTimerTask, 1000);
        }
    }

    /**
     * Moves the handle 75 px outward past the edge it is snapped to and halves its opacity; the
     * next touch down animates it back to 0.
     */
    private void dotiebian() {
        if (isRight) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    floatView.findViewById(R.id.tiebian).animate().translationX(75);
                }
            floatView.findViewById(R.id.tiebian).setAlpha(0.5f);
        } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    floatView.findViewById(R.id.tiebian).animate().translationX(-75);
                }
            floatView.findViewById(R.id.tiebian).setAlpha(0.5f);
        }
        // isAlphatrue records the tucked state; shortClick sets it back to false.
        isAlphatrue = true;
    }

    /**
     * The back, exit and reload buttons all live in the overlay; exit closes the page and
     * schedules a tuck, reload reloads the WebView's current page.
     */
    private void setClickListener() {
        floatView.findViewById(R.id.back_btn).setOnClickListener(view -> {
            System.out.println("返回");
            goBack();
        });
        floatView.findViewById(R.id.exit_btn).setOnClickListener(v -> {
            System.out.println("关闭");
            isZhanKaiwindows = false;
            closeBtn();
            dotiebianTimer();
        });
        floatView.findViewById(R.id.reload_btn).setOnClickListener(v -> {
            System.out.println("刷新");
            XFview.reload();
        });
    }

    private void longClick() {
    }

    /**
     * Restores full handle opacity before opening the detail page.
     */
    private void shortClick() {
        System.out.println("点击");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                floatView.findViewById(R.id.tiebian).setAlpha(1f);
            }
        isAlphatrue = false;
        showView();
    }

    /**
     * Opens MainActivity3 in a new task, as a service has no task of its own to start it in, then
     * closes the detail page.
     */
    private void goBack() {
        Intent launchIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            launchIntent = new Intent(getApplicationContext(), MainActivity3.class);
        } else {
            launchIntent = null;
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchIntent);
        hideView();
    }

    /**
     * 关闭悬浮窗（隐藏详情页）
     */
    private void hideView() {
        // Restores the position saved by showView and shows the handle again; lastX and lastY hold
        // that saved position only after showView has run.
        isZhanKaiwindows = false;
        XFdetailpage.setVisibility(View.GONE);
        floatLp.y = lastY;
        floatLp.x = lastX;
        floatView.findViewById(R.id.tiebian).setVisibility(View.VISIBLE);
        updateViewLayout();
    }

    /**
     * 更新视图布局
     */
    public void updateViewLayout() {
        // WindowManager rejects updates to a view it does not hold, so this must only run after
        // addView.
        windowManager.updateViewLayout(floatView, floatLp);
    }

    /**
     * 添加视图
     */
    private void addView() {
        System.out.println("addView");
        // Attaches the overlay with floatLp; onDestroy's removeView detaches it.
        windowManager.addView(floatView, floatLp);
    }

    /**
     * Saves the position for hideView, then sets y to the screen height, a full screen height
     * below the centre line, shows the page and hides the handle.
     */
    private void showView() {
        isZhanKaiwindows = true;
        lastY = floatLp.y;
        lastX = floatLp.x;
        floatLp.y = height;
        XFdetailpage.setVisibility(View.VISIBLE);
        floatView.findViewById(R.id.tiebian).setVisibility(View.GONE);
        updateViewLayout();
    }

    /**
     * Exit closes the page through hideView, which also restores the saved position.
     */
    private void closeBtn() {
        hideView();
    }

	// 监听 Home 键
    class HomeWatcherReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                    //Home键
                    System.out.println("Home键");
                    // Home only closes an open detail page and schedules a tuck; with the page
                    // closed it does nothing.
                    if (isZhanKaiwindows) {
                        hideView();
                        dotiebianTimer();
                    }
                }
            }
        }
    }
}
