/*
 * Runs inside the SystemUI process as a single controller that shows full-screen overlay windows
 * while the phone is folded: a halo view for incoming notifications and a takeover view for
 * incoming calls. Notifications enter through onRealNotification, which takes a short partial wake
 * lock and hands off to the main looper. There they pass filters for mode, package,
 * do-not-disturb, night window, fold state, lock state and pocket, and then either attach a new
 * halo window or re-trigger the one already shown. Calls enter through onIncomingCall and
 * onCallEnded, and the call view is torn down by a watchdog, a poller, screen-off or the user's
 * accept or decline. A permission-guarded broadcast receiver syncs configuration, answers pings,
 * restarts the process and starts previews. A static deadline, read through
 * isSuppressingFaceUnlock, reports while face unlock should be held off.
 */
package com.norsavan.app.xposed;

import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.hardware.SensorEventListener;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.norsavan.app.core.CallTakeoverDetector;
import com.norsavan.app.core.FoldedSensorGuard;
import com.norsavan.app.core.HaloConfig;
import com.norsavan.app.engine.CallTakeoverView;
import com.norsavan.app.engine.CharacterPackManager;
import com.norsavan.app.engine.FluidAnimClip;
import com.norsavan.app.engine.HaloRenderView;

import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Random;

public final class SystemUiOverlayController {

    private static final String TAG = "NorsaVanSysUI";
    /** Signature permission of the module app; only it and the system may send to the receiver. */
    private static final String SENDER_PERMISSION = "io.github.jalmetec.norsavan.permission.CONTROL";

    /**
     * Set once by ensureInit under double-checked locking; volatile so a thread that sees a
     * non-null value also sees the fully constructed controller.
     */
    private static volatile SystemUiOverlayController instance;

    // Face unlock is held off until this elapsedRealtime deadline (0 = not suppressed).
    private static volatile long suppressFaceUnlockUntilMs = 0L;

    /**
     * Length of each face-unlock hold armed for a halo; the watchdog and the wake retry re-arm it,
     * so the hold ends this long after the latest arm.
     */
    private static final long FACE_SUPPRESS_MAX_MS = 15_000L;

    /**
     * Reads the deadline once into a local so a concurrent clear cannot split the check. An
     * expired deadline is reset to 0 here, lazily. For example, armed at elapsedRealtime 100_000
     * for 15_000 ms, it answers true until the clock passes 115_000, then zeroes the field and
     * answers false.
     */
    public static boolean isSuppressingFaceUnlock() {
        long until = suppressFaceUnlockUntilMs;
        if (until <= 0) return false;
        if (SystemClock.elapsedRealtime() > until) {
            suppressFaceUnlockUntilMs = 0L;
            return false;
        }
        return true;
    }

    /**
     * Overwrites any earlier deadline rather than extending it, so a later short arm can shorten a
     * longer one: a call's 65_000 ms hold followed by a 15_000 ms arm ends after 15 s.
     */
    private static void armFaceUnlockSuppression(long durationMs) {
        suppressFaceUnlockUntilMs = SystemClock.elapsedRealtime() + durationMs;
    }

    /**
     * Any dismissal path calls this, so face unlock is released as soon as no overlay needs it.
     */
    private static void clearFaceUnlockSuppression() {
        suppressFaceUnlockUntilMs = 0L;
    }

    /**
     * Application context of the SystemUI process when one exists; used for every system service,
     * window and receiver in this class.
     */
    private final Context sysuiCtx;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced wholesale by the receiver and read on the main looper, hence volatile; after
     * construction it is never null because reloadConfig falls back to defaults.
     */
    private volatile HaloConfig config;

    /**
     * Window manager and view of the halo currently on screen; both are set together only after a
     * successful attach and cleared together in dismissOverlay.
     */
    private WindowManager activeWm;
    private HaloRenderView activeView;
    /**
     * True when a non-preview halo was raised from the lock screen or an off screen; when playback
     * ends, this decides whether the screen is put back to sleep.
     */
    private boolean weWokeScreen = false;

    /**
     * Call takeover state, kept separate from the halo fields so both kinds of overlay can be
     * tracked and dismissed independently.
     */
    private WindowManager activeCallWm;
    private CallTakeoverView activeCallView;
    private CallTakeoverDetector.CallInfo activeCallInfo;
    /**
     * Sensor listener that keeps the call view upright; registered only when the view does not
     * follow the system rotation lock, and unregistered on dismissal or failed attach.
     */
    private SensorEventListener callUprightTracker = null;
    private boolean isCallPreviewSession = false;
    /**
     * Attach time of the call view; screen-off ignores calls younger than 1500 ms and the poller
     * skips telephony checks for the first 1200 ms.
     */
    private long activeCallStartedAtMs = 0L;
    private Runnable callWatchdogRunnable = null;

    /**
     * Self-reposting 400 ms check for unfolding and ringing end; removed from the handler by
     * dismissCallOverlay.
     */
    private Runnable callUnfoldPoller = null;

    private boolean isPreviewSession = false;
    /**
     * Attach time of the current halo, used by the screen-off handler to discard a screen-off that
     * arrives within 1 s of showing.
     */
    private long overlayStartedAtMs = 0L;

    /**
     * Delayed window removal scheduled after putting the screen to sleep; flushPendingRemove runs
     * it at once when a new overlay or an unlock needs a clean slate.
     */
    private Runnable pendingRemoveRunnable = null;

    /**
     * Force-removal task posted 12 s after each attach or re-trigger, so a halo whose playback
     * never reports its end still goes away.
     */
    private Runnable hardWatchdogRunnable = null;

    /**
     * Created lazily and not reference counted, so any number of acquires is freed by a single
     * release.
     */
    private PowerManager.WakeLock triggerWakeLock = null;

    /**
     * When the last non-preview animated session ended; drives the animation cooldown in
     * dispatchColdTrigger.
     */
    private long lastAnimEndMs = 0L;
    private boolean activeSessionPlayedAnim = false;

    /**
     * Time of the last accepted notification trigger, for the 150 ms debounce.
     */
    private long lastTriggerMs = 0L;
    private long lastScreenOnMs = 0L;
    /**
     * When this class last put the screen to sleep; a trigger within 600 ms (and a show within 500
     * ms) is treated as needing a wake.
     */
    private long lastOurSleepMs = 0L;

    /**
     * Set 8 s ahead when the user taps a non-preview halo; while it lies ahead, new alerts on a
     * locked, lit screen are skipped.
     */
    private long userDismissedUntilMs = 0L;
    /**
     * The two delayed steps of the burst preview, kept so they can be cancelled by any new preview
     * or dismissal.
     */
    private final Runnable[] pendingDemoRunnables = new Runnable[2];

