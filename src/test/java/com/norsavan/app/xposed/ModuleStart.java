/*
 * The start: does LSPosed's part on the Robolectric host and prints what the module does. It
 * reads assets/xposed_init from the built module APK, creates the entry, runs zygote init with the
 * APK's path and the load of com.android.systemui, starts SystemUI's application, then delivers
 * what a user would cause. The tests start the module through the same steps.
 */
package com.norsavan.app.xposed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.android.keyguard.KeyguardUpdateMonitor;
import com.android.systemui.statusbar.NotificationListener;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleStart {

    public static final File MODULE_APK = new File("target/norsavan.apk");
    /** The module app's signature permission, which senders to SystemUI's receiver need. */
    public static final String CONTROL_PERMISSION = "io.github.jalmetec.norsavan.permission.CONTROL";
    /** Night mode off, so that the start shows the same at any hour. */
    public static final String DAY_CONFIG = "{\"nightModeEnabled\":false}";

    /** SystemUI's application: the host's context under SystemUI's package name. */
    public static final class SystemUiApplication extends Application {
        public SystemUiApplication(Context base) { attachBaseContext(base); }
        @Override public String getPackageName() { return "com.android.systemui"; }
        @Override public Context getApplicationContext() { return this; }
    }

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(ModuleStart.class).wasSuccessful() ? 0 : 1);
    }

    /** LSPosed's part: entry from xposed_init, zygote init, SystemUI's load and its start. */
    public static SystemUiApplication startModule() throws Throwable {
        newProcess();
        String entryName;
        try (ZipFile apk = new ZipFile(MODULE_APK);
             InputStream in = apk.getInputStream(apk.getEntry("assets/xposed_init"))) {
            entryName = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        Object entry = Class.forName(entryName).getDeclaredConstructor().newInstance();
        IXposedHookZygoteInit.StartupParam startup = new IXposedHookZygoteInit.StartupParam();
        startup.modulePath = MODULE_APK.getAbsolutePath();
        ((IXposedHookZygoteInit) entry).initZygote(startup);
        XC_LoadPackage.LoadPackageParam load = new XC_LoadPackage.LoadPackageParam();
        load.packageName = "com.android.systemui";
        load.classLoader = ModuleStart.class.getClassLoader();
        ((IXposedHookLoadPackage) entry).handleLoadPackage(load);
        // The start's broadcasts come from the module app, which holds its own permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CONTROL_PERMISSION);
        SystemUiApplication sysui = new SystemUiApplication(RuntimeEnvironment.getApplication());
        XposedBridge.invokeHooked(Application.class.getMethod("onCreate"), sysui);
        // The host's clock starts near zero; a phone has been up for a while.
        advance(60_000);
        return sysui;
    }

    /** Each start is a new SystemUI process: no hook, controller or sensor state is left over. */
    private static void newProcess() throws ReflectiveOperationException {
        Field hooks = XposedBridge.class.getDeclaredField("HOOKS");
        hooks.setAccessible(true);
        ((java.util.Map<?, ?>) hooks.get(null)).clear();
        Field instance = SystemUiOverlayController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (String name : new String[] {"sHingeRegistered", "sOrientationMonitorRegistered"}) {
            Field f = com.norsavan.app.core.FoldedSensorGuard.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, false);
        }
    }

    /** A folded phone, screen off and locked, as the cover screen is when a notification comes. */
    public static void screenOffAndLocked() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    }

    public static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    public static void post(StatusBarNotification sbn) throws Throwable {
        XposedBridge.invokeHooked(NotificationListener.class.getMethod("onNotificationPosted",
                StatusBarNotification.class, NotificationListenerService.RankingMap.class),
                new NotificationListener(), sbn, null);
        idle();
    }

    public static void remove(StatusBarNotification sbn) throws Throwable {
        XposedBridge.invokeHooked(NotificationListener.class.getMethod("onNotificationRemoved",
                StatusBarNotification.class, NotificationListenerService.RankingMap.class, int.class),
                new NotificationListener(), sbn, null, 1);
        idle();
    }

    public static boolean faceUnlockListens() throws Throwable {
        return (Boolean) XposedBridge.invokeHooked(
                KeyguardUpdateMonitor.class.getMethod("shouldListenForFace"), new KeyguardUpdateMonitor());
    }

    public static StatusBarNotification appNotification(String pkg, int id) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setContentTitle("Lin").setContentText("Dinner at seven?").build();
        return sbn(pkg, id, n);
    }

    /** A ringing call from the phone app, with answer and decline actions. */
    public static StatusBarNotification ringingCall(PendingIntent answer, PendingIntent decline) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        Notification n = new Notification.Builder(app, "call")
                .setCategory(Notification.CATEGORY_CALL)
                .setContentTitle("Lin Xiaoxia").setContentText("Incoming call")
                .addAction(new Notification.Action.Builder(null, "Answer", answer).build())
                .addAction(new Notification.Action.Builder(null, "Decline", decline).build())
                .build();
        return sbn("com.android.incallui", 7, n);
    }

    public static StatusBarNotification sbn(String pkg, int id, Notification n) {
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, n,
                UserHandle.getUserHandleForUid(Process.myUid()), null, System.currentTimeMillis());
    }

    /** The windows the module has added, in the order added. */
    private static List<View> overlayViews() {
        List<View> out = new ArrayList<>();
        WindowManagerGlobal wmg = WindowManagerGlobal.getInstance();
        for (String name : wmg.getViewRootNames()) {
            if (name.startsWith("NorsaVanOverlay")) out.add(wmg.getRootView(name));
        }
        return out;
    }

    /** Class names of the windows the module has added. */
    public static List<String> overlays() {
        List<String> out = new ArrayList<>();
        for (View v : overlayViews()) out.add(v.getClass().getSimpleName());
        return out;
    }

    /** The window the module has added last. */
    public static View overlay() {
        List<View> views = overlayViews();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /** The last broadcast the host has seen with this action. */
    public static Intent sent(String action) {
        Intent found = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) found = i;
        }
        return found;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void print(String what) {
        System.out.println("[start] " + what + " -> overlays " + overlays());
    }

    @Test
    public void start() throws Throwable {
        SystemUiApplication sysui = startModule();
        broadcast(new Intent("com.norsavan.ACTION_SYNC_CONFIG").putExtra("config_json", DAY_CONFIG));
        screenOffAndLocked();
        print("module started in " + sysui.getPackageName());

        post(appNotification("com.tencent.mm", 1));
        print("app notification from com.tencent.mm");
        advance(13_000);
        print("13 s later");

        Application app = RuntimeEnvironment.getApplication();
        PendingIntent answer = PendingIntent.getBroadcast(app, 1, new Intent("answer"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent decline = PendingIntent.getBroadcast(app, 2, new Intent("decline"), PendingIntent.FLAG_IMMUTABLE);
        StatusBarNotification call = ringingCall(answer, decline);
        post(call);
        print("ringing call from com.android.incallui; face unlock listens=" + faceUnlockListens());
        remove(call);
        print("call notification removed; face unlock listens=" + faceUnlockListens());

        broadcast(new Intent("com.norsavan.ACTION_PING"));
        Intent pong = sent("com.norsavan.ACTION_PONG");
        System.out.println("[start] PONG sent to " + pong.getPackage()
                + " sysui_ready=" + pong.getBooleanExtra("sysui_ready", false));
        broadcast(new Intent("com.norsavan.ACTION_PREVIEW").putExtra("burst_demo", true));
        print("ACTION_PREVIEW burst_demo");
        advance(13_000);
        broadcast(new Intent("com.norsavan.ACTION_PREVIEW_CALL"));
        print("ACTION_PREVIEW_CALL");
        advance(26_000);
        print("26 s later");
    }
}
