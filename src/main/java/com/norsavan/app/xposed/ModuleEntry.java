/*
 * Xposed entry, named in assets/xposed_init. Zygote init hands the module APK path to
 * CharacterPackManager. In com.android.systemui only, it starts SystemUiOverlayController with
 * SystemUI's application, routes the notification listener's posted and removed notifications
 * through CallTakeoverDetector to the controller, and answers SystemUI's face-unlock check with
 * "don't listen" while the controller suppresses it.
 */
package com.norsavan.app.xposed;

import android.content.Context;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.norsavan.app.core.CallTakeoverDetector;
import com.norsavan.app.engine.CharacterPackManager;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Xposed calls initZygote once while zygote starts and handleLoadPackage for each package loaded
 * after that; only SystemUI gets hooks, and each hook hands its work to static methods of
 * SystemUiOverlayController or CallTakeoverDetector.
 */
public final class ModuleEntry implements IXposedHookZygoteInit, IXposedHookLoadPackage {

    private static final String SYSTEMUI = "com.android.systemui";

    @Override
    public void initZygote(StartupParam startupParam) {
        // Runs in zygote before any handleLoadPackage call, so pack lookups made later inside
        // SystemUI already know which APK to read.
        CharacterPackManager.setModuleApkPath(startupParam.modulePath);
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        if (!SYSTEMUI.equals(lpparam.packageName)) return;
        // Hooks resolve SystemUI's classes by name, so they need SystemUI's own class loader
        // rather than the module's.
        ClassLoader cl = lpparam.classLoader;

        // The hook runs after the base Application.onCreate returns, so the controller gets a
        // created application context; the hooks below pass null to ensureInit and check for a
        // null controller.
        XposedHelpers.findAndHookMethod("android.app.Application", cl, "onCreate",
                new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        SystemUiOverlayController.ensureInit((Context) param.thisObject);
                    }
                });

        // The parameter types must match the listener's method exactly; if a lookup fails,
        // findAndHookMethod throws and the hooks after it in this method are never placed.
        XposedHelpers.findAndHookMethod("com.android.systemui.statusbar.NotificationListener", cl,
                "onNotificationPosted", StatusBarNotification.class,
                NotificationListenerService.RankingMap.class,
                new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        onPosted((StatusBarNotification) param.args[0]);
                    }
                });

        // This is the removal overload with an extra int reason; only removals from system phone
        // packages end a takeover, passing the notification key and the tag removed.
        XposedHelpers.findAndHookMethod("com.android.systemui.statusbar.NotificationListener", cl,
                "onNotificationRemoved", StatusBarNotification.class,
                NotificationListenerService.RankingMap.class, int.class,
                new XC_MethodHook() {
                    @Override protected void afterHookedMethod(MethodHookParam param) {
                        StatusBarNotification sbn = (StatusBarNotification) param.args[0];
                        SystemUiOverlayController c = SystemUiOverlayController.ensureInit(null);
                        if (c != null && sbn != null
                                && CallTakeoverDetector.isSystemPhonePackage(sbn.getPackageName())) {
                            c.onCallEnded(sbn.getKey(), "removed");
                        }
                    }
                });

        XposedHelpers.findAndHookMethod("com.android.keyguard.KeyguardUpdateMonitor", cl,
                "shouldListenForFace",
                new XC_MethodHook() {
                    // Runs before the original method: setResult(false) skips it and returns
                    // false, while with suppression off the original runs untouched.
                    @Override protected void beforeHookedMethod(MethodHookParam param) {
                        if (SystemUiOverlayController.isSuppressingFaceUnlock()) param.setResult(false);
                    }
                });
    }

    /**
     * Sorts each posted notification into one of three outcomes; anything the detector marks
     * neither ringing nor ended or active, including call notifications from other calling apps,
     * goes to the halo path as an ordinary notification.
     */
    private static void onPosted(StatusBarNotification sbn) {
        SystemUiOverlayController c = SystemUiOverlayController.ensureInit(null);
        if (c == null || sbn == null) return;
        CallTakeoverDetector.DetectionResult r = CallTakeoverDetector.inspect(sbn);
        if (r.kind == CallTakeoverDetector.KIND_INCOMING_RINGING) {
            c.onIncomingCall(r.info);
        } else if (r.kind == CallTakeoverDetector.KIND_CALL_ENDED_OR_ACTIVE) {
            c.onCallEnded(sbn.getKey(), "call_active_or_ended");
        } else {
            c.onRealNotification(sbn.getPackageName());
        }
    }
}
