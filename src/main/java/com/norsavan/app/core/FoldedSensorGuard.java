/*
 * Reads device sensors and one system setting without changing anything, and exposes static
 * helpers for fold state, rotation lock, screen-facing angle and pocket occlusion. Two listeners,
 * each registered at most once, keep volatile statics fresh: the orientation monitor and the hinge
 * monitor. The hinge angle feeds isFolded. The last known facing angle is shared by the continuous
 * monitor, the one-shot gravity sample and every upright tracker. One-shot routines register at
 * the fastest rate and pair the listener with a main-looper timeout; an AtomicBoolean lets
 * whichever finishes first unregister while the other does nothing. Until something reports, the
 * facing angle stays -1 and isFolded falls back to the display size.
 */
package com.norsavan.app.core;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 折叠机体感工具集（纯被动读数，不写系统）：
 *  - {@link #isFolded}：铰链角/屏幕尺寸判断是否封面态；
 *  - {@link #isSystemRotationLocked}：读取系统屏幕旋转是否锁定；
 *  - 屏面朝向角监听 / 单次采样、口袋遮挡单次检测。
 */
public final class FoldedSensorGuard {

    // ---- 屏面朝向角：被动监听 ----

    /** TYPE_DEVICE_ORIENTATION（用数值传入）。 */
    private static final int SENSOR_DEVICE_ORIENTATION = 27;

    /** 最近一次已知"屏面朝向"角度（0/90/180/270）。初始未知=-1。
     *  优先 TYPE_DEVICE_ORIENTATION；不可用时用重力/加速度向量推算兜底。 */
    private static volatile int sLastKnownSurfaceDeg = -1;
    /**
     * Set from registerListener's return value, so a failed registration leaves it false and a
     * later start call can try again; while true, sampleOrientationOnce skips its one-shot sample.
     */
    private static volatile boolean sOrientationMonitorRegistered = false;

    /**
     * 取最近一次已知屏面朝向角度（0/90/180/270）。未知=-1。
     */
    public static int getLastKnownCoverDeg() { return sLastKnownSurfaceDeg; }

    /**
     * 是否已锁定系统屏幕旋转（Settings.System.accelerometer_rotation=0）。
     */
    public static boolean isSystemRotationLocked(Context ctx) {
        // A null context and any lookup failure both count as unlocked; a missing setting defaults
        // to 0, which reads as locked.
        if (ctx == null) return false;
        try {
            return Settings.System.getInt(ctx.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * 启动方向监听：注册 DEVICE_ORIENTATION 监听，记录最近的屏面朝向角。
     */
    public static void startOrientationMonitor(Context ctx) {
        // The flag stops repeated calls from adding a second listener once one has registered
        // successfully.
        if (sOrientationMonitorRegistered || ctx == null) return;
        try {
            SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            if (sm == null) return;
            // Asks for the non-wake-up variant first; if there is no default sensor of this type,
            // the full sensor list is scanned instead.
            Sensor s = sm.getDefaultSensor(SENSOR_DEVICE_ORIENTATION, false);
            if (s == null) s = findSensorByType(sm, SENSOR_DEVICE_ORIENTATION);
            if (s == null) return; // 无朝向传感器
            SensorEventListener l = new SensorEventListener() {
                @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
                @Override public void onSensorChanged(SensorEvent event) {
                    if (event == null || event.values == null || event.values.length == 0) return;
                    // values[0] is a quadrant index 0..3, rounded to absorb float noise; for
                    // example 2.0 becomes 180 degrees, while out-of-range values are dropped so
                    // the last good angle stays.
                    int quadrant = Math.round(event.values[0]);
                    if (quadrant < 0 || quadrant > 3) return;
                    sLastKnownSurfaceDeg = quadrant * 90;
                }
            };
            sOrientationMonitorRegistered = sm.registerListener(l, s, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Throwable ignored) {}
    }

    /** 兜底：用重力向量在屏幕 XY 平面的投影算屏面朝向角（0/90/180/270）。
     *  只需四象限判定，不必精确到度。 */
    private static int computeFallbackSurfaceDeg(float gx, float gy) {
        // Only the X and Y components matter; a projection under 2.2 means the screen is close to
        // flat. For example gx=1 and gy=1.5 give about 1.8, so the method returns -1.
        double mag = Math.hypot(gx, gy);
        if (mag < 2.2) return -1;           // 重力在屏幕平面投影太小（接近平放）—— 无法判定朝向
        // atan2 takes x first, so the angle is measured from the +Y axis: gx=0, gy=9.8 gives 0;
        // gx=9.8, gy=0 gives 90; gx=-9.8 gives -90, which maps to 270; gy=-9.8 gives 180.
        double rad = Math.atan2(gx, gy);    // 重力在屏幕 XY 平面投影角
        double deg = Math.toDegrees(rad);
        // 按 ±45° 分区归到 0/90/180/270
        if (deg >= -45 && deg < 45) return 0;
        // Each sector includes its lower boundary, so exactly 45 maps to 90 and exactly -135 maps
        // to 270, while exactly 135 falls through to 180.
        if (deg >= 45 && deg < 135) return 90;
        if (deg >= -135 && deg < -45) return 270;
        return 180;
    }

    /**
     * 封面态下取一次重力/加速度做兜底朝向采样（SENSOR_DELAY_FASTEST，拿到有效样本后注销），
     * 用于没有持续朝向监听时的冷启动兜底。
     */
    public static void sampleOrientationOnce(Context ctx) {
        // A registered continuous monitor already keeps the angle fresh, and the sample is only
        // taken in the folded state.
        if (sOrientationMonitorRegistered || ctx == null) return; // 已有持续监听
        if (!isFolded(ctx)) return;
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) return;
        // The gravity sensor is preferred because it excludes linear acceleration; the raw
        // accelerometer is the fallback.
        Sensor accel = sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (accel == null) accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accel == null) return;
        // Shared by the listener and the timeout, so only the first of them unregisters.
        AtomicBoolean done = new AtomicBoolean(false);
        // 拿到有效样本后立即注销；220ms 超时也注销（防止监听泄漏）
        SensorEventListener l = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent event) {
                if (event == null || event.values == null || event.values.length < 3) return;
                int deg = computeFallbackSurfaceDeg(event.values[0], event.values[1]);
                if (deg < 0) return;
                // Each valid sample is written before the flag check, so an event that arrives
                // just before unregistration still updates the angle.
                sLastKnownSurfaceDeg = deg;
                if (done.compareAndSet(false, true)) {
                    try { sm.unregisterListener(this); } catch (Throwable ignored) {}
                }
            }
            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };
        boolean ok;
        try {
            ok = sm.registerListener(l, accel, SensorManager.SENSOR_DELAY_FASTEST);
        } catch (Throwable ignored) {
            return;
        }
        // When registration fails, no timeout is posted because there is nothing to unregister.
        if (!ok) return;
        // 220ms 内未拿到有效样本 → 强制注销
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // If a valid sample already arrived, compareAndSet fails and this runnable does
            // nothing.
            if (done.compareAndSet(false, true)) {
                try { sm.unregisterListener(l); } catch (Throwable ignored) {}
            }
        }, 220L);
    }

    // ---- 铰链角传感器（TYPE_HINGE_ANGLE=36）----

    private static volatile float sLastHingeAngle = -1f;   // 铰链角（度），-1=未初始化
    /**
     * Like the orientation flag, this follows the registration result, so a failure allows another
     * attempt.
     */
    private static volatile boolean sHingeRegistered = false;

    /** 启动铰链角监听（只注册一次）。 */
    public static void startHingeMonitor(Context ctx) {
        if (sHingeRegistered) return;
        try {
            // A null context throws here inside the try and is swallowed, leaving the monitor
            // unstarted.
            SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            if (sm == null) return;
            Sensor s = sm.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE);
            if (s == null) return;
            SensorEventListener l = new SensorEventListener() {
                @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
                @Override public void onSensorChanged(SensorEvent event) {
                    if (event == null || event.values == null || event.values.length < 1) return;
                    // Stored as-is in degrees; any value of 0 or more makes isFolded trust the
                    // hinge over the display size.
                    sLastHingeAngle = event.values[0];
                }
            };
            sHingeRegistered = sm.registerListener(l, s, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Throwable ignored) {}
    }

    /** 当前是否处于封面态。
     *   1. 有铰链角读数时：角度 < 32° 视为折叠；
     *   2. 否则按默认显示屏物理分辨率长边判断：0 < 长边 <= 1650 视为封面态。
     *  都拿不到时返回 false。 */
    public static boolean isFolded(Context ctx) {
        // Once the hinge listener has reported, a reading of 20 degrees counts as folded and 90
        // does not; before that, the sentinel -1 sends control to the display check.
        if (sLastHingeAngle >= 0) return sLastHingeAngle < 32f;
        try {
            DisplayManager dm = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);
            if (dm != null) {
                Display d = dm.getDisplay(Display.DEFAULT_DISPLAY);
                if (d != null) {
                    Point p = new Point();
                    d.getRealSize(p);
                    // Uses the longer side so rotation does not matter: 1080x2640 gives 2640 and
                    // counts as unfolded, a long side of 1066 counts as folded, and a 0x0 size
                    // returns false.
                    int big = Math.max(p.x, p.y);
                    // 长边 > 1650 px 视为展开态
                    return big > 0 && big <= 1650;
                }
            }
        } catch (Throwable ignored) {}
        // Reached when the display service or default display is missing, or when the lookup
        // threw.
        return false;
    }

    // ---- 口袋遮挡检测：单次读取接近传感器 ----

    /** 口袋遮挡检测结果回调。 */
    public interface PocketCheckCallback {
        /** true=被遮挡。150ms 内回调，监听随即注销。 */
        void onResult(boolean occluded);
    }
    // OEM 外屏接近传感器类型（包装值 / 原始值）
    private static final int SENSOR_OUTER_PROX_WRAP = 33171123;
    private static final int SENSOR_OUTER_PROX_RAW  = 33171124;
    // 原始值传感器读数 >= 此值视为遮挡
    private static final float RAW_NEAR_THRESHOLD = 850f;

    /**
     * Each early exit posts false on the main looper. After registration, the first reading and
     * the 150 ms timeout race on the done flag, so at most one of them reports.
     */
    public static void checkPocketOccludedOnce(Context ctx, PocketCheckCallback cb) {
        Handler mh = new Handler(Looper.getMainLooper());
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) { mh.post(() -> cb.onResult(false)); return; }

        // Later lookups are skipped once a higher-priority sensor is found, so at most one of the
        // three is non-null.
        Sensor wrapOuter = findSensorByType(sm, SENSOR_OUTER_PROX_WRAP);
        Sensor rawOuter  = (wrapOuter == null) ? findSensorByType(sm, SENSOR_OUTER_PROX_RAW) : null;
        Sensor system    = (wrapOuter != null || rawOuter != null) ? null : sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // 优先级：WRAP > RAW > system PROXIMITY
        Sensor picked;
        // The raw sensor is judged by a reading at or above its threshold; the other sensors are
        // judged by a distance reading below theirs.
        boolean isRawUint = false;
        if      (wrapOuter != null) picked = wrapOuter;
        else if (rawOuter  != null) { picked = rawOuter; isRawUint = true; }
        else                        picked = system;

        if (picked == null) {
            mh.post(() -> cb.onResult(false));
            return;
        }
        final boolean targetIsRaw   = isRawUint;
        AtomicBoolean done = new AtomicBoolean(false);
        final SensorEventListener l = new SensorEventListener() {
            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            @Override public void onSensorChanged(SensorEvent event) {
                if (event == null || event.values == null || event.values.length == 0) return;
                // The flag is claimed before unregistering, so a second queued event or the
                // timeout cannot report again.
                if (!done.compareAndSet(false, true)) return;
                try { sm.unregisterListener(this); } catch (Throwable ignored) {}
                float raw = event.values[0];
                boolean near;
                if (targetIsRaw) {
                    near = (raw >= RAW_NEAR_THRESHOLD);
                } else {
                    // A missing or invalid range, including NaN, falls back to 5. The threshold is
                    // the smaller of 3 and the range: range 5 gives 3, so a reading of 0 is near,
                    // while range 1 gives 1, so a reading of 1 is far.
                    float max = picked.getMaximumRange();
                    if (!(max > 0f)) max = 5f;
                    float threshold = Math.min(3f, max);
                    near = (raw < threshold);
                }
                // Posted so the callback runs on the main looper even if sensor events arrive on
                // another thread.
                mh.post(() -> cb.onResult(near));
            }
        };
        boolean ok = false;
        try { ok = sm.registerListener(l, picked, SensorManager.SENSOR_DELAY_FASTEST); }
        catch (Throwable ignored) {}
        if (!ok) { mh.post(() -> cb.onResult(false)); return; }
        // 150ms 内没有读数 → 注销并按未遮挡回调
        mh.postDelayed(() -> {
            if (done.compareAndSet(false, true)) {
                try { sm.unregisterListener(l); } catch (Throwable ignored) {}
                // Called directly because this runnable already runs on the main looper.
                cb.onResult(false);
            }
        }, 150L);
    }

    // ---- 屏面朝向持续跟踪 ----

    /** 朝向跟踪监听回调。 */
    public interface UprightListener {
        /** 最新的屏面朝向角 0/90/180/270 */
        void onUprightDegreesChanged(int uprightDegrees);
    }

    /**
     * 注册感应器监听，返回 listener 引用供后续注销。
     *
     * <p>优先用 {@code TYPE_DEVICE_ORIENTATION}（values[0] 取整为 0~3 档）；
     * 不可用才退回 GRAVITY / ACCELEROMETER 推算屏面朝向角。
     *
     * @return 注册的 listener，或 null（传感器不可用 / 注册抛异常）
     */
    public static SensorEventListener registerUprightTracker(Context ctx, UprightListener cb) {
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) return null;
        // DEVICE_ORIENTATION 类型值 27，SDK 无公开常量
        Sensor orient = sm.getDefaultSensor(SENSOR_DEVICE_ORIENTATION, false);
        // Assigned once so the anonymous listener can capture it. When it is false, the sensor is
        // chosen again from gravity, then accelerometer, and readings go through the vector
        // fallback.
        boolean useDeviceOrient = (orient != null) || ((orient = findSensorByType(sm, SENSOR_DEVICE_ORIENTATION)) != null);
        if (!useDeviceOrient) {
            orient = sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (orient == null) orient = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (orient == null) return null;
        // A one-element array lets the listener update its last reported angle. It is seeded with
        // the shared value so the immediate call below is not repeated by a first event with the
        // same angle.
        final int[] last = new int[]{sLastKnownSurfaceDeg};
        // A newly registered caller gets the cached angle synchronously, before any sensor event.
        if (sLastKnownSurfaceDeg >= 0) cb.onUprightDegreesChanged(sLastKnownSurfaceDeg);
        final SensorEventListener listener = new SensorEventListener() {
            @Override public void onAccuracyChanged(Sensor s, int a) {}
            @Override public void onSensorChanged(SensorEvent e) {
                if (e == null || e.values == null || e.values.length == 0) return;
                int deg;
                if (useDeviceOrient) {
                    // values[0] = 0/1/2/3 quadrant
                    int q = Math.round(e.values[0]);
                    if (q < 0 || q > 3) return;
                    deg = q * 90;
                } else {
                    // The vector fallback needs X and Y, and events with fewer than three values
                    // are skipped.
                    if (e.values.length < 3) return;
                    deg = computeFallbackSurfaceDeg(e.values[0], e.values[1]);
                    if (deg < 0) return;
                }
                sLastKnownSurfaceDeg = deg;
                // Every valid reading refreshes the shared angle, but the callback fires only on
                // change; for example, readings of 90, 90 and 180 after a start of 0 produce calls
                // for 90 and 180 only.
                if (deg != last[0]) { last[0] = deg; cb.onUprightDegreesChanged(deg); }
            }
        };
        try {
            sm.registerListener(listener, orient, SensorManager.SENSOR_DELAY_UI);
            return listener;
        } catch (Throwable ignored) { return null; }
    }

    /**
     * A null listener is a no-op, and errors from the service lookup are swallowed.
     */
    public static void unregisterTracker(Context ctx, SensorEventListener listener) {
        if (listener == null) return;
        try {
            SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            if (sm != null) sm.unregisterListener(listener);
        } catch (Throwable ignored) {}
    }

    /** 传感器列表里按 type 找第一个（用于没有默认传感器的类型）。 */
    private static Sensor findSensorByType(SensorManager sm, int type) {
        try {
            List<Sensor> all = sm.getSensorList(Sensor.TYPE_ALL);
            // Returns the first sensor of the type in list order, or null when none matches or the
            // listing fails.
            if (all != null) for (Sensor s : all) if (s.getType() == type) return s;
        } catch (Throwable ignored) {}
        return null;
    }
}
