/*
 * Robolectric unit tests for the rules under the module's jobs: how CallTakeoverDetector
 * classifies notifications, how HaloConfig parses, clamps, serialises and judges the night window,
 * how FoldedSensorGuard reads screen size qualifiers, and how CameraGeometry scales. Notifications
 * are wrapped as StatusBarNotifications through ModuleStart.sbn, and no test depends on another's
 * state.
 */
package com.norsavan.app.core;

import static org.junit.Assert.*;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.norsavan.app.xposed.ModuleStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the jobs rest on: call detection, config, fold state and camera geometry. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Every notification carries this content title, which the ringing case expects back as the
     * caller name.
     */
    private Notification.Builder builder() {
        return new Notification.Builder(app, "c").setContentTitle("Lin");
    }

    @Test
    public void detectorTellsRingingFromEndedOtherPackageAndNoSignal() {
        // FLAG_IMMUTABLE is required on recent API levels; assertSame below checks the detector
        // hands back this very intent object.
        PendingIntent answer = PendingIntent.getBroadcast(app, 1, new Intent("a"), PendingIntent.FLAG_IMMUTABLE);
        // A system call package plus an Answer action makes it ringing; the content text Video
        // call is what sets isVideo.
        CallTakeoverDetector.DetectionResult ringing = CallTakeoverDetector.inspect(ModuleStart.sbn(
                "com.android.incallui", 1, builder().setContentText("Video call")
                        .addAction(new Notification.Action.Builder(null, "Answer", answer).build()).build()));
        assertEquals(CallTakeoverDetector.KIND_INCOMING_RINGING, ringing.kind);
        assertSame(answer, ringing.info.acceptIntent);
        assertTrue(ringing.info.isVideo);
        assertEquals("Lin", ringing.info.callerName);

        // Both a call-category notification with this in-call text from the dialer and one using a
        // chronometer count as ended or active.
        Notification ongoing = builder().setCategory(Notification.CATEGORY_CALL).setContentText("通话中").build();
        assertEquals(CallTakeoverDetector.KIND_CALL_ENDED_OR_ACTIVE,
                CallTakeoverDetector.inspect(ModuleStart.sbn("com.android.dialer", 2, ongoing)).kind);
        Notification chrono = builder().setCategory(Notification.CATEGORY_CALL).setUsesChronometer(true).build();
        assertEquals(CallTakeoverDetector.KIND_CALL_ENDED_OR_ACTIVE,
                CallTakeoverDetector.inspect(ModuleStart.sbn("com.android.incallui", 3, chrono)).kind);

        // The same call category from a package outside the system phone set gives KIND_NONE, as
        // does a system package with no call signal; null input still yields a result whose kind
        // can be read.
        Notification call = builder().setCategory(Notification.CATEGORY_CALL).build();
        assertEquals(CallTakeoverDetector.KIND_NONE,
                CallTakeoverDetector.inspect(ModuleStart.sbn("com.example.voip", 4, call)).kind);
        assertEquals(CallTakeoverDetector.KIND_NONE,
                CallTakeoverDetector.inspect(ModuleStart.sbn("com.android.incallui", 5, builder().build())).kind);
        assertEquals(CallTakeoverDetector.KIND_NONE, CallTakeoverDetector.inspect(null).kind);
    }

    @Test
    public void configDefaultsClampsAndRoundTrip() {
        // With no JSON every field keeps its default, with night mode, call takeover and fluid
        // clips all on.
        HaloConfig d = HaloConfig.fromJson(null);
        assertEquals("gemini_star", d.packId);
        assertTrue(d.nightModeEnabled && d.callTakeoverEnabled && d.useFluidAnim);
        // Out-of-range values clamp rather than fail: cycles 9 becomes 3, cooldown -4 becomes 0,
        // and night start 5000 becomes 1439, the last minute of the day.
        HaloConfig c = HaloConfig.fromJson("{\"cycles\":9,\"animCooldownSec\":-4,\"nightStartMinutes\":5000}");
        assertEquals(3, c.cycles);
        assertEquals(0, c.animCooldownSec);
        assertEquals(24 * 60 - 1, c.nightStartMinutes);
        // The allow-list survives a toJson and fromJson round trip unchanged, and a null package
        // is never allowed while the filter is on.
        c.filterEnabled = true;
        c.allowedPackages.add("com.ok");
        HaloConfig back = HaloConfig.fromJson(c.toJson());
        assertTrue(back.isPackageAllowed("com.ok"));
        assertFalse(back.isPackageAllowed("com.other"));
        assertFalse(back.isPackageAllowed(null));
        assertEquals(c.toJson(), back.toJson());
        // Unparsable JSON falls back to defaults, where the filter is off and any package passes.
        assertTrue(HaloConfig.fromJson("not json").isPackageAllowed("any"));
    }

    @Test
    public void nightWindowWrapsMidnight() {
        // The window 23:00 to 07:00 wraps midnight: minutes 60 and 1410 fall inside, 720 does not,
        // and the end minute 420 is excluded; equal start and end means an empty window, and
        // disabling night mode empties it too.
        HaloConfig c = new HaloConfig();
        c.nightStartMinutes = 23 * 60;
        c.nightEndMinutes = 7 * 60;
        assertTrue(c.isInNightWindow(60));
        assertTrue(c.isInNightWindow(23 * 60 + 30));
        assertFalse(c.isInNightWindow(12 * 60));
        assertFalse(c.isInNightWindow(7 * 60));
        c.nightEndMinutes = c.nightStartMinutes;
        assertFalse(c.isInNightWindow(23 * 60));
        c.nightModeEnabled = false;
        c.nightEndMinutes = 7 * 60;
        assertFalse(c.isInNightWindow(60));
    }

    /**
     * A 320 by 470 dp screen is the size read as the folded cover screen; the 900 by 1000 dp case
     * below is read as unfolded.
     */
    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void coverScreenSizeCountsAsFolded() {
        assertTrue(FoldedSensorGuard.isFolded(app));
    }

    @Test
    @Config(qualifiers = "w900dp-h1000dp-xxhdpi")
    public void innerScreenSizeCountsAsUnfolded() {
        assertFalse(FoldedSensorGuard.isFolded(app));
    }

    @Test
    public void cameraGeometryScalesWithTheScreen() {
        // The second screen is exactly twice the first, so its ring radius must be twice as large
        // within one pixel, with the ring centre inside the screen.
        CameraGeometry small = CameraGeometry.resolve(604, 696, null, 0, 0);
        CameraGeometry full = CameraGeometry.resolve(1208, 1392, null, 0, 0);
        assertEquals(full.ringRadius / 2f, small.ringRadius, 1f);
        assertTrue(full.cx1 > 0 && full.cx1 < 1208 && full.cy1 > 0 && full.cy1 < 1392);
    }
}