    /**
     * Order matters: the pack manager gets its context and logger before the config is loaded, and
     * the fold monitors start before the receiver can deliver previews that query them.
     */
    private SystemUiOverlayController(Context context) {
        this.sysuiCtx = context.getApplicationContext() != null
            ? context.getApplicationContext() : context;
        CharacterPackManager.setHostAppContext(this.sysuiCtx);
        CharacterPackManager.setLogger(XposedBridge::log);
        initConfig();
        FoldedSensorGuard.startHingeMonitor(this.sysuiCtx);
        FoldedSensorGuard.startOrientationMonitor(this.sysuiCtx);
        registerReceivers();
        XposedBridge.log(TAG + ": initialized in " + sysuiCtx.getPackageName());
    }

    /**
     * A null context returns whatever instance exists, which is null before the first successful
     * call.
     */
    public static SystemUiOverlayController ensureInit(Context context) {
        if (context == null) return instance;
        if (instance == null) {
            synchronized (SystemUiOverlayController.class) {
                if (instance == null) {
                    instance = new SystemUiOverlayController(context);
                }
            }
        }
        return instance;
    }

    private void initConfig() {
        reloadConfig();
    }

    /**
     * The cached config wins when it loads; when it fails, an existing config is kept and defaults
     * are used only if there was none.
     */
    private void reloadConfig() {
        HaloConfig cfg = HaloConfig.loadSysUiCache(sysuiCtx);
        if (cfg != null) {
            this.config = cfg;
        } else if (this.config == null) {
            this.config = new HaloConfig();
        }
    }

    private void registerReceivers() {
        // Registered with a null scheduler, so onReceive runs on the main thread alongside the
        // handler's tasks.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) return;
                String action = intent.getAction();

                // An empty or missing payload leaves the config untouched; the raw JSON is also
                // cached so a later process start loads the same settings.
                if ("com.norsavan.ACTION_SYNC_CONFIG".equals(action)) {
                    String json = intent.getStringExtra("config_json");
                    if (json != null && !json.isEmpty()) {
                        config = HaloConfig.fromJson(json);

                        HaloConfig.saveSysUiCache(sysuiCtx, json);
                    }
                } else if ("com.norsavan.ACTION_PING".equals(action)) {
                    Intent pong = new Intent("com.norsavan.ACTION_PONG");
                    pong.setPackage("io.github.jalmetec.norsavan");
                    pong.putExtra("sysui_ready", true);
                    pong.putExtra("loaded_version_code", 111);
                    try { sysuiCtx.sendBroadcast(pong); } catch (Throwable ignored) {}
                } else if ("com.norsavan.ACTION_RESTART_SYSUI".equals(action)) {

                    XposedBridge.log(TAG + ": received ACTION_RESTART_SYSUI, restarting SystemUI cleanly");
                    Intent ack = new Intent("com.norsavan.ACTION_RESTART_ACK");
                    ack.setPackage("io.github.jalmetec.norsavan");
                    try { sysuiCtx.sendBroadcast(ack); } catch (Throwable ignored) {}
                    mainHandler.postDelayed(
                            () -> android.os.Process.killProcess(android.os.Process.myPid()), 120L);
                } else if ("com.norsavan.ACTION_PREVIEW".equals(action)) {
                    String json = intent.getStringExtra("config_json");
                    if (json != null && !json.isEmpty()) {
                        config = HaloConfig.fromJson(json);
                        HaloConfig.saveSysUiCache(sysuiCtx, json);
                    }
                    final boolean burstDemo = intent.getBooleanExtra("burst_demo", false);
                    mainHandler.post(() -> startPreviewDemo(burstDemo));
                } else if ("com.norsavan.ACTION_PREVIEW_CALL".equals(action)) {
                    String json = intent.getStringExtra("config_json");
                    if (json != null && !json.isEmpty()) {
                        config = HaloConfig.fromJson(json);
                        HaloConfig.saveSysUiCache(sysuiCtx, json);
                    }
                    mainHandler.post(SystemUiOverlayController.this::startCallPreviewDemo);
                } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    lastScreenOnMs = SystemClock.elapsedRealtime();
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {

                    mainHandler.post(() -> {
                        flushPendingRemove();
                        dismissOverlay(false);
                    });
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {

                    FoldedSensorGuard.sampleOrientationOnce(sysuiCtx);
                    long ageMs = SystemClock.elapsedRealtime() - overlayStartedAtMs;
                    // A screen-off arriving right after the overlay appeared is left over from before it.
                    if (activeView != null && ageMs < 1_000L) {
                        XposedBridge.log(TAG + ": ignored stale ACTION_SCREEN_OFF (" + ageMs + "ms)");
                        return;
                    }
                    // The halo always goes; the call view only once it is at least 1500 ms old.
                    // For example, a call attached at 10_000 ms and a screen-off at 11_000 ms
                    // leaves the call view up.
                    mainHandler.post(() -> {
                        dismissOverlay(false);

                        if (activeCallView != null
                                && SystemClock.elapsedRealtime() - activeCallStartedAtMs >= 1500L) {
                            dismissCallOverlay("screen_off");
                        }
                    });
                }
            }
        };

