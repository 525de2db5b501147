/*
 * End-to-end tests that start the module through its entry and drive it with ModuleStart helpers:
 * broadcasts, posted and removed notifications, clock advances, touches and PendingIntent checks.
 * Before each test the day config is synced and the screen is turned off and locked, the state in
 * which halos show. Overlays are read back by class name, so each test asserts which views are up
 * after each event. The tests cover halo display and skip rules, call takeover and its end,
 * permission-guarded broadcasts, previews, and config sync from the app.
 */
package com.norsavan.app.xposed;

import static com.norsavan.app.xposed.ModuleStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.norsavan.app.core.HaloConfig;
import com.norsavan.app.engine.CharacterPackManager;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The module's jobs, started through its entry as LSPosed would start it. */
@RunWith(RobolectricTestRunner.class)
public class ModuleJobsTest {

    private Application app;
    /**
     * The SystemUI application that startModule returns, used to read the config cache on the
     * SystemUI side.
     */
    private SystemUiApplication sysui;

    @Before
    public void start() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        sysui = startModule();
        broadcast(new Intent("com.norsavan.ACTION_SYNC_CONFIG").putExtra("config_json", DAY_CONFIG));
        screenOffAndLocked();
    }

    /**
     * Config changes go through the same sync broadcast the app sends, carrying the JSON as
     * config_json.
     */
    private void sync(String json) {
        broadcast(new Intent("com.norsavan.ACTION_SYNC_CONFIG").putExtra("config_json", json));
    }

    /** Draws the takeover, presses the button that sends {@code from}, slides to {@code to}'s and lifts. */
    private void press(String from, String to) throws Exception {
        View view = overlay();
        assertTrue(drawsOverBlack(view));
        // Down lands on the first button's centre, the move at 25 ms and the up at 50 ms land on
        // the second's, and idle then runs the work the view posted.
        float[] a = centre(view, from), b = centre(view, to);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a[0], a[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 25, MotionEvent.ACTION_MOVE, b[0], b[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, b[0], b[1], 0));
        idle();
    }

    /** Taps the centre of the button that sends {@code action}. */
    private void tap(String action) throws Exception {
        // A press that starts and ends on the same button must close every overlay and send that
        // button's PendingIntent.
        press(action, action);
        assertEquals(action, Collections.emptyList(), overlays());
        assertNotNull(action + " reached the call's PendingIntent", sent(action));
    }

    /** Centre of the takeover's button that sends {@code action}. */
    private static float[] centre(View view, String action) throws Exception {
        // answer maps to the acc fields and every other action to dec, read by reflection, so
        // renaming accBtnX, accBtnY, decBtnX or decBtnY in the view breaks these tests.
        String prefix = action.equals("answer") ? "acc" : "dec";
        return new float[] {field(view, prefix + "BtnX"), field(view, prefix + "BtnY")};
    }

    private static float field(View view, String name) throws Exception {
        // getDeclaredField searches only the view's own class, and getFloat requires the field to
        // be a float.
        java.lang.reflect.Field f = view.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getFloat(view);
    }

    /** Whether a frame of the view holds anything but its black background. */
    private static boolean drawsOverBlack(View view) {
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        // Only every third pixel on both axes is checked, which keeps the scan quick.
        for (int y = 0; y < frame.getHeight(); y += 3) {
            for (int x = 0; x < frame.getWidth(); x += 3) {
                if (frame.getPixel(x, y) != Color.BLACK) return true;
            }
        }
        return false;
    }

    @Test
    public void entryInitialisesControllerAndHandsOnModuleApk() {
        // After startModule the controller already exists, so ensureInit without a context returns
        // it.
        assertNotNull(SystemUiOverlayController.ensureInit(null));
        // From SystemUI the packs come only from the module APK whose path zygote init handed on.
        assertEquals("gemini_star", CharacterPackManager.findPack(sysui, null, "gemini_star").id);
    }

    @Test
    public void appNotificationRaisesHaloOnFoldedLockedCoverScreenUntilItEnds() throws Throwable {
        // A notification from any app raises the halo at once; it draws by 1200 ms and is gone 13
        // s later.
        post(appNotification("com.tencent.mm", 1));
        assertEquals(List.of("HaloRenderView"), overlays());
        advance(1_200);
        assertTrue("halo and pet drawn over black", drawsOverBlack(overlay()));
        advance(13_000);
        assertEquals(Collections.emptyList(), overlays());
    }

    @Test
    public void haloSkipRules() throws Throwable {
        // Night mode is turned off in these first syncs so that only the rule under test can skip
        // the halo.
        sync("{\"nightModeEnabled\":false,\"mode\":0}");
        post(appNotification("com.a", 1));
        assertEquals("mode off", Collections.emptyList(), overlays());

        sync("{\"nightModeEnabled\":false,\"filterEnabled\":true,\"allowedPackages\":[\"com.ok\"]}");
        post(appNotification("com.blocked", 2));
        assertEquals("filtered", Collections.emptyList(), overlays());

        // The window runs from one minute before now to two minutes after: at 00:00 the minute is
        // 0, giving start 1439 and end 2, a window that wraps midnight; night mode stays on by
        // default.
        java.util.Calendar now = java.util.Calendar.getInstance();
        int minute = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE);
        sync("{\"nightStartMinutes\":" + (minute + 1439) % 1440 + ",\"nightEndMinutes\":" + (minute + 2) % 1440 + "}");
        post(appNotification("com.night", 3));
        assertEquals("night", Collections.emptyList(), overlays());

        sync(DAY_CONFIG);
        // The priority interruption filter stands in for do not disturb and is set back to all
        // afterwards so later cases are unaffected.
        app.getSystemService(NotificationManager.class).setInterruptionFilter(
                NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        post(appNotification("com.dnd", 5));
        assertEquals("do not disturb", Collections.emptyList(), overlays());
        app.getSystemService(NotificationManager.class).setInterruptionFilter(
                NotificationManager.INTERRUPTION_FILTER_ALL);

        // Inner screen qualifiers make the device read as unfolded; the cover size is restored
        // before the next case.
        RuntimeEnvironment.setQualifiers("w900dp-h1000dp-xxhdpi");
        post(appNotification("com.unfolded", 6));
        assertEquals("unfolded", Collections.emptyList(), overlays());
        RuntimeEnvironment.setQualifiers("w320dp-h470dp-mdpi");

        post(appNotification("com.first", 7));
        // The halo is dismissed by a click with the screen interactive; a notification 1 s later
        // shows nothing, while one 9 s after the click shows again, and the extra 13 s lets that
        // halo end.
        shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIsInteractive(true);
        overlay().performClick();
        idle();
        advance(1_000);
        post(appNotification("com.again", 8));
        assertEquals("user dismissed", Collections.emptyList(), overlays());
        advance(8_000);
        post(appNotification("com.later", 9));
        assertEquals(List.of("HaloRenderView"), overlays());
        advance(13_000);

        // With the keyguard unlocked no halo shows.
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(false);
        advance(1_000);
        post(appNotification("com.unlocked", 4));
        assertEquals("unlocked", Collections.emptyList(), overlays());
    }

    @Test
    public void ringingCallTakesOverAndItsRemovalDismisses() throws Throwable {
        // sent looks calls up by intent action, so each button gets its own action and request
        // code.
        PendingIntent answer = PendingIntent.getBroadcast(app, 1, new Intent("answer"), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent decline = PendingIntent.getBroadcast(app, 2, new Intent("decline"), PendingIntent.FLAG_IMMUTABLE);
        android.service.notification.StatusBarNotification call = ringingCall(answer, decline);
        post(call);
        assertEquals(List.of("CallTakeoverView"), overlays());
        // faceUnlockListens reads the result of the shouldListenForFace hook, which returns false
        // while the takeover suppresses it.
        assertFalse("face unlock held off during the takeover", faceUnlockListens());
        // A press that begins on decline and slides to answer must send nothing and keep the
        // takeover up.
        press("decline", "answer");
        assertNull("a press that began on decline answers nothing", sent("answer"));
        assertEquals(List.of("CallTakeoverView"), overlays());
        // Each tap ends the takeover, so the same notification is posted again to raise it for the
        // next step.
        tap("answer");
        post(call);
        tap("decline");
        post(call);
        assertEquals(List.of("CallTakeoverView"), overlays());

        // While a call takes over, an app notification raises no halo.
        post(appNotification("com.tencent.mm", 5));
        assertEquals("no halo over a call", List.of("CallTakeoverView"), overlays());

        // Removing the call notification goes through the removal hook and ends the takeover, and
        // face unlock listens again.
        remove(call);
        assertEquals(Collections.emptyList(), overlays());
        assertTrue(faceUnlockListens());

        // Telephony ends a call it reported ringing, and leaves alone one it never saw.
        post(call);
        // Two seconds of ringing let telephony report the call; its idle state then ends the
        // takeover within 1 s.
        advance(2_000);
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setCallState(
                android.telephony.TelephonyManager.CALL_STATE_IDLE);
        advance(1_000);
        assertEquals(Collections.emptyList(), overlays());
        // The call is removed and posted again while telephony already reads idle, so it counts as
        // one telephony never saw.
        remove(call);
        post(call);
        advance(2_000);
        assertEquals("call from another calling app", List.of("CallTakeoverView"), overlays());
    }

    @Test
    public void broadcastsReachTheController() throws Throwable {
        // An app without the module's permission can neither restart SystemUI nor change its config.
        shadowOf(app).denyPermissions(CONTROL_PERMISSION);
        // Without the permission the restart broadcast gets no acknowledgement and the sync leaves
        // the SystemUI cache's mode unchanged.
        broadcast(new Intent("com.norsavan.ACTION_RESTART_SYSUI"));
        assertNull(sent("com.norsavan.ACTION_RESTART_ACK"));
        sync("{\"mode\":0}");
        assertNotEquals(0, HaloConfig.loadSysUiCache(sysui).mode);
        shadowOf(app).grantPermissions(CONTROL_PERMISSION);

        // The pong is aimed at the companion app's package and reports SystemUI ready.
        broadcast(new Intent("com.norsavan.ACTION_PING"));
        Intent pong = sent("com.norsavan.ACTION_PONG");
        assertEquals("io.github.jalmetec.norsavan", pong.getPackage());
        assertTrue(pong.getBooleanExtra("sysui_ready", false));

        broadcast(new Intent("com.norsavan.ACTION_RESTART_SYSUI"));
        assertEquals("io.github.jalmetec.norsavan", sent("com.norsavan.ACTION_RESTART_ACK").getPackage());

        // With the permission granted the same sync now writes mode 0 into the SystemUI cache.
        sync("{\"mode\":0}");
        assertEquals(0, HaloConfig.loadSysUiCache(sysui).mode);

        // A preview shows even with the halo off, and with the screen on and unlocked.
        broadcast(new Intent("com.norsavan.ACTION_PREVIEW"));
        assertEquals(List.of("HaloRenderView"), overlays());
        // A burst demo preview keeps the halo up past 1500 ms.
        broadcast(new Intent("com.norsavan.ACTION_PREVIEW").putExtra("burst_demo", true));
        advance(1_500);
        assertEquals(List.of("HaloRenderView"), overlays());

        // A call preview shows the takeover, which closes on its own by 26 s.
        broadcast(new Intent("com.norsavan.ACTION_PREVIEW_CALL"));
        assertEquals(List.of("CallTakeoverView"), overlays());
        advance(26_000);
        assertEquals(Collections.emptyList(), overlays());
    }

    @Test
    public void appConfigSyncsToSystemUi() throws Throwable {
        // saveAndSync stores the config on the app side and, after idle, reaches SystemUI, where
        // mode 0 keeps the posted notification from raising a halo.
        HaloConfig cfg = HaloConfig.load(app);
        cfg.mode = 0;
        cfg.saveAndSync(app);
        idle();
        assertEquals(0, HaloConfig.load(app).mode);
        post(appNotification("com.a", 1));
        assertEquals(Collections.emptyList(), overlays());
    }
}