        // Actions from the module app plus the platform screen and unlock broadcasts.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norsavan.ACTION_SYNC_CONFIG");
        filter.addAction("com.norsavan.ACTION_PING");
        filter.addAction("com.norsavan.ACTION_RESTART_SYSUI");
        filter.addAction("com.norsavan.ACTION_PREVIEW");
        filter.addAction("com.norsavan.ACTION_PREVIEW_CALL");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Exported on Android 13 and later because the module app is another package; the sender
        // permission limits who may deliver. A failed registration is logged and the controller
        // keeps working without remote control.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                sysuiCtx.registerReceiver(receiver, filter, SENDER_PERMISSION, null,
                        Context.RECEIVER_EXPORTED);
            } else {
                sysuiCtx.registerReceiver(receiver, filter, SENDER_PERMISSION, null);
            }
        } catch (Throwable t) {
            XposedBridge.log(TAG + ": registerReceiver failed: " + t);
        }
    }

    /**
     * The wake lock is taken before the hop to the main looper so the CPU stays awake until the
     * filters run; every rejecting path below releases it.
     */
    public void onRealNotification(String packageName) {
        acquireTriggerWakeLock();
        mainHandler.post(() -> handleRealNotificationOnMain(packageName));
    }

    /**
     * Each acquire restarts a 7 s timeout, so even a path that forgets to release frees the CPU
     * within 7 s of the last trigger.
     */
    private void acquireTriggerWakeLock() {
        try {
            if (triggerWakeLock == null) {
                PowerManager pm = (PowerManager) sysuiCtx.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    triggerWakeLock = pm.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK, "NorsaVan:alert");
                    triggerWakeLock.setReferenceCounted(false);
                }
            }
            if (triggerWakeLock != null) {
                triggerWakeLock.acquire(7_000L);
            }
        } catch (Throwable ignored) {}
    }

    private void releaseTriggerWakeLock() {
        try {
            if (triggerWakeLock != null && triggerWakeLock.isHeld()) {
                triggerWakeLock.release();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * An active call view blocks all halo triggers, so a call takeover is never covered by a
     * notification halo.
     */
    private void handleRealNotificationOnMain(String packageName) {

        if (activeCallView != null) {
            releaseTriggerWakeLock();
            return;
        }

        // Falls back to a default config so the filters never see null.
        HaloConfig cfg = this.config != null ? this.config : new HaloConfig();
        if (cfg.mode == HaloConfig.MODE_OFF) { releaseTriggerWakeLock(); return; }

        if (!cfg.isPackageAllowed(packageName)) {
            XposedBridge.log(TAG + ": skip(filtered) pkg=" + packageName);
            releaseTriggerWakeLock();
            return;
        }

        if (cfg.dndSilence && isDoNotDisturbActive()) {
            XposedBridge.log(TAG + ": skip(dnd) pkg=" + packageName);
            releaseTriggerWakeLock();
            return;
        }

        // Local time is turned into minutes since midnight for the night window check; 23:15
        // becomes 23 * 60 + 15 = 1395.
        if (cfg.nightModeEnabled) {
            Calendar cal = Calendar.getInstance();
            int nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60
                    + cal.get(Calendar.MINUTE);
            if (cfg.isInNightWindow(nowMin)) {
                XposedBridge.log(TAG + ": skip(night "
                        + HaloConfig.formatMinutes(nowMin) + ") pkg=" + packageName);
                releaseTriggerWakeLock();
                return;
            }
        }

        // Halos are only for the folded state; unfolded, the notification is left alone.
        if (!FoldedSensorGuard.isFolded(sysuiCtx)) { releaseTriggerWakeLock(); return; }

        final long now = SystemClock.elapsedRealtime();
        final boolean ourOverlayActive = activeView != null;
        final boolean interactive = isScreenInteractive();
        final boolean keyguardLocked = isKeyguardLocked();

        // These two checks apply only when no halo is showing and the screen is on: an unlocked
        // phone is skipped, as is one inside the user-dismiss window. With the screen off or a
        // halo showing, both are bypassed.
        if (!ourOverlayActive && interactive) {
            if (!keyguardLocked) {
                XposedBridge.log(TAG + ": skip(unlocked) pkg=" + packageName);
                releaseTriggerWakeLock();
                return;
            }
            if (now < userDismissedUntilMs) {
                XposedBridge.log(TAG + ": skip(userDismissed) pkg=" + packageName);
                releaseTriggerWakeLock();
                return;
            }
        }

        // Debounce: a trigger at 5_100 ms after one at 5_000 ms is dropped, since 100 < 150.
        if (now - lastTriggerMs < 150L) return;
        lastTriggerMs = now;

        int color = cfg.resolveColorForPackage(packageName);
        String label = HaloConfig.shortAppLabel(packageName);
        Bitmap icon = cfg.showAppIcon ? loadAppIconBitmap(sysuiCtx, packageName) : null;
        // Wake is needed when the screen is off, when this class slept it under 600 ms ago, or
        // when the keyguard is locked; the value travels as isTriggeredFromLockscreenOrAod.
        boolean needsWakeForThis = !interactive || (now - lastOurSleepMs) < 600L || keyguardLocked;

        XposedBridge.log(TAG + ": trigger pkg=" + packageName
                + " active=" + ourOverlayActive
                + " asleep=" + !interactive
                + " locked=" + keyguardLocked);

        // A halo already showing is re-triggered in place with the new colour, label and icon
        // instead of opening a second window.
        if (ourOverlayActive && activeView != null) {
            activeView.triggerBurstHaloReset(color, label, icon);
            return;
        }

        // The pocket check answers through a callback, so the state may change before
        // dispatchColdTrigger runs; it repeats its checks for that reason.
        if (cfg.pocketGuard) {
            FoldedSensorGuard.checkPocketOccludedOnce(sysuiCtx, occluded -> {
                if (occluded) {
                    XposedBridge.log(TAG + ": skip(pocket) pkg=" + packageName);
                    releaseTriggerWakeLock();
                } else {
                    dispatchColdTrigger(cfg, color, label, icon, needsWakeForThis);
                }
            });
        } else {
            dispatchColdTrigger(cfg, color, label, icon, needsWakeForThis);
        }
    }

    private void dispatchColdTrigger(HaloConfig cfg, int color, String label,
                                     Bitmap icon, boolean needsWake) {

        // Rechecked because the pocket callback can arrive later: unfolding or unlocking in the
        // meantime cancels the trigger.
        if (!FoldedSensorGuard.isFolded(sysuiCtx)) { releaseTriggerWakeLock(); return; }
        if (isScreenInteractive() && !isKeyguardLocked()) { releaseTriggerWakeLock(); return; }
        long nowMs = SystemClock.elapsedRealtime();
        // A halo shown while the pocket check was pending is re-triggered, and its watchdog
        // restarted, rather than replaced.
        if (activeView != null) {
            activeView.triggerBurstHaloReset(color, label, icon);
            armHardWatchdog(activeWm, activeView);
            return;
        }
        // Cooldown example: animCooldownSec 30, last animation ended at 100_000 ms, now 120_000
        // ms; 20_000 < 30_000, so the animation is suppressed. A zero cooldown or no previous end
        // disables it.
        boolean suppressAnim = cfg.animCooldownSec > 0
                && lastAnimEndMs > 0
                && (nowMs - lastAnimEndMs) < (cfg.animCooldownSec * 1000L);
        // Marks the session as animated only when the mode includes animation and the cooldown
        // allows it; dismissOverlay stamps lastAnimEndMs only for such sessions.
        activeSessionPlayedAnim = !suppressAnim
                && (cfg.mode == HaloConfig.MODE_BOTH
                    || cfg.mode == HaloConfig.MODE_ANIM_ONLY);
        // The same suppression flag is passed as both skipAlert and forceAlert.
        showOverlay(cfg, color, label, icon,
                    /*skipAlert=*/ suppressAnim,
                    /*forceAlert=*/ suppressAnim,
                    /*previewSession=*/ false,
                    /*isTriggeredFromLockscreenOrAod=*/ needsWake);
    }

    /**
     * Clears earlier demo steps and any halo first, so previews never stack.
     */
    private void startPreviewDemo(boolean burstDemo) {
        cancelPendingDemos();
        dismissOverlay(false);

        HaloConfig cfg = this.config != null ? this.config : new HaloConfig();
        // With halos switched off, the demo works on a copy made through toJson and fromJson, so
        // forcing MODE_BOTH leaves the live config at MODE_OFF.
        if (cfg.mode == HaloConfig.MODE_OFF) {

            cfg = HaloConfig.fromJson(cfg.toJson());
            cfg.mode = HaloConfig.MODE_BOTH;
        }
        // With per-app colours on, the demo uses a fixed colour instead of resolving one per
        // package.
        int color = cfg.perAppColor ? 0xFF22C55E : cfg.color;
        Bitmap wechatIcon = cfg.showAppIcon ? loadAppIconBitmap(sysuiCtx, "com.tencent.mm") : null;
        final Bitmap qqIcon = cfg.showAppIcon ? loadAppIconBitmap(sysuiCtx, "com.tencent.mobileqq") : null;

        // Flagged as a preview and not from the lock screen, so it never wakes or sleeps the
        // screen and a tap does not set the user-dismiss window.
        showOverlay(cfg, color, "微信", wechatIcon, false, false, true, false);

        // Burst demo: at 1.4 s the halo is re-triggered with a second app, and at 4.15 s a fresh
        // alert starts; each step checks that a halo still exists and restarts the watchdog.
        if (burstDemo) {
            final int burstColor = 0xFF38BDF8;
            final String burstLabel = "QQ";

            pendingDemoRunnables[0] = () -> {
                if (activeView != null) {
                    activeView.triggerBurstHaloReset(burstColor, burstLabel, qqIcon);
                    armHardWatchdog(activeWm, activeView);
                }
            };
            pendingDemoRunnables[1] = () -> {
                if (activeView != null) {
                    activeView.startAlert(burstColor, burstLabel, qqIcon, false, false);
                    armHardWatchdog(activeWm, activeView);
                }
            };
            mainHandler.postDelayed(pendingDemoRunnables[0], 1400L);
            mainHandler.postDelayed(pendingDemoRunnables[1], 4150L);
        }
    }

    private void cancelPendingDemos() {
        for (int i = 0; i < pendingDemoRunnables.length; i++) {
            if (pendingDemoRunnables[i] != null) {
                mainHandler.removeCallbacks(pendingDemoRunnables[i]);
                pendingDemoRunnables[i] = null;
            }
        }
    }

    /**
     * Runs the pending removal now instead of dropping it, so a window left behind after sleeping
     * is removed before anything new is shown. The field is cleared first so the task cannot run
     * twice.
     */
    private void flushPendingRemove() {
        Runnable task = pendingRemoveRunnable;
        if (task != null) {
            mainHandler.removeCallbacks(task);
            pendingRemoveRunnable = null;
            task.run();
        }
    }

    /**
     * Replaces any earlier watchdog, so only the latest attach or re-trigger counts. The captured
     * view is compared on firing: if it is still the active halo it is dismissed normally,
     * otherwise only that stale window is removed.
     */
    private void armHardWatchdog(WindowManager wm, HaloRenderView view) {
        if (hardWatchdogRunnable != null) {
            mainHandler.removeCallbacks(hardWatchdogRunnable);
            hardWatchdogRunnable = null;
        }
        hardWatchdogRunnable = () -> {
            hardWatchdogRunnable = null;
            XposedBridge.log(TAG + ": hard watchdog force-removing NorsaVanOverlay");
            if (activeView == view) {
                dismissOverlay(false);
            } else {
                safeRemoveView(wm, view);
                if (activeView == null) {
                    releaseTriggerWakeLock();
                }
            }
        };
        mainHandler.postDelayed(hardWatchdogRunnable, 12_000L);
        // Face-unlock hold is only extended when one is already running; the watchdog never starts
        // a new hold.
        if (isSuppressingFaceUnlock()) {
            armFaceUnlockSuppression(FACE_SUPPRESS_MAX_MS);
        }
    }

    private void showOverlay(HaloConfig cfg, int color, String label, Bitmap icon,
                             boolean skipAlert, boolean forceAlert, boolean previewSession,
                             boolean isTriggeredFromLockscreenOrAod) {

        // Flush then dismiss, so at most one halo window exists when the new one is added.
        flushPendingRemove();

        dismissOverlay(false);

        // The window is added through a context bound to the default display, falling back to the
        // SystemUI context when the display cannot be found.
        DisplayManager dm = (DisplayManager) sysuiCtx.getSystemService(Context.DISPLAY_SERVICE);
        Display targetDisplay = dm != null ? dm.getDisplay(Display.DEFAULT_DISPLAY) : null;
        Context displayCtx = targetDisplay != null ? sysuiCtx.createDisplayContext(targetDisplay) : sysuiCtx;
        WindowManager wm = (WindowManager) displayCtx.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) { releaseTriggerWakeLock(); return; }

        HaloRenderView halo = new HaloRenderView(displayCtx);
        halo.setConfig(cfg);

        halo.setMiniPreviewMode(false);

        // A tap cancels demo steps and, outside previews, blocks new alerts for 8 s. If this halo
        // has already been replaced, only its own window is removed, and suppression and the wake
        // lock are released only when nothing else is showing.
        halo.setOnClickListener(v -> {

            cancelPendingDemos();
            if (!this.isPreviewSession) {

                userDismissedUntilMs = SystemClock.elapsedRealtime() + 8_000L;
            }
            if (activeView == halo) {
                dismissOverlay(false);
            } else {
                safeRemoveView(wm, halo);
                if (activeView == null) {
                    clearFaceUnlockSuppression();
                    releaseTriggerWakeLock();
                }
            }
        });
        // Playback end is posted to the main looper; the screen goes back to sleep only for a
        // non-preview halo that this class woke.
        halo.setPlaybackListener(() -> mainHandler.post(() -> {
            if (activeView == halo) {

                dismissOverlay(!this.isPreviewSession && weWokeScreen);
            } else {
                safeRemoveView(wm, halo);
                if (activeView == null) releaseTriggerWakeLock();
            }
        }));

        // On failure no state has been changed yet, so only the wake lock needs releasing.
        if (!attachSystemOverlay(wm, halo)) {
            XposedBridge.log(TAG + ": failed to attach overlay window");
            releaseTriggerWakeLock();
            return;
        }

        long now = SystemClock.elapsedRealtime();
        // A show within 500 ms of this class sleeping the screen is treated as needing a wake even
        // if the screen still reports interactive.
        boolean recentSelfAutoSleep = (now - lastOurSleepMs) < 500L;
        boolean needWake = !previewSession
                && (!isScreenInteractive() || recentSelfAutoSleep);

        // State is recorded only after a successful attach, so every later callback can compare
        // against activeView.
        activeWm = wm;
        activeView = halo;
        this.isPreviewSession = previewSession;

        this.weWokeScreen = !previewSession && isTriggeredFromLockscreenOrAod;
        this.overlayStartedAtMs = now;
        armHardWatchdog(wm, halo);

        // Passing -1 when the user follows a locked system rotation; otherwise the last cover
        // angle from the fold guard.
        boolean followSysRot = cfg.followRotationLock
                && FoldedSensorGuard.isSystemRotationLocked(sysuiCtx);
        if (followSysRot) {
            halo.setUprightDegrees(-1);
        } else {
            halo.setUprightDegrees(FoldedSensorGuard.getLastKnownCoverDeg());
        }

        // Face unlock is held off before the wake, so the wake itself cannot start a face unlock.
        if (needWake) {
            armFaceUnlockSuppression(FACE_SUPPRESS_MAX_MS);
            wakeUpScreenNative();
            // Right after we put the screen to sleep the first wake can be lost; retry once.
            if (recentSelfAutoSleep) {
                mainHandler.postDelayed(() -> {
                    if (activeView == halo && !isScreenInteractive()) {
                        armFaceUnlockSuppression(FACE_SUPPRESS_MAX_MS);
                        wakeUpScreenNative();
                    }
                }, 140L);
            }
        }

        // Started last, after the window, state and watchdog are in place, so a fast playback end
        // finds everything ready to dismiss.
        halo.startAlert(color, label, icon, skipAlert, forceAlert);
    }

    /**
     * Draws the package icon into a 256 x 256 bitmap clipped to a rounded square with corner
     * radius 256 * 0.24 = 61.44 px. Any failure, such as an uninstalled package, gives null.
     */
    public static Bitmap loadAppIconBitmap(Context ctx, String pkg) {
        if (ctx == null || pkg == null || pkg.isEmpty()) return null;
        try {
            Drawable d = ctx.getPackageManager().getApplicationIcon(pkg);
            if (d == null) return null;
            final int S = 256;
            Bitmap bm = Bitmap.createBitmap(S, S, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            Path clip = new Path();
            clip.addRoundRect(new RectF(0, 0, S, S), S * 0.24f, S * 0.24f, Path.Direction.CW);
            canvas.clipPath(clip);
            d.setBounds(0, 0, S, S);
            d.draw(canvas);
            return bm;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Each attempt builds new layout params; the first window type that addView accepts wins and
     * later ones are not tried. If every type throws, the caller gets false and adds nothing.
     */
    private boolean attachSystemOverlay(WindowManager wm, View view) {
        // Window types tried in order until one is accepted by the window manager.
        int[] candidates = new int[] {
            2024,
            2017,
            2006,
            2009,
            2038
        };
        for (int type : candidates) {
            try {
                // Not focusable so keys and focus stay with the system, kept on while shown, laid
                // out over the whole screen and shown above the lock screen.
                int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    type, flags, PixelFormat.OPAQUE
                );
                lp.setTitle("NorsaVanOverlay");
                // No window animation, a 60 Hz preference, a locked orientation and drawing into
                // the display cutout.
                lp.windowAnimations = 0;
                lp.preferredRefreshRate = 60f;
                lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
                lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;

                lp.setFitInsetsTypes(0);
                applyNoAnimPrivateFlags(lp);
                wm.addView(view, lp);
                return true;
            } catch (Throwable ignored) {

            }
        }
        return false;
    }

    // Sets hidden privateFlags bits through reflection to keep the window free of system animations.
    private static void applyNoAnimPrivateFlags(WindowManager.LayoutParams lp) {
        try {
            // privateFlags is looked up by name at runtime; if that lookup or the write fails, the
            // params keep their flags and the window is still added.
            Field f = WindowManager.LayoutParams.class.getField("privateFlags");
            int cur = f.getInt(lp);
            cur |= 0x00000040;
            cur |= 0x20000000;
            f.setInt(lp, cur);
        } catch (Throwable ignored) {

        }
    }

    /**
     * State is cleared before any window work, so callbacks that run afterwards see no active
     * halo. A non-preview animated session stamps its end time for the cooldown.
     */
    private void dismissOverlay(boolean putScreenBackToSleep) {

        cancelPendingDemos();

        if (hardWatchdogRunnable != null) {
            mainHandler.removeCallbacks(hardWatchdogRunnable);
            hardWatchdogRunnable = null;
        }
        final WindowManager wm = activeWm;
        final HaloRenderView view = activeView;

        final boolean wasAnimSession = !isPreviewSession && activeSessionPlayedAnim;
        activeWm = null;
        activeView = null;
        weWokeScreen = false;
        isPreviewSession = false;
        activeSessionPlayedAnim = false;
        if (wasAnimSession) {
            lastAnimEndMs = SystemClock.elapsedRealtime();
        }

        // Nothing was showing: face-unlock suppression is dropped unless a sleep was requested.
        if (view == null) {
            if (!putScreenBackToSleep) clearFaceUnlockSuppression();
            return;
        }

        // Sleep path: the view stops now, the screen is slept, and the window is removed 180 ms
        // later. Face unlock stays suppressed until that removal, and lastOurSleepMs lets a
        // trigger in the next 500 to 600 ms force a fresh wake.
        if (putScreenBackToSleep) {
            try { view.stopAndRelease(); } catch (Throwable ignored) {}

            lastOurSleepMs = SystemClock.elapsedRealtime();
            goToSleepNative();
            pendingRemoveRunnable = () -> {
                pendingRemoveRunnable = null;
                safeRemoveView(wm, view);
                if (activeView == null) {
                    clearFaceUnlockSuppression();
                    releaseTriggerWakeLock();
                }
            };
            mainHandler.postDelayed(pendingRemoveRunnable, 180L);
        } else {

            clearFaceUnlockSuppression();
            safeRemoveView(wm, view);
            if (activeView == null) releaseTriggerWakeLock();
        }
    }

    /**
     * Stopping and removing are guarded separately, so a failure to stop still removes the window.
     */
    private void safeRemoveView(WindowManager wm, HaloRenderView view) {
        try { view.stopAndRelease(); } catch (Throwable ignored) {}
        try { if (wm != null) wm.removeViewImmediate(view); }
        catch (Throwable ignored) {}
    }

    /**
     * Any interruption filter other than all or unknown counts as do-not-disturb. When the manager
     * reports all, or throws, the global zen_mode setting is read and any non-zero value counts.
     */
    private boolean isDoNotDisturbActive() {

        try {
            NotificationManager nm = (NotificationManager)
                    sysuiCtx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                int filter = nm.getCurrentInterruptionFilter();
                if (filter != NotificationManager.INTERRUPTION_FILTER_ALL
                        && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
                    return true;
                }
            }
        } catch (Throwable ignored) {}
        try {

            int zen = Settings.Global.getInt(sysuiCtx.getContentResolver(), "zen_mode", 0);
            return zen != 0;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * A failed query is treated as a screen that is off.
     */
    private boolean isScreenInteractive() {
        try {
            PowerManager pm = (PowerManager) sysuiCtx.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isInteractive();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A failed query is treated as unlocked.
     */
    private boolean isKeyguardLocked() {
        try {
            KeyguardManager km = (KeyguardManager)
                    sysuiCtx.getSystemService(Context.KEYGUARD_SERVICE);
            return km != null && km.isKeyguardLocked();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * PowerManager's wakeUp is called by reflection, the three-argument form first and the
     * two-argument form when that does not exist, with an uptimeMillis timestamp. Any other
     * failure is logged and the screen stays as it was.
     */
    private void wakeUpScreenNative() {
        try {
            PowerManager pm = (PowerManager) sysuiCtx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            long now = SystemClock.uptimeMillis();

            try {
                Method m = PowerManager.class.getMethod(
                        "wakeUp", long.class, int.class, String.class);
                m.invoke(pm, now, 2, "norsavan:notify");
                return;
            } catch (NoSuchMethodException ignored) {}

            Method m2 = PowerManager.class.getMethod(
                    "wakeUp", long.class, String.class);
            m2.invoke(pm, now, "norsavan:notify");
        } catch (Throwable t) {
            XposedBridge.log(TAG + ": wakeUp failed: " + t);
        }
    }

    /**
     * Same reflective pattern as the wake: the three-argument goToSleep first, then the
     * single-argument form, with failures only logged.
     */
    private void goToSleepNative() {
        try {
            PowerManager pm = (PowerManager) sysuiCtx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            long now = SystemClock.uptimeMillis();
            try {
                Method m = PowerManager.class.getMethod(
                        "goToSleep", long.class, int.class, int.class);
                m.invoke(pm, now, 0, 0);
                return;
            } catch (NoSuchMethodException ignored) {}
            Method m2 = PowerManager.class.getMethod("goToSleep", long.class);
            m2.invoke(pm, now);
        } catch (Throwable t) {
            XposedBridge.log(TAG + ": goToSleep failed: " + t);
        }
    }

    /**
     * A fixed system-phone call with no intents or icons, shown as a preview, so its buttons only
     * dismiss it and its timeout is 25 s.
     */
    public void startCallPreviewDemo() {
        CallTakeoverDetector.CallInfo demo = new CallTakeoverDetector.CallInfo(
                "norsavan:preview_call",
                "com.android.incallui",
                CallTakeoverDetector.TYPE_SYSTEM_PHONE,
                "系统来电（模拟预览）",
                "林小夏",
                "上海 移动 · 卡1",
                0xFF22C55E,
                false,
                null, null, null, null, null);
        showCallTakeoverOnMain(demo, true);
    }

    public void onIncomingCall(CallTakeoverDetector.CallInfo info) {
        if (info == null) return;
        mainHandler.post(() -> showCallTakeoverOnMain(info, false));
    }

    /**
     * Previews ignore real call endings. A null key ends whatever call is showing; a key that
     * differs from the shown call is ignored.
     */
    public void onCallEnded(String sbnKey, String reason) {
        mainHandler.post(() -> {
            if (activeCallView == null || activeCallInfo == null) return;
            if (isCallPreviewSession) return;
            if (sbnKey != null && !sbnKey.equals(activeCallInfo.sbnKey)) return;
            dismissCallOverlay(reason != null ? reason : "ended");
        });
    }

    /**
     * Only an upside-down cover angle is kept; 0, 90 and 270 all map to 0, so the call view is
     * never shown sideways.
     */
    private static int toVerticalCallDeg(int coverDeg) {

        return (coverDeg == 180) ? 180 : 0;
    }

    /**
     * Previews bypass both the enable switch and the fold check.
     */
    private void showCallTakeoverOnMain(CallTakeoverDetector.CallInfo info,
                                        boolean isPreview) {
        HaloConfig cfg = this.config != null ? this.config : new HaloConfig();
        if (!isPreview && !cfg.callTakeoverEnabled) return;

        if (!isPreview && !FoldedSensorGuard.isFolded(sysuiCtx)) {
            XposedBridge.log(TAG + ": [CALL] skipped (phone unfolded) " + info.sourceLabel);
            return;
        }

        // Same call posted again: refresh the existing view instead of recreating it.
        if (activeCallView != null && activeCallInfo != null) {
            // Only the avatar is re-supplied on refresh; the other images are passed as null.
            if (info.sbnKey.equals(activeCallInfo.sbnKey)) {
                activeCallInfo = info;
                Bitmap freshAvatar = loadIconBitmapSafely(info.largeIcon);
                activeCallView.bindCall(info, null, freshAvatar, null, null);
                return;
            }
        }

        // A halo is dismissed before the call view is added, and triggers are ignored while the
        // call view exists, so the call always has the screen.
        if (activeView != null) {
            dismissOverlay(false);
        }
        if (activeCallView != null) {
            dismissCallOverlay("replaced_by_new_call");
        }

        // Unlike the halo, the call window uses the SystemUI context's window manager rather than
        // a default-display context.
        WindowManager wm = (WindowManager) sysuiCtx.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return;

        CallTakeoverView view = new CallTakeoverView(sysuiCtx);
        view.setConfig(cfg);

        if (cfg.followRotationLock
                && FoldedSensorGuard.isSystemRotationLocked(sysuiCtx)) {
            view.setUprightDegrees(-1);
        } else {
            // A negative snapshot means no known angle and becomes 0. The tracker then forwards
            // only 0 and 180 to the current call view on the main looper.
            int snapshot = FoldedSensorGuard.getLastKnownCoverDeg();
            int vertical = snapshot < 0 ? 0 : toVerticalCallDeg(snapshot);
            view.setUprightDegrees(vertical);

            callUprightTracker = FoldedSensorGuard.registerUprightTracker(sysuiCtx, deg -> {
                if (deg == 0 || deg == 180) {
                    mainHandler.post(() -> {
                        CallTakeoverView cv = activeCallView;
                        if (cv != null) cv.setUprightDegrees(deg);
                    });
                }
            });
        }

        // The app icon, avatar, peek image and animation are all loaded before attach; each may be
        // null.
        final Bitmap appIcon = loadAppIconBitmap(sysuiCtx, info.packageName);
        final Bitmap avatar  = loadIconBitmapSafely(info.largeIcon);
        final Drawable petPeek = loadCallPeekPet(cfg);

        FluidAnimClip.CallAnimBundle fluid = loadCallAnimBundle(cfg);

        view.setCallActionListener(new CallTakeoverView.CallActionListener() {
            @Override public void onAccept() {
                // In a preview, both buttons just close the view; real calls go to the accept and
                // decline handlers.
                if (isPreview) {
                    dismissCallOverlay("preview_accept");
                } else {
                    handleCallAccept(info);
                }
            }
            @Override public void onDecline() {
                if (isPreview) {
                    dismissCallOverlay("preview_decline");
                } else {
                    handleCallDecline(info);
                }
            }
        });

        view.bindCall(info, appIcon, avatar, petPeek, fluid);

        // On failure the view and any tracker are released here, since no state was recorded for
        // dismissCallOverlay to clean up.
        if (!attachSystemOverlay(wm, view)) {
            XposedBridge.log(TAG + ": [CALL] failed to attach CallTakeoverView");
            view.stopAndRelease();
            if (callUprightTracker != null) {
                FoldedSensorGuard.unregisterTracker(sysuiCtx, callUprightTracker);
                callUprightTracker = null;
            }
            return;
        }

        activeCallWm = wm;
        activeCallView = view;
        activeCallInfo = info;
        isCallPreviewSession = isPreview;
        activeCallStartedAtMs = SystemClock.elapsedRealtime();

        // Hard limit: 25 s for a preview, 65 s for a real call.
        callWatchdogRunnable = () ->
                dismissCallOverlay(isPreview ? "preview_timeout" : "watchdog_65s");
        mainHandler.postDelayed(callWatchdogRunnable, isPreview ? 25_000L : 65_000L);

        if (!isPreview) {
            // Polls for unfolding and for the call leaving the ringing state; telephony counts only
            // once it has reported this call ringing, as a call from another calling app leaves it idle.
            callUnfoldPoller = new Runnable() {
                private boolean sawRinging;
                @Override public void run() {
                    if (activeCallView == null) return;
                    if (!FoldedSensorGuard.isFolded(sysuiCtx)) {

                        dismissCallOverlay("unfolded_to_inner_screen");
                        return;
                    }

                    // Telephony is consulted only after 1.2 s. A failed query gives -1 and is
                    // ignored. For example, once ringing has been seen, a later CALL_STATE_IDLE
                    // dismisses with reason telephony_state_ followed by that state's number.
                    long aliveMs = SystemClock.elapsedRealtime() - activeCallStartedAtMs;
                    if (aliveMs >= 1_200L) {
                        int callState = queryTelephonyCallState();
                        if (callState == TelephonyManager.CALL_STATE_RINGING) sawRinging = true;
                        if (sawRinging && callState != TelephonyManager.CALL_STATE_RINGING
                                && callState >= 0) {

                            dismissCallOverlay("telephony_state_" + callState);
                            return;
                        }
                    }
                    mainHandler.postDelayed(this, 400L);
                }
            };
            // The first poll runs 400 ms after attach.
            mainHandler.postDelayed(callUnfoldPoller, 400L);

            // Face unlock is held for 65 s to match the watchdog; any dismissal clears it earlier.
            // The screen is woken only if it is off.
            armFaceUnlockSuppression(65_000L);
            if (!isScreenInteractive()) {
                wakeUpScreenNative();
            }
        }
        XposedBridge.log(TAG + ": [CALL] CallTakeoverView attached (preview=" + isPreview
                + ", fluid=" + (fluid != null) + ") for " + info.sourceLabel);
    }

    /**
     * Choices used when the configured action is random or unset; one is drawn uniformly per call.
     */
    private static final String[] CALL_ACTION_IDS = {
            "call_peek", "call_handset", "call_dance"
    };
    private static final Random sCallRand = new Random();

    /**
     * The pack comes from the call role id when set, else from the halo pack id up to its first
     * underscore, else the default; for example gemini_star becomes gemini. An id starting with an
     * underscore is kept whole. When loading returns null, the default pair is tried once, and any
     * throw gives null.
     */
    private FluidAnimClip.CallAnimBundle loadCallAnimBundle(HaloConfig cfg) {
        try {
            String packId = "gemini";
            String actionId = "random";
            if (cfg != null) {
                if (cfg.callRoleId != null && !cfg.callRoleId.isEmpty()) {
                    packId = cfg.callRoleId;
                } else if (cfg.packId != null && !cfg.packId.isEmpty()) {

                    // The role id is the pack id up to its first underscore.
                    packId = cfg.packId;
                    int us = packId.indexOf('_');
                    if (us > 0) packId = packId.substring(0, us);
                }
                if (cfg.callActionId != null && !cfg.callActionId.isEmpty()) {
                    actionId = cfg.callActionId;
                }
            }
            if ("random".equals(actionId)) {
                actionId = CALL_ACTION_IDS[sCallRand.nextInt(CALL_ACTION_IDS.length)];
            }
            FluidAnimClip.CallAnimBundle bundle =
                    FluidAnimClip.loadCall(sysuiCtx, packId, actionId);

            if (bundle == null) {
                bundle = FluidAnimClip.loadCall(sysuiCtx, "gemini", "call_peek");
            }
            return bundle;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns -1 when the service is missing or the query throws, so callers can tell failure from
     * a real state.
     */
    private int queryTelephonyCallState() {
        try {
            TelephonyManager tm =
                    (TelephonyManager)
                            sysuiCtx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return -1;

            return tm.getCallState();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * The overlay is dismissed first. Accept then tries, in order, the notification's accept
     * intent, TelecomManager for the system phone, then the content intent and the full-screen
     * intent.
     */
    private void handleCallAccept(CallTakeoverDetector.CallInfo info) {
        XposedBridge.log(TAG + ": [CALL] user tapped ACCEPT (" + info.sourceLabel + ")");
        dismissCallOverlay("user_accept");

        if (info.acceptIntent != null) {
            sendPendingIntentSafely(info.acceptIntent, "acceptIntent");
            return;
        }

        if (info.callType == CallTakeoverDetector.TYPE_SYSTEM_PHONE) {
            invokeTelecomMethod("acceptRingingCall");
            return;
        }

        if (info.contentIntent != null) {
            sendPendingIntentSafely(info.contentIntent, "contentIntent_fallback");
        } else if (info.fullScreenIntent != null) {
            sendPendingIntentSafely(info.fullScreenIntent, "fullScreenIntent_fallback");
        } else {
            XposedBridge.log(TAG + ": [CALL] WARN no accept/content PendingIntent available");
        }
    }

    /**
     * Same order as accept, but the fallbacks only open the calling app so the user can decline
     * there.
     */
    private void handleCallDecline(CallTakeoverDetector.CallInfo info) {
        XposedBridge.log(TAG + ": [CALL] user tapped DECLINE (" + info.sourceLabel + ")");
        dismissCallOverlay("user_decline");

        if (info.declineIntent != null) {

            sendPendingIntentSafely(info.declineIntent, "declineIntent");
            return;
        }

        if (info.callType == CallTakeoverDetector.TYPE_SYSTEM_PHONE) {

            invokeTelecomMethod("endCall");
            return;
        }

        if (info.contentIntent != null) {
            sendPendingIntentSafely(info.contentIntent, "decline_open_native");
        } else if (info.fullScreenIntent != null) {
            sendPendingIntentSafely(info.fullScreenIntent, "decline_open_fsi");
        }
    }

    /**
     * Safe to call repeatedly: timers and tracker are always cancelled and state is cleared, and
     * face-unlock suppression is dropped even when no view is showing.
     */
    private void dismissCallOverlay(String reason) {
        if (callWatchdogRunnable != null) {
            mainHandler.removeCallbacks(callWatchdogRunnable);
            callWatchdogRunnable = null;
        }
        if (callUnfoldPoller != null) {
            mainHandler.removeCallbacks(callUnfoldPoller);
            callUnfoldPoller = null;
        }
        if (callUprightTracker != null) {
            FoldedSensorGuard.unregisterTracker(sysuiCtx, callUprightTracker);
            callUprightTracker = null;
        }
        WindowManager wm = activeCallWm;
        CallTakeoverView view = activeCallView;
        activeCallWm = null;
        activeCallView = null;
        activeCallInfo = null;
        isCallPreviewSession = false;
        activeCallStartedAtMs = 0L;

        clearFaceUnlockSuppression();
        if (view == null) return;
        XposedBridge.log(TAG + ": [CALL] dismissing CallTakeoverView reason=" + reason);
        try { view.stopAndRelease(); } catch (Throwable ignored) {}
        if (wm != null) {
            try { wm.removeViewImmediate(view); } catch (Throwable ignored) {}
        }
    }

    /**
     * On Android 14 and later, the send carries options allowing a background activity start, set
     * by reflection and skipped if unavailable. If any send throws, one plain send is tried and
     * its failure is ignored.
     */
    private void sendPendingIntentSafely(PendingIntent pi, String label) {
        if (pi == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ActivityOptions opts = ActivityOptions.makeBasic();
                try {
                    Method m = ActivityOptions.class.getMethod(
                            "setPendingIntentBackgroundActivityStartMode", int.class);
                    m.invoke(opts, ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                } catch (Throwable ignored) {}
                pi.send(sysuiCtx, 0, null, null, null, null, opts.toBundle());
            } else {
                pi.send();
            }
            XposedBridge.log(TAG + ": [CALL] sent " + label + " OK");
        } catch (Throwable t) {
            XposedBridge.log(TAG + ": [CALL] send " + label + " failed: " + t);
            try { pi.send(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Looks up a no-argument TelecomManager method by name; any failure, including one thrown
     * inside the call, is logged and nothing else is tried.
     */
    private void invokeTelecomMethod(String methodName) {
        try {
            TelecomManager tm = (TelecomManager)
                    sysuiCtx.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) return;
            Method m = TelecomManager.class.getMethod(methodName);
            m.invoke(tm);
            XposedBridge.log(TAG + ": [CALL] TelecomManager." + methodName + " OK");
        } catch (Throwable t) {
            XposedBridge.log(TAG + ": [CALL] TelecomManager." + methodName + " failed: " + t);
        }
    }

    /**
     * The configured pack's peek image first, then the same file from a fixed fallback pack; null
     * when neither yields a drawable or the lookup throws.
     */
    private Drawable loadCallPeekPet(HaloConfig cfg) {
        try {
            CharacterPackManager.CharacterPack pack =
                    CharacterPackManager.findPack(sysuiCtx, cfg, cfg != null ? cfg.packId : null);
            if (pack != null) {
                Drawable d = CharacterPackManager.loadAnimatedDrawable(
                        sysuiCtx, pack,
                        "edge_left_peek.webp");
                if (d != null) return d;
            }
            CharacterPackManager.CharacterPack fallbackPack =
                    CharacterPackManager.findPack(sysuiCtx, cfg, "gemini_star");
            if (fallbackPack != null) {
                return CharacterPackManager.loadAnimatedDrawable(
                        sysuiCtx, fallbackPack,
                        "edge_left_peek.webp");
            }
        } catch (Throwable t) {
            XposedBridge.log(TAG + ": [CALL] loadCallPeekPet failed: " + t);
        }
        return null;
    }

    /**
     * A bitmap-backed icon is returned as is; other drawables are drawn at their intrinsic size
     * but at least 128 px per side, so a 48 x 48 vector, or one reporting -1, becomes 128 x 128.
     */
    private Bitmap loadIconBitmapSafely(Icon ic) {
        if (ic == null) return null;
        try {
            Drawable d = ic.loadDrawable(sysuiCtx);
            if (d == null) return null;
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
                return ((BitmapDrawable) d).getBitmap();
            }
            int w = Math.max(128, d.getIntrinsicWidth());
            int h = Math.max(128, d.getIntrinsicHeight());
            Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            d.setBounds(0, 0, w, h);
            d.draw(c);
            return bm;
        } catch (Throwable ignored) {
            return null;
        }
    }

}
