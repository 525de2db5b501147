/*
 * Draws a full-screen effect on a black background: a glowing halo around the camera-hole geometry
 * and a character animation that enters, holds and leaves. It runs either as a looping
 * mini-preview or as a one-shot alert. restartMiniPreviewLoop, startAlert and
 * triggerBurstHaloReset set the colour, icon, start times and durations. Each onDraw then reads
 * uptime, turns elapsed time into progress, draws the character in a viewer-rotated canvas and
 * then the halo, and either schedules the next frame or reports completion once.
 * ensureCharacterLoaded picks a pack action and loads one kind of character asset: a frame clip,
 * choreography assets or animated drawables. A self-reposting pump forces frames while the screen
 * may be off and ends playback past a hard time limit.
 */
package com.norsavan.app.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.norsavan.app.core.CameraGeometry;
import com.norsavan.app.core.HaloConfig;

import java.util.Random;

/**
 * 全屏渲染层：
 * - 光环：精确绘制在摄像头圆环上；
 * - 角色：从外侧直线跳入 -> 路径移动 -> 直线返回；
 * - 角色图标：支持动图资源循环播放。
 */
public final class HaloRenderView extends View {
    /**
     * Fired when a non-preview playback ends, either from onDraw once halo and character are both
     * done or from the wake pump's hard limit. finishedNotified limits it to one call until the
     * next start or burst reset. It is never fired while mini-preview mode is on.
     */
    public interface PlaybackListener {
        void onPlaybackComplete();
    }

    /**
     * Called from ensureCharacterLoaded every time an action is resolved, including when the
     * cached action is reused, with the resolved spawn position (which may differ from a "random"
     * config value).
     */
    public interface ActiveActionListener {
        void onActiveActionChanged(String actualPosition, CharacterPackManager.ActionSpec action);
    }

    /**
     * Wide stroke under the core ring. Its BlurMaskFilter is replaced only when the wanted radius
     * moves by more than 0.5px, so frames at a stable size allocate no new filter.
     */
    private final Paint bloomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by ring cores, capsule segments and the TOP_DROP rope. Every user sets shader, colour
     * and width first, because the previous draw may have left a sweep gradient attached.
     */
    private final Paint corePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Used both for sparkle radial gradients and for drawing the carried app icon bitmap. The icon
     * path clears the shader and restores alpha to 255 afterwards so later sparkles are not
     * dimmed.
     */
    private final Paint sparkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lensBodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lensRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Rebuilt from scratch on every capsule draw; capsuleSeg below is scratch output for
     * PathMeasure.getSegment.
     */
    private final Path capsulePath = new Path();
    private final Path capsuleSeg = new Path();
    /**
     * Bound to capsulePath with forceClosed true, so measured length includes the closing edge and
     * segments can wrap past distance zero.
     */
    private final PathMeasure capsuleMeasure = new PathMeasure();
    private final Matrix shaderMatrix = new Matrix();
    /**
     * Scratch rectangle reused by the capsule, the carried icon and the fluid camera hole; no
     * value in it survives from one call to the next.
     */
    private final RectF tmpRect = new RectF();

    /**
     * Replaced only by non-null configs in setConfig, so it is never null.
     */
    private HaloConfig cfg = new HaloConfig();
    private PlaybackListener listener;
    /**
     * When true, alerts never complete on their own: both halo and character restart on expiry,
     * and the wake pump does nothing.
     */
    private boolean miniPreviewMode = false;
    /**
     * True while frames should keep being requested; cleared on completion, by the pump's hard
     * limit or by stopAndRelease.
     */
    private boolean running = false;
    private boolean finishedNotified = false;

    /**
     * All four timing fields are SystemClock.uptimeMillis values; the start times are moved to the
     * first visible frame in non-preview mode.
     */
    private long haloStartMs = 0L;
    private long haloDurationMs = 3600L;
    private long animStartMs = 0L;
    private long animDurationMs = 3800L;

    /**
     * Which layers the current playback draws. onDraw still skips both when cfg.mode is 0.
     */
    private boolean haloActive = false;
    private boolean animActive = false;
    private int activeColor = 0xFF00E5FF;
    private String badgeText = "";
    private Bitmap activeAppIcon = null;
    // 连发/轮询时缓存的活跃动作 + 资源（避免同一循环内重复 IO）
    private CharacterPackManager.ActionSpec activeAction;
    /**
     * Legacy animated drawables. They stay null while a frame clip or choreography assets are in
     * use, because the loader stops and clears them on those paths.
     */
    private Drawable entryDrawable;
    private Drawable mainDrawable;
    /**
     * Choreography assets, reloaded only when loadedChoreoKey (pack id + "|" + choreography name)
     * changes or the assets report invalid.
     */
    private PetChoreographyRenderer.ChoreoAssets activeChoreoAssets;
    private FluidAnimClip activeFluidClip;
    /**
     * Cache keys. Each release clears its key, so the next ensureCharacterLoaded cannot mistake a
     * released asset for a loaded one.
     */
    private String loadedChoreoKey = "";
    private String loadedFluidKey = "";
    private final Paint fluidIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Last brightness byte baked into fluidIconPaint's colour filter; -1 forces a build on the
     * first fluid frame.
     */
    private int lastFluidBrightByte = -1;

    /**
     * Negative start value guarantees the first halo draw creates a mask filter, since the
     * computed radius is always at least 2.5.
     */
    private float cachedBloomRadius = -1f;

    private ActiveActionListener activeActionListener;

    /**
     * 手机/系统旋转方向（0/90/180/270，-1 表示未设置）；正式模式下用于校正摄像头 V 在「上」的视觉。
     */
    private int uprightDegrees = -1;
    /**
     * Draws choreography-pack characters; this view only passes it assets, geometry, progress and
     * colours.
     */
    private final PetChoreographyRenderer choreoRenderer = new PetChoreographyRenderer();
    private final Rect fluidIconSrc = new Rect();
    private final RectF fluidIconDst = new RectF();
    private final Path fluidCamPath = new Path();
    /**
     * Spawn position chosen by the last pack selection. It is what the choreography and fluid
     * renderers use, and it can differ from cfg.spawnPosition when that is "random".
     */
    private String resolvedSpawnPos = "camera";
    /**
     * Icon for the preview badge. It is kept even outside preview so the next preview restart can
     * reuse it.
     */
    private Bitmap previewAppIcon = null;
    /**
     * Built as pack|position|action, plus "|R" when either setting is random. Only its pack-id
     * prefix is tested, to decide whether the cached action may be reused.
     */
    private String loadedClipKey = "";

    /** 正式模式：首帧在屏幕点亮后再对齐时间锚点。 */
    private boolean firstVisibleFrameAnchored = false;
    /**
     * Shared by all instances; drives only the per-alert radius jitter.
     */
    private static final Random sJitterRand = new Random();
    /**
     * Static and volatile, so every instance sees the last chosen action id and can pass it to
     * pickPlaybackSelection as the previous pick.
     */
    private static volatile String sLastActionId = "";
    /** 最近一次 onDraw 的时间（uptime）；alert 触发时清零。 */
    private long lastDrawUptimeMs = 0L;
    /** 用于强制收口/看门狗的参考点（alert 开始时刷新）。 */
    private long alertTriggeredUptimeMs = 0L;

    /** 微位移防烧屏：记录本次 alertStart 时的半径偏移量，保证 loop 期间圆环不跳变 */
    private float antiBurnRadiusOffsetPx = 0f;

    /** 唤醒补帧：屏幕未点亮时 onDraw 可能不被调用，running 会一直为 true。
     *  每 45ms 检查一次：超过 40ms 未绘制则补刷；超过总时长上限则强制结束。 */
    private final Runnable wakePumpRunnable = new Runnable() {
        // Posted from startAlert and reposts itself every 45ms. It stops by returning early once
        // running is false or preview mode is on.
        @Override public void run() {
            if (!running || miniPreviewMode) return;
            long now = SystemClock.uptimeMillis();
            // Hard limit is the longer layer duration plus 2600ms. For example, cycles 2 gives a
            // 4100ms halo and a 4400ms character, so playback is forced to end 7000ms after the
            // alert started.
            long hardLimit = Math.max(haloDurationMs, animDurationMs) + 2600L;
            // Measured from the alert trigger, not the first-visible-frame anchor. A long
            // screen-off wait therefore counts against the limit. burst resets never move this
            // reference.
            if (alertTriggeredUptimeMs > 0 && now - alertTriggeredUptimeMs > hardLimit) {
                running = false;
                if (!finishedNotified) {
                    finishedNotified = true;
                    if (listener != null) listener.onPlaybackComplete();
                }
                return;
            }
            // lastDrawUptimeMs is zeroed by startAlert, so the first pump tick always requests a
            // redraw. Afterwards only gaps of more than 40ms without onDraw trigger one.
            if (now - lastDrawUptimeMs > 40L) {
                invalidate();
                postInvalidateOnAnimation();
            }
            postDelayed(this, 45L);
        }
    };

    /**
     * Paint styles, caps and the badge colours are fixed here once; the draw methods only change
     * colour, width, shader and alpha.
     */
    public HaloRenderView(Context ctx) {
        super(ctx);
        setBackgroundColor(Color.BLACK);
        bloomPaint.setStyle(Paint.Style.STROKE);
        bloomPaint.setStrokeCap(Paint.Cap.ROUND);
        corePaint.setStyle(Paint.Style.STROKE);
        corePaint.setStrokeCap(Paint.Cap.ROUND);
        sparkPaint.setStyle(Paint.Style.FILL);
        lensBodyPaint.setStyle(Paint.Style.FILL);
        lensRingPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(0xFFE5E7EB);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textBgPaint.setStyle(Paint.Style.FILL);
        textBgPaint.setColor(0xCC11131A);
    }

    /**
     * A null config keeps the current one. In preview the loop restarts at once so a new mode,
     * colour or cycle count shows immediately.
     */
    public void setConfig(HaloConfig config) {
        if (config != null) cfg = config;
        if (miniPreviewMode) restartMiniPreviewLoop();
        invalidate();
    }

    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.listener = playbackListener;
    }

    public void setActiveActionListener(ActiveActionListener activeActionListener) {
        this.activeActionListener = activeActionListener;
    }

    /** 迷你预览单独循环，角色与光环尽量同时进入，不等待正式 alert 的轮询周期。 */
    public void replayPreviewNow() {
        // Ignored outside preview, so it cannot disturb a running real alert.
        if (!miniPreviewMode) return;
        restartMiniPreviewLoop();
    }

    /**
     * Negative input means unset (-1). Other values are reduced into 0..359, e.g. 450 becomes 90,
     * and a redraw is requested only on change.
     */
    public void setUprightDegrees(int degrees) {
        int next = degrees < 0 ? -1 : ((degrees % 360) + 360) % 360;
        if (uprightDegrees != next) {
            uprightDegrees = next;
            invalidate();
        }
    }

    /**
     * 正式模式下：根据 surface 旋转与摄像头 V 方向，计算「摄像头上 V」对应的 canvas 旋转角（0/90/180/270）。
     * 迷你预览始终 0°。
     */
    private int resolveViewerCanvasRotation(CameraGeometry geom) {
        // Returns 0 for preview, an unset orientation or null geometry. Any exception from the
        // display lookup leaves displayRot at 0.
        if (miniPreviewMode || uprightDegrees < 0 || geom == null) return 0;
        int displayRot = 0;
        try {
            Display display = getDisplay();
            if (display != null) {
                switch (display.getRotation()) {
                    case android.view.Surface.ROTATION_90:  displayRot = 90; break;
                    case android.view.Surface.ROTATION_180: displayRot = 180; break;
                    case android.view.Surface.ROTATION_270: displayRot = 270; break;
                    default: break;
                }
            }
        } catch (Throwable ignored) {}
        // Difference kept in 0..359: upright 90 with display 270 gives (90 - 270) = -180, -180 %
        // 360 = -180, +360 = 180, so the character layer is turned 180°.
        return ((uprightDegrees - displayRot) % 360 + 360) % 360;
    }

    /**
     * The icon is always stored but only swapped into the active icon, with a redraw, while in
     * preview.
     */
    public void setPreviewAppIcon(Bitmap icon) {
        this.previewAppIcon = icon;
        if (miniPreviewMode && icon != null) {
            this.activeAppIcon = icon;
            invalidate();
        }
    }

    /**
     * Turning preview on restarts the loop. Turning it off stops nothing; it only changes how
     * later frames and alerts behave.
     */
    public void setMiniPreviewMode(boolean miniPreviewMode) {
        this.miniPreviewMode = miniPreviewMode;
        if (miniPreviewMode) restartMiniPreviewLoop();
    }

    /**
     * Resets both layers to start now with a fixed badge label. Mode 1 plays both layers, mode 2
     * halo only, mode 3 character only, and any other mode neither.
     */
    private void restartMiniPreviewLoop() {
        long now = SystemClock.uptimeMillis();
        activeColor = cfg.color;
        badgeText = "微信";
        // A null or recycled preview icon leaves the previous active icon in place.
        if (previewAppIcon != null && !previewAppIcon.isRecycled()) {
            activeAppIcon = previewAppIcon;
        }
        haloStartMs = now;
        animStartMs = now;
        // Each halo cycle lasts 2050ms and cycles below 1 count as 1, e.g. cycles 3 gives 6150ms.
        haloDurationMs = Math.max(1, cfg.cycles) * 2050L;
        animDurationMs = PetChoreographyRenderer.TOTAL_DURATION_MS;
        haloActive = (cfg.mode == HaloConfig.MODE_BOTH || cfg.mode == HaloConfig.MODE_HALO_ONLY);
        animActive = (cfg.mode == HaloConfig.MODE_BOTH || cfg.mode == HaloConfig.MODE_ANIM_ONLY);
        running = true;
        finishedNotified = false;
        // 4400ms is the choreography default. A loaded frame clip replaces it with its own length,
        // and 3600ms is used when only legacy drawables (or nothing) were loaded.
        if (animActive) {
            ensureCharacterLoaded(true);
            if (activeFluidClip != null) {
                activeFluidClip.reset();
                animDurationMs = activeFluidClip.totalMs;
            } else if (activeChoreoAssets == null) {
                animDurationMs = 3600L;
            }
        } else {
            stopDrawables();
        }
        postInvalidateOnAnimation();
    }

    /**
     * Same as the full overload with no app icon, so the carried icon falls back to the drawn
     * placeholder.
     */
    public void startAlert(int color, String text, boolean forceHalo, boolean suppressAnim) {
        startAlert(color, text, null, forceHalo, suppressAnim);
    }

    /**
     * Begins a real alert. It always clears the completion flag and first-frame anchor, picks a
     * new jitter and restarts both layer clocks, then starts a fresh wake pump.
     */
    public void startAlert(int color, String text, Bitmap appIcon, boolean forceHalo, boolean suppressAnim) {
        long now = SystemClock.uptimeMillis();
        activeColor = color;
        badgeText = text != null ? text : "";
        activeAppIcon = appIcon;
        finishedNotified = false;
        running = true;
        // 每次 alert 都重置首帧锚点，否则沿用上一次的 true 会导致动画起点错误。
        firstVisibleFrameAnchored = false;
        lastDrawUptimeMs = 0L;
        alertTriggeredUptimeMs = now;
        // 每次提醒随机微位移圆环半径（±1.5px），防烧屏
        antiBurnRadiusOffsetPx = (sJitterRand.nextFloat() - 0.5f) * 3.0f;

        // forceHalo adds the halo in character-only mode 3. In mode 0 onDraw still draws nothing,
        // and because both layers count as done the first drawn frame reports completion.
        boolean wantHalo = forceHalo || cfg.mode == HaloConfig.MODE_BOTH || cfg.mode == HaloConfig.MODE_HALO_ONLY;
        boolean wantAnim = !suppressAnim && (cfg.mode == HaloConfig.MODE_BOTH || cfg.mode == HaloConfig.MODE_ANIM_ONLY);
        haloActive = wantHalo;
        haloStartMs = now;
        haloDurationMs = Math.max(1, cfg.cycles) * 2050L;
        animActive = wantAnim;
        animStartMs = now;
        animDurationMs = PetChoreographyRenderer.TOTAL_DURATION_MS;
        if (animActive) {
            ensureCharacterLoaded(true);
            if (activeFluidClip != null) {
                animDurationMs = activeFluidClip.totalMs;
            } else if (activeChoreoAssets == null) {
                animDurationMs = 3600L;
            }
        } else {
            stopDrawables();
        }
        // 屏幕未点亮期间帧可能被丢弃，onDraw 不被调用；32ms 后启动补帧循环。
        removeCallbacks(wakePumpRunnable);
        // removeCallbacks just above keeps repeated alerts from stacking several pumps. Preview
        // never gets a pump.
        if (!miniPreviewMode) {
            postDelayed(wakePumpRunnable, 32L);
        }
        postInvalidateOnAnimation();
    }

    /** 极速打断重置：无视当前进度强制重写光环起点 */
    public void triggerBurstHaloReset(int color, String text) {
        // Overload without icon; the current active icon stays.
        triggerBurstHaloReset(color, text, null);
    }

    /** 极速打断重置：无视当前进度强制重写光环起点 */
    public void triggerBurstHaloReset(int color, String text, Bitmap appIcon) {
        // Restarts only the halo clock, leaving the character timing, the alert reference time,
        // the first-frame anchor and the wake pump as they are. An empty or null text keeps the
        // old badge text.
        long now = SystemClock.uptimeMillis();
        activeColor = color;
        if (text != null && !text.isEmpty()) {
            badgeText = text;
        }
        // 角色正在播放时不替换图标
        boolean petRunning = animActive && (now - animStartMs < animDurationMs);
        // petRunning is true while the character is inside its window, e.g. 1000ms into a 4400ms
        // clip. The icon it carries is then not swapped mid-animation.
        if (appIcon != null && !petRunning) {
            activeAppIcon = appIcon;
        }
        
        // 光环从头开始重置
        haloActive = true;
        // Unlike startAlert, forceHalo and cfg.mode are not consulted here; the halo is switched
        // on, though onDraw still skips it in mode 0.
        haloStartMs = now;
        haloDurationMs = Math.max(1, cfg.cycles) * 2050L;
        
        running = true;
        finishedNotified = false;
        postInvalidateOnAnimation();
    }

    /**
     * Stops frame requests and the pump and frees all character assets without calling the
     * playback listener.
     */
    public void stopAndRelease() {
        running = false;
        removeCallbacks(wakePumpRunnable);
        stopDrawables();
    }

    /**
     * 加载角色包。reselect 为 true 时重新挑选「位置+动作」；否则在同一角色包内沿用当前动作。
     */
    private void ensureCharacterLoaded(boolean reselect) {
        // Called with reselect true by preview restarts, startAlert and preview loops with random
        // settings. The reuse branch also needs a cached action from the same pack.
        CharacterPackManager.CharacterPack pack =
                CharacterPackManager.findPackForCurrentEngine(getContext(), cfg, cfg.packId);
        // Without a pack only the character slots are emptied. The cached action and keys stay,
        // and the halo plays normally.
        if (pack == null) {
            // 无可用角色包：只清复用槽位，不重载 —— 光环仍正常播放，角色区不画。
            releaseFluidClip();
            releaseChoreo();
            stopLegacyDrawablesOnly();
            return;
        }
        // needRoll only adds the "|R" suffix to loadedClipKey; it does not affect selection here.
        boolean needRoll = "random".equals(cfg.spawnPosition) || "random".equals(cfg.actionId);
        CharacterPackManager.ResolvedPlayback resolved;
        // The pack-id prefix check stops an action from one pack being reused after the configured
        // pack changes.
        if (!reselect && activeAction != null && loadedClipKey.startsWith(pack.id + "|")) {
            resolved = new CharacterPackManager.ResolvedPlayback(resolvedSpawnPos, activeAction);
        } else {
            resolved = CharacterPackManager.pickPlaybackSelection(
                    pack, cfg.spawnPosition, cfg.actionId, sLastActionId);
        }
        // On a failed pick the method returns before touching anything, so previously loaded
        // assets and the action remain.
        if (resolved == null || resolved.action == null) return;
        activeAction = resolved.action;
        resolvedSpawnPos = resolved.position;
        // Recorded for every instance so the next pick, in any view, knows the action just played.
        sLastActionId = activeAction.id;
        String nextChoreoKey = pack.id + "|" + activeAction.choreography;
        loadedClipKey = pack.id + "|" + resolvedSpawnPos + "|" + activeAction.id + (needRoll ? "|R" : "");
        if (activeActionListener != null) activeActionListener.onActiveActionChanged(resolvedSpawnPos, activeAction);
        CharacterPackManager.logDiag("ensureLoaded pack=" + pack.id
                + " pos=" + resolvedSpawnPos
                + " act=" + activeAction.id
                + " choreo=" + activeAction.choreography
                + " fluid=" + cfg.useFluidAnim);

        // A frame clip takes priority. If it cannot be loaded, loading falls through to
        // choreography or legacy drawables.
        if (cfg.useFluidAnim) {
            // The M/R suffix keeps preview and real alerts from sharing one loaded clip; switching
            // between them reloads.
            String fluidKey = pack.id + "|" + activeAction.id + "|" + (miniPreviewMode ? "M" : "R");
            if (activeFluidClip == null || !fluidKey.equals(loadedFluidKey)) {
                releaseFluidClip();
                FluidAnimClip fc = FluidAnimClip.loadNotify(getContext(), pack, activeAction.id);
                // On load failure activeFluidClip stays null and its key empty (both cleared by
                // releaseFluidClip above), so the next call retries.
                if (fc != null) {
                    activeFluidClip = fc;
                    loadedFluidKey = fluidKey;
                }
            }
            // Rewinds the clip and frees the other two asset kinds so only the clip is held; its
            // length becomes the character duration.
            if (activeFluidClip != null) {
                activeFluidClip.reset();
                releaseChoreo();
                stopLegacyDrawablesOnly();
                animDurationMs = activeFluidClip.totalMs;
                return;
            }
        } else {
            releaseFluidClip();
        }

        // Choreography packs never use legacy drawables. An empty key after a failed load forces a
        // retry next time.
        if (pack.isChoreoPack) {
            stopLegacyDrawablesOnly();
            if (activeChoreoAssets == null
                    || !activeChoreoAssets.isValid()
                    || !nextChoreoKey.equals(loadedChoreoKey)) {
                releaseChoreo();
                activeChoreoAssets = PetChoreographyRenderer.loadForChoreography(
                        getContext(), pack, activeAction.choreography);
                loadedChoreoKey = activeChoreoAssets == null ? "" : nextChoreoKey;
            }
            return;
        }

        // Legacy path: the entry drawable is optional while the main asset is always requested,
        // and both are bound to this view and started.
        releaseChoreo();
        stopLegacyDrawablesOnly();
        if (activeAction.entryAsset != null && !activeAction.entryAsset.isEmpty()) {
            entryDrawable = CharacterPackManager.loadAnimatedDrawable(
                    getContext(), pack, activeAction.entryAsset);
        }
        mainDrawable = CharacterPackManager.loadAnimatedDrawable(
                getContext(), pack, activeAction.mainAsset);
        startDrawable(entryDrawable);
        startDrawable(mainDrawable);
    }

    /**
     * The callback lets animated frames invalidate this view, and verifyDrawable accepts exactly
     * these drawables. A throwing start is ignored and the drawable is simply drawn static.
     */
    private void startDrawable(Drawable dr) {
        if (dr == null) return;
        dr.setCallback(this);
        if (dr instanceof Animatable) {
            try {
                ((Animatable) dr).start();
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Android only acts on invalidate and schedule requests from drawables this returns true for,
     * so the two legacy drawables must be listed.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == entryDrawable || who == mainDrawable;
    }

    /**
     * Stops animation before dropping the references; assigning null alone would leave them
     * running.
     */
    private void stopLegacyDrawablesOnly() {
        if (entryDrawable instanceof Animatable) {
            try { ((Animatable) entryDrawable).stop(); } catch (Throwable ignored) {}
        }
        if (mainDrawable instanceof Animatable) {
            try { ((Animatable) mainDrawable).stop(); } catch (Throwable ignored) {}
        }
        entryDrawable = null;
        mainDrawable = null;
    }

    /**
     * Clearing the key with the assets makes the next choreography load reload instead of trusting
     * a stale key.
     */
    private void releaseChoreo() {
        if (activeChoreoAssets != null) {
            activeChoreoAssets.recycle();
            activeChoreoAssets = null;
        }
        loadedChoreoKey = "";
    }

    /**
     * Same pairing for the frame clip: the resource and its cache key are always cleared together.
     */
    private void releaseFluidClip() {
        if (activeFluidClip != null) {
            activeFluidClip.release();
            activeFluidClip = null;
        }
        loadedFluidKey = "";
    }

    /**
     * Full release of every character asset kind. Clearing loadedClipKey also blocks the reuse
     * branch of ensureCharacterLoaded afterwards.
     */
    private void stopDrawables() {
        stopLegacyDrawablesOnly();
        releaseChoreo();
        releaseFluidClip();
        loadedClipKey = "";
    }

    /**
     * Detaching frees bitmaps and cancels the pump; no completion callback is sent.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAndRelease();
    }

    /**
     * Per frame it resolves geometry and scale, anchors timing on the first lit frame, draws
     * character then halo, and decides whether to request another frame or finish.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // The whole surface is repainted black every frame, so nothing from earlier frames
        // remains.
        canvas.drawColor(Color.BLACK);
        // Preview ignores window insets and resolves geometry with a null cutout.
        WindowInsets insetsObj = miniPreviewMode ? null : getRootWindowInsets();
        DisplayCutout cutout = (!miniPreviewMode && insetsObj != null)
                ? insetsObj.getDisplayCutout()
                : null;
        CameraGeometry geom = CameraGeometry.resolve(w, h, cutout, cfg.caseFit, cfg.fineRadiusNudge);
        // Scale against a 1208x1392 reference, taking the tighter axis: a 1080x2400 view gives
        // min(0.894, 1.724) = 0.894.
        float s = Math.min(w / CameraGeometry.REF_W, h / CameraGeometry.REF_H);
        long now = SystemClock.uptimeMillis();
        // Read by the wake pump to detect stalled frames.
        lastDrawUptimeMs = now;

        // 正式模式：首帧在当前 Display 处于 STATE_ON 时再对齐时间锚点
        if (!miniPreviewMode && running && !firstVisibleFrameAnchored) {
            // While the display is not ON, nothing is drawn and another frame is requested. The
            // first lit frame resets both start times so animation begins when it can be seen; a
            // null display counts as lit.
            Display d0 = getDisplay();
            boolean onScreen = d0 == null || d0.getState() == Display.STATE_ON;
            if (!onScreen) {
                postInvalidateOnAnimation();
                return;
            }
            firstVisibleFrameAnchored = true;
            haloStartMs = now;
            animStartMs = now;
        }

        // Starts true so a disabled or suppressed character never holds up completion.
        boolean animDone = true;
        if (animActive && cfg.mode != HaloConfig.MODE_OFF) {
            long animElapsedMs = now - animStartMs;
            // In preview an expired character restarts at once, re-rolling the selection when
            // either setting is random and rewinding the clip. A real alert just marks it done.
            if (animElapsedMs >= animDurationMs) {
                if (miniPreviewMode) {
                    animStartMs = now;
                    if ("random".equals(cfg.spawnPosition)
                            || "random".equals(cfg.actionId)) {
                        ensureCharacterLoaded(true);
                    }
                    if (activeFluidClip != null) {
                        activeFluidClip.reset();
                        animDurationMs = activeFluidClip.totalMs;
                    }
                    animElapsedMs = 0L;
                    animDone = false;
                } else {
                    animDone = true;
                }
            } else {
                animDone = false;
            }
            if (!animDone) {
                // Progress clamped to 0..1, e.g. 1100ms into 4400ms gives 0.25.
                float animProgress = Math.min(1f, Math.max(0f, (float) animElapsedMs / animDurationMs));
                // For 90° and 270° the character area uses swapped width and height.
                // translate(w,0)+rotate(90) maps viewer point (x,y) to canvas (w-y, x), and 180°
                // maps it to (w-x, h-y).
                int canvasRot = resolveViewerCanvasRotation(geom);
                int vw = (canvasRot == 90 || canvasRot == 270) ? h : w;
                int vh = (canvasRot == 90 || canvasRot == 270) ? w : h;
                float charS = Math.min(vw / CameraGeometry.REF_W, vh / CameraGeometry.REF_H);
                // Only the character layer uses rotated geometry; the halo below is drawn with the
                // unrotated geom.
                CameraGeometry charGeom = geom.rotatedForViewer(w, h, canvasRot);
                canvas.save();
                if (canvasRot == 180) {
                    canvas.translate(w, h);
                    canvas.rotate(180f);
                } else if (canvasRot == 90) {
                    canvas.translate(w, 0);
                    canvas.rotate(90f);
                } else if (canvasRot == 270) {
                    canvas.translate(0, h);
                    canvas.rotate(270f);
                }
                drawCharacterAnimation(canvas, charGeom, vw, vh, charS, animProgress);
                canvas.restore();
            }
        }

        // 迷你预览：先画摄像头壳体，再在其上画光环。
        if (miniPreviewMode) {
            // The mock hardware is painted over the character and under the halo, so the halo
            // always shows on top in preview.
            drawMockCameraHardware(canvas, geom, s);
        }

        boolean haloDone = true;
        // In preview the halo loops on its own clock, separate from the character, so the two
        // drift apart when their durations differ.
        if (haloActive && cfg.mode != HaloConfig.MODE_OFF) {
            long haloElapsedMs = now - haloStartMs;
            if (haloElapsedMs >= haloDurationMs) {
                if (miniPreviewMode) {
                    haloStartMs = now;
                    haloElapsedMs = 0L;
                    haloDone = false;
                } else {
                    haloDone = true;
                }
            } else {
                haloDone = false;
            }
            if (!haloDone) {
                // phase is the position within the current 2050ms cycle: 3900ms elapsed gives
                // 1850/2050 = 0.902.
                float phase = (haloElapsedMs % 2050L) / 2050f;
                float envelope = computeEnvelope(haloElapsedMs, haloDurationMs, 260L, 420L);
                // Fades in over 260ms and out over the last 420ms, e.g. 3900ms of 4100ms gives
                // (4100-3900)/420 = 0.476, then scaled by the configured brightness.
                float alpha = envelope * cfg.brightnessAlpha();
                drawCameraHalo(canvas, geom, s, phase, alpha);
            }
        }

        // Preview with mode 0 shows a label and returns without requesting frames, so the preview
        // stays still until something else invalidates it.
        if (cfg.mode == HaloConfig.MODE_OFF && miniPreviewMode) {
            textPaint.setTextSize(Math.max(12f, s * 34f));
            textPaint.setColor(0xFF6B7280);
            canvas.drawText("提醒已关闭", w * 0.62f, h * 0.52f, textPaint);
            return;
        }

        // A real alert ends only when both layers are done; the listener is then notified at most
        // once.
        if (running) {
            if (miniPreviewMode) {
                postInvalidateOnAnimation();
            } else if (haloDone && animDone) {
                running = false;
                if (!finishedNotified) {
                    finishedNotified = true;
                    if (listener != null) listener.onPlaybackComplete();
                }
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    /** 仅迷你预览：单色扁平壳体占位，与黑底分离。 */
    private void drawMockCameraHardware(Canvas canvas, CameraGeometry geom, float s) {
        // Draws two lens mockups at both centres whatever the halo shape. The body radius grows
        // with caseFit (2 → 1.15, 1 → 1.09, otherwise 1.02 of lens radius). Layers: dark body,
        // outline, darker inner disc at 0.84 radius and a small highlight offset up-left.
        float[] cy = {geom.cy1, geom.cy2};
        float[] cx = {geom.cx1, geom.cx2};
        for (int i = 0; i < 2; i++) {
            float holeX = cx[i];
            float holeY = cy[i];
            float bodyR = geom.lensRadius * (cfg.caseFit == HaloConfig.CASE_THICK ? 1.15f : (cfg.caseFit == HaloConfig.CASE_STEEL ? 1.09f : 1.02f));
            lensBodyPaint.setShader(null);
            lensBodyPaint.setColor(0xFF14171F);
            canvas.drawCircle(holeX, holeY, bodyR, lensBodyPaint);
            lensRingPaint.setStrokeWidth(Math.max(1.2f, 4.0f * s));
            lensRingPaint.setColor(cfg.caseFit == HaloConfig.CASE_BARE ? 0xFF2D3342 : 0xFF475066);
            canvas.drawCircle(holeX, holeY, bodyR, lensRingPaint);
            lensBodyPaint.setColor(0xFF06070A);
            canvas.drawCircle(holeX, holeY, geom.lensRadius * 0.84f, lensBodyPaint);
            lensBodyPaint.setColor(0xFF1E293B);
            canvas.drawCircle(holeX - geom.lensRadius * 0.24f, holeY - geom.lensRadius * 0.24f, geom.lensRadius * 0.14f, lensBodyPaint);
        }
    }

    /**
     * Skips near-invisible frames such as the first envelope instant. Sizes follow s: at s = 0.894
     * the stroke is 10.28px, the bloom 26.73px and the blur radius 19.67px, with floors for small
     * views.
     */
    private void drawCameraHalo(Canvas canvas, CameraGeometry geom, float s, float phase, float alpha) {
        if (alpha <= 0.01f) return;
        float stroke = Math.max(2.0f, 11.5f * s);
        float bloom = stroke * 2.6f;
        float bloomRadius = Math.max(2.5f, 22f * s);
        if (Math.abs(bloomRadius - cachedBloomRadius) > 0.5f) {
            cachedBloomRadius = bloomRadius;
            bloomPaint.setMaskFilter(new BlurMaskFilter(bloomRadius, BlurMaskFilter.Blur.NORMAL));
        }
        // Lighter tints of the alert colour: 0xFF00E5FF blended 38% with white gives r 0→97, g
        // 229→239, b 255, i.e. 0xFF61EFFF.
        int mid = blendWithWhite(activeColor, 0.38f);
        int bright = blendWithWhite(activeColor, 0.85f);

        // shape 1：胶囊
        if (cfg.shape == HaloConfig.SHAPE_CAPSULE) {
            drawCapsuleHalo(canvas, geom, phase, alpha, stroke, bloom, mid, bright);
            return;
        }

        // shape 2：单圆；其余：双圆
        int holes = cfg.shape == HaloConfig.SHAPE_SINGLE ? 1 : 2;
        // 微位移防烧屏：用本次 alert 随机偏移量 ±1.5px 的半径偏移
        float jR = miniPreviewMode ? 0f : antiBurnRadiusOffsetPx * s;
        // Shape 2 draws one ring and any other non-capsule shape draws two. Real alerts add the
        // per-alert jitter (±1.5px scaled by s) to the radius, and preview does not.
        for (int i = 0; i < holes; i++) {
            float cx = i == 0 ? geom.cx1 : geom.cx2;
            float cy = i == 0 ? geom.cy1 : geom.cy2;
            // The second ring runs half a cycle ahead, e.g. phase 0.7 becomes 0.2, so the two
            // heads never line up.
            float p = i == 1 ? (phase + 0.5f) % 1f : phase;
            drawCircleHalo(canvas, cx, cy, geom.ringRadius + jR, p, alpha, stroke, bloom, mid, bright);
        }
    }
    
    /**
     * Draws one ring in the configured animation style at the given phase (0..1 within a cycle)
     * and overall alpha.
     */
    private void drawCircleHalo(Canvas canvas, float cx, float cy, float ringRadius, float phase, float alpha,
                                float stroke, float bloom, int mid, int bright) {
        // Style 1 breathes, style 2 ripples outward, and any other value draws a rotating sweep
        // with two bright heads.
        int style = cfg.haloAnimStyle;
        if (style == HaloConfig.HALO_FULL_RING) {
            // 呼吸
            float breatheOffset = (float)Math.sin(phase * Math.PI) * 0.65f + 0.35f;
            float b = breatheOffset * alpha;
            bloomPaint.setShader(null);
            bloomPaint.setColor(withAlpha(activeColor, 0.72f * b));
            bloomPaint.setStrokeWidth(bloom);
            canvas.drawCircle(cx, cy, ringRadius, bloomPaint);
            corePaint.setShader(null);
            corePaint.setColor(withAlpha(mid, b));
            corePaint.setStrokeWidth(stroke);
            canvas.drawCircle(cx, cy, ringRadius, corePaint);
            corePaint.setColor(withAlpha(bright, 0.72f * b));
            corePaint.setStrokeWidth(stroke * 0.36f);
            canvas.drawCircle(cx, cy, ringRadius, corePaint);
        } else if (style == HaloConfig.HALO_RIPPLE) {
            // 涟漪
            float expand = (float)(1.0 - Math.pow(1.0 - phase, 2.2));
            float r = ringRadius + stroke * 4.8f * expand;
            float a = (float)Math.sin(phase * Math.PI) * alpha;
            bloomPaint.setShader(null);
            bloomPaint.setColor(withAlpha(activeColor, 0.65f * a));
            bloomPaint.setStrokeWidth(bloom * (1.05f - 0.35f * expand));
            canvas.drawCircle(cx, cy, r, bloomPaint);
            corePaint.setShader(null);
            corePaint.setColor(withAlpha(mid, a));
            corePaint.setStrokeWidth(stroke * (1.15f - 0.45f * expand));
            canvas.drawCircle(cx, cy, r, corePaint);
            corePaint.setColor(withAlpha(activeColor, 0.32f * alpha));
            corePaint.setStrokeWidth(stroke * 0.55f);
            canvas.drawCircle(cx, cy, ringRadius, corePaint);
        } else {
            // The two halves of the gradient are identical, giving two heads 180° apart. Colours
            // and stops both have 11 entries, as SweepGradient requires. The 0.06 edge entries do
            // not scale with alpha, so a faint tail remains while fading.
            float angle = phase * 360f;
            int[] colors = new int[]{
                    withAlpha(activeColor, 0.06f),
                    withAlpha(activeColor, 0.28f * alpha),
                    withAlpha(mid, 0.94f * alpha),
                    withAlpha(bright, 1.0f * alpha),
                    withAlpha(activeColor, 0.35f * alpha),
                    withAlpha(activeColor, 0.06f),
                    withAlpha(activeColor, 0.28f * alpha),
                    withAlpha(mid, 0.94f * alpha),
                    withAlpha(bright, 1.0f * alpha),
                    withAlpha(activeColor, 0.35f * alpha),
                    withAlpha(activeColor, 0.06f)
            };
            float[] pos = new float[]{
                    0f, 0.14f, 0.36f, 0.445f, 0.482f, 0.5f,
                    0.64f, 0.86f, 0.945f, 0.982f, 1f
            };
            SweepGradient grad = new SweepGradient(cx, cy, colors, pos);
            shaderMatrix.reset();
            // SweepGradient starts at 3 o'clock; rotating by angle - 90 moves the start to 12
            // o'clock at phase 0 and turns it clockwise with phase.
            shaderMatrix.setRotate(angle - 90f, cx, cy);
            grad.setLocalMatrix(shaderMatrix);
            bloomPaint.setAlpha(255);
            bloomPaint.setShader(grad);
            bloomPaint.setStrokeWidth(bloom);
            canvas.drawCircle(cx, cy, ringRadius, bloomPaint);
            corePaint.setAlpha(255);
            corePaint.setShader(grad);
            corePaint.setStrokeWidth(stroke);
            canvas.drawCircle(cx, cy, ringRadius, corePaint);
            
            // Sparkles sit at 162° and 342° past the start, just behind the brightest stops at
            // 0.445·360 = 160.2° and 0.945·360 = 340.2°, so each rides the head of a bright arc.
            for (int spark = 0; spark < 2; spark++) {
                float offset = spark == 0 ? 162f : 342f;
                double rad = Math.toRadians(offset + (angle - 90f));
                float sx = cx + (float)Math.cos(rad) * ringRadius;
                float sy = cy + (float)Math.sin(rad) * ringRadius;
                float sr = stroke * 1.45f;
                RadialGradient sparkle = new RadialGradient(
                        sx, sy, sr,
                        new int[]{withAlpha(Color.WHITE, alpha), withAlpha(activeColor, alpha * 0.45f), Color.TRANSPARENT},
                        new float[]{0f, 0.45f, 1f},
                        Shader.TileMode.CLAMP
                );
                sparkPaint.setShader(sparkle);
                canvas.drawCircle(sx, sy, sr, sparkPaint);
            }
        }
    }

    /**
     * Builds a stadium enclosing both holes, padded by the ring radius with corner radius equal to
     * the pad so the ends are half-circles. The horizontal form uses cy1 only and the vertical
     * form uses cx1 only.
     */
    private void drawCapsuleHalo(Canvas canvas, CameraGeometry geom, float phase, float alpha,
                                 float stroke, float bloom, int mid, int bright) {
        // capsulePath is rebuilt every frame from the current geometry, so a changed cutout or
        // nudge applies at once.
        capsulePath.reset();
        float pad = geom.ringRadius;
        if (geom.horizontalPair) {
            float left = Math.min(geom.cx1, geom.cx2) - pad;
            float right = Math.max(geom.cx1, geom.cx2) + pad;
            float top = geom.cy1 - pad;
            float bottom = geom.cy1 + pad;
            tmpRect.set(left, top, right, bottom);
        } else {
            float top = Math.min(geom.cy1, geom.cy2) - pad;
            float bottom = Math.max(geom.cy1, geom.cy2) + pad;
            float left = geom.cx1 - pad;
            float right = geom.cx1 + pad;
            tmpRect.set(left, top, right, bottom);
        }
        capsulePath.addRoundRect(tmpRect, pad, pad, Path.Direction.CW);

        // 呼吸/涟漪：整条胶囊统一明暗；其余样式：沿胶囊流动的光段
        if (cfg.haloAnimStyle == HaloConfig.HALO_FULL_RING || cfg.haloAnimStyle == HaloConfig.HALO_RIPPLE) {
            // Breathing and ripple brighten the whole capsule together; ripple uses the plain sine
            // so it reaches zero at the cycle ends.
            float a = (cfg.haloAnimStyle == HaloConfig.HALO_RIPPLE)
                    ? (float)Math.sin(phase * Math.PI)
                    : ((float)Math.sin(phase * Math.PI) * 0.65f + 0.35f);
            a *= alpha;
            // ripple 用一点 inset 扩张感
            if (cfg.haloAnimStyle == HaloConfig.HALO_RIPPLE) {
                // A negative inset grows the rectangle outward by up to 3.8 strokes, and the
                // corner radius grows by the same amount to keep round ends.
                float inset = phase * stroke * 3.8f;
                tmpRect.inset(-inset, -inset);
                capsulePath.reset();
                float cr2 = pad + inset;
                capsulePath.addRoundRect(tmpRect, cr2, cr2, Path.Direction.CW);
            }

            bloomPaint.setShader(null);
            bloomPaint.setColor(withAlpha(activeColor, 0.72f * a));
            bloomPaint.setStrokeWidth(bloom);
            canvas.drawPath(capsulePath, bloomPaint);

            corePaint.setShader(null);
            corePaint.setColor(withAlpha(mid, a));
            corePaint.setStrokeWidth(stroke);
            canvas.drawPath(capsulePath, corePaint);
            return;
        }

        // The flowing style needs a measurable outline; a degenerate path of length 1 or less is
        // skipped.
        capsuleMeasure.setPath(capsulePath, true);
        float len = capsuleMeasure.getLength();
        if (len <= 1f) return;

        // Each head covers 34% of the perimeter on top of a dim full outline at 22% alpha.
        float headLen = len * (0.34f);
        corePaint.setShader(null);
        corePaint.setColor(withAlpha(activeColor, 0.22f * alpha));
        corePaint.setStrokeWidth(stroke * 0.55f);
        canvas.drawPath(capsulePath, corePaint);

        // Two heads half a loop apart. Each has three layers: a bloom over the full length, a core
        // starting 15% in, and a bright tip over the last 28%, so the tip leads in the direction
        // of increasing path distance.
        for (int i = 0; i < 2; i++) {
            float offset = (phase + i * 0.5f) % 1f;
            float startDist = offset * len;
            drawWrappedSegment(canvas, capsuleMeasure, len, startDist, headLen, bloomPaint, withAlpha(activeColor, 0.78f * alpha), bloom);
            drawWrappedSegment(canvas, capsuleMeasure, len, startDist + headLen * 0.15f, headLen * 0.85f, corePaint, withAlpha(mid, 1f * alpha), stroke);
            drawWrappedSegment(canvas, capsuleMeasure, len, startDist + headLen * 0.72f, headLen * 0.28f, corePaint, withAlpha(bright, 1f * alpha), stroke * 0.75f);
        }
    }

    /**
     * Strokes a stretch of the measured outline that may run past the path's end. For len 1000,
     * start 900 and segLen 340 it draws [900,1000] and then [0,240]. It assumes segLen does not
     * exceed len.
     */
    private void drawWrappedSegment(Canvas canvas, PathMeasure measure, float len, float startDist, float segLen,
                                    Paint paint, int color, float width) {
        paint.setShader(null);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        // startDist can exceed len because callers add head offsets, so it is wrapped first.
        float start = startDist % len;
        float end = start + segLen;
        capsuleSeg.reset();
        if (end <= len) {
            measure.getSegment(start, end, capsuleSeg, true);
            canvas.drawPath(capsuleSeg, paint);
            return;
        }
        measure.getSegment(start, len, capsuleSeg, true);
        canvas.drawPath(capsuleSeg, paint);
        capsuleSeg.reset();
        measure.getSegment(0f, end - len, capsuleSeg, true);
        canvas.drawPath(capsuleSeg, paint);
    }

    /**
     * Draws the character in viewer-rotated space at progress local (0..1). A ready frame clip
     * wins over valid choreography assets, and both win over legacy drawables.
     */
    private void drawCharacterAnimation(Canvas canvas, CameraGeometry geom, int w, int h, float s, float local) {
        if (activeFluidClip != null && activeFluidClip.isReady()) {
            drawFluidClip(canvas, geom, w, h, s, local);
            return;
        }
        if (activeChoreoAssets != null && activeChoreoAssets.isValid()) {
            String choreo = activeAction != null ? activeAction.choreography : "HD_CAMERA_LIFT";
            choreoRenderer.draw(canvas, activeChoreoAssets, cfg, geom, resolvedSpawnPos, choreo,
                    w, h, s, local, activeColor, activeAppIcon, miniPreviewMode);
            return;
        }
        // Legacy layout below needs at least one drawable; with none, nothing is drawn.
        if (mainDrawable == null && entryDrawable == null) return;

        // Legacy layout reads cfg.spawnPosition directly, treating null as "camera".
        String spawnPos = cfg.spawnPosition != null ? cfg.spawnPosition : "camera";
        String choreography = activeAction != null ? activeAction.choreography : "RUN_WAVE";
        // Character box is 228·s with a 46px floor, e.g. s = 0.894 gives about 203.8px.
        float size = Math.max(46f, 228f * s);
        float entryX;
        float entryY;
        float targetX;
        float targetY;
        boolean mirrorForStart;

        // Each spawn defines an off-screen entry point (0.55 box away) and an on-screen target;
        // mirrorForStart flips starts that come in from the right.
        if ("bottom_left".equals(spawnPos)) {
            // 直线出发（下左）：外走 -> 取图标 -> 直线回
            entryX = -size * 0.55f;
            entryY = h - size * 0.66f;
            targetX = size * 0.68f;
            targetY = h - size * 0.66f;
            mirrorForStart = false;
        } else if ("bottom_right".equals(spawnPos)) {
            entryX = w + size * 0.55f;
            entryY = h - size * 0.66f;
            targetX = w - size * 0.68f;
            targetY = h - size * 0.66f;
            mirrorForStart = true;
        } else if ("bottom_center".equals(spawnPos)) {
            entryX = w * 0.55f;
            entryY = h + size * 0.55f;
            targetX = entryX;
            targetY = h - size * 0.60f;
            mirrorForStart = false;
        } else if ("top_center".equals(spawnPos)) {
            entryX = w * 0.66f;
            entryY = -size * 0.55f;
            targetX = entryX;
            targetY = size * 0.72f;
            mirrorForStart = false;
        } else {
            // camera：贴相机外侧直达
            if (geom.cameraOnRight) {
                // Starts just inside the cutout edge and walks away from it, clamped to stay at
                // least 0.65 box from the screen edge.
                entryX = geom.cutoutLeft + size * 0.25f;
                targetX = Math.max(size * 0.65f, geom.cutoutLeft - size * 0.52f);
                mirrorForStart = true;
            } else {
                entryX = geom.cutoutRight - size * 0.25f;
                targetX = Math.min(w - size * 0.65f, geom.cutoutRight + size * 0.52f);
                mirrorForStart = false;
            }
            // Sits at 1.04 times the average hole height, a little below the centre line of the
            // two holes.
            entryY = (geom.cy1 + geom.cy2) * 0.52f;
            targetY = entryY;
        }

        // Main drawable is preferred for the hold; phases below switch to the entry drawable for
        // moving in and out when one exists.
        Drawable body = mainDrawable != null ? mainDrawable : entryDrawable;
        float curX = targetX;
        float curY = targetY;
        float curAlpha;
        // 返回阶段：镜像方向与出发时相反
        boolean returning;

        // RUN_WAVE: 0–0.22 runs in with three hops up to 14·s high, 0.22–0.78 holds at the target,
        // and 0.78–1 runs back fading to 15% and flipped. At local 0.11 the ease gives
        // easeOutCubic(0.5) = 0.875 of the way in.
        if ("RUN_WAVE".equals(choreography)) {
            if (local < 0.22f) {
                float p = easeOutCubic(local / 0.22f);
                curX = lerp(entryX, targetX, p);
                curY = lerp(entryY, targetY, p) - (float) Math.abs(Math.sin(p * Math.PI * 3.0)) * (14f * s);
                if (entryDrawable != null) {
                    body = entryDrawable;
                }
                returning = false;
                curAlpha = 1f;
            } else if (local < 0.78f) {
                body = mainDrawable != null ? mainDrawable : entryDrawable;
                returning = false;
                curAlpha = 1f;
            } else {
                float p = easeInCubic((local - 0.78f) / 0.22f);
                curX = lerp(targetX, entryX, p);
                curY = lerp(targetY, entryY, p) - (float) Math.abs(Math.sin(p * Math.PI * 3.0)) * (12f * s);
                curAlpha = 1f - p * 0.85f;
                if (entryDrawable != null) {
                    body = entryDrawable;
                }
                returning = true;
            }
        } else if ("TOP_DROP".equals(choreography)) {
            if (local < 0.24f) {
                curY = lerp(entryY, targetY, easeOutBack(local / 0.24f));
                curAlpha = 1f;
            } else if (local < 0.80f) {
                curX = targetX + (float) Math.sin((local - 0.24f) * 18f) * (10f * s);
                curAlpha = 1f;
            } else {
                float p = easeInCubic((local - 0.80f) / 0.20f);
                curY = lerp(targetY, entryY, p);
                curAlpha = 1f - p;
            }
            float ropeLen = size * 0.35f;
            corePaint.setShader(null);
            corePaint.setColor(withAlpha(activeColor, 0.55f * curAlpha));
            corePaint.setStrokeWidth(Math.max(1.2f, 3f * s));
            canvas.drawLine(curX, 0f, curX, Math.max(0f, curY - ropeLen), corePaint);
            returning = false;
        } else { // POP_PEEK
            if (local < 0.20f) {
                float p = easeOutBack(local / 0.20f);
                curX = lerp(entryX, targetX, p);
                curY = lerp(entryY, targetY, p);
                curAlpha = Math.min(1f, local / 0.10f);
            } else if (local < 0.82f) {
                curAlpha = 1f;
            } else {
                float p = easeInCubic((local - 0.82f) / 0.18f);
                curX = lerp(targetX, entryX, p);
                curY = lerp(targetY, entryY, p);
                curAlpha = 1f - p;
            }
            returning = false;
        }

        // Nothing is drawn once the fade leaves under 2% opacity; the carried icon is skipped then
        // too.
        if (body == null || curAlpha <= 0.02f) return;

        // Returning runs face the opposite way from the entry run.
        boolean renderMirror = returning ? !mirrorForStart : mirrorForStart;
        canvas.save();
        canvas.translate(curX, curY);
        if (renderMirror) {
            canvas.scale(-1f, 1f);
        }
        // Drawn centred on (curX, curY); the size is rounded with a 16px floor, and half of it is
        // subtracted after the optional mirror.
        int drawSize = Math.max(16, Math.round(size));
        int half = -(drawSize / 2);
        canvas.translate(half, half);
        body.setBounds(0, 0, drawSize, drawSize);
        // Phase alpha is clamped to 0..1 and multiplied by the configured brightness before
        // becoming a 0..255 drawable alpha.
        body.setAlpha(Math.round(Math.max(0f, Math.min(1f, curAlpha)) * cfg.brightnessAlpha() * 255f));
        body.draw(canvas);
        canvas.restore();

        // The icon is drawn after restore, in unmirrored canvas space, and takes the mirror flag
        // to pick its side itself.
        if (cfg.showAppIcon) {
            drawCarriedAppIcon(canvas, curX, curY, size, s, local, curAlpha, renderMirror);
        }
    }

    /** 角色托举动作上的卡通化 App 图标，围绕角色做轻微惯性晃动和节奏同步。 */
    private void drawCarriedAppIcon(Canvas canvas, float cx, float cy, float size, float s,
                                    float local, float curAlpha, boolean mirrored) {
        // Skips near-invisible frames. The icon moves with the character: a slow bob, tilt and
        // squash while held, and small fast hops with a fixed tilt while moving.
        if (curAlpha <= 0.03f) return;
        float bob;
        float tilt;
        float squash;
        // Held window 0.2–0.8: up to 9% box bob, two full ±8° tilt swings and up to 10% larger.
        // Outside it, abs(sin(local·12π)) gives 12 small 4% hops over the full progress.
        if (local >= 0.20f && local <= 0.80f) {
            float p = (local - 0.20f) / 0.60f;
            float wave = (float)Math.sin(p * Math.PI);
            bob = -wave * (size * 0.09f);
            tilt = (float)Math.sin(p * Math.PI * 4.0) * 8f;
            squash = 1f + wave * 0.10f;
        } else {
            bob = -Math.abs((float)Math.sin(local * Math.PI * 12.0)) * (size * 0.04f);
            tilt = mirrored ? -6f : 6f;
            squash = 1f;
        }
        // The icon sits 0.34 box toward the facing side and slightly below centre.
        float direction = mirrored ? -1f : 1f;
        float iconCx = cx + direction * (size * 0.34f);
        float iconCy = cy + size * 0.06f + bob;
        // outer is the icon square's side (icon is its half-extent) with an 18px floor: a 203.8px
        // box gives about 73.4px with corners of 0.28·outer.
        float outer = Math.max(18f, size * 0.36f * squash);
        float icon = outer * 0.5f;
        float corner = outer * 0.28f;

        canvas.save();
        canvas.translate(iconCx, iconCy);
        canvas.rotate(tilt);
        float drawAlpha = Math.max(0f, Math.min(1f, curAlpha)) * cfg.brightnessAlpha();
        int aInt = Math.round(255f * drawAlpha); // 整个图标统一 alpha，避免底座和图标淡出不对称。
        // Backing plate 2·s larger on each side, tinted with the alert colour at 35% of the icon
        // alpha.
        tmpRect.set(-icon - 2f * s, -icon - 2f * s, icon + 2f * s, icon + 2f * s);
        textBgPaint.setColor(withAlpha(activeColor, 0.35f * drawAlpha));
        canvas.drawRoundRect(tmpRect, corner + 2f * s, corner + 2f * s, textBgPaint);

        tmpRect.set(-icon, -icon, icon, icon);
        // Without a usable bitmap a green rounded square with two white dots is drawn in its
        // place.
        if (activeAppIcon != null && !activeAppIcon.isRecycled()) {
            sparkPaint.setShader(null);
            sparkPaint.setAlpha(aInt);
            canvas.drawBitmap(activeAppIcon, null, tmpRect, sparkPaint);
            // sparkPaint is shared with the halo sparkles, so its alpha goes back to full
            // immediately.
            sparkPaint.setAlpha(255);
        } else {
            textBgPaint.setColor(withAlpha(0xFF22C55E, drawAlpha));
            canvas.drawRoundRect(tmpRect, corner, corner, textBgPaint);
            lensBodyPaint.setShader(null);
            lensBodyPaint.setColor(withAlpha(Color.WHITE, drawAlpha));
            canvas.drawCircle(-outer * 0.14f, -outer * 0.04f, outer * 0.18f, lensBodyPaint);
            canvas.drawCircle(outer * 0.14f, outer * 0.08f, outer * 0.14f, lensBodyPaint);
        }
        lensRingPaint.setStrokeWidth(Math.max(1.0f, 2.6f * s));
        lensRingPaint.setColor(withAlpha(Color.WHITE, drawAlpha * 0.8f));
        canvas.drawRoundRect(tmpRect, corner, corner, lensRingPaint);
        canvas.restore();
    }

    /**
     * Linear fade in and out: for 2050ms with 260/420 fades, 100ms gives 0.385 and 1900ms gives
     * 150/420 = 0.357. When the total is shorter than both fades, the fade-in test wins.
     */
    private static float computeEnvelope(long elapsedMs, long totalMs, long fadeInMs, long fadeOutMs) {
        if (elapsedMs < fadeInMs) return Math.max(0f, elapsedMs / (float) fadeInMs);
        if (elapsedMs > totalMs - fadeOutMs) return Math.max(0f, (totalMs - elapsedMs) / (float) fadeOutMs);
        return 1f;
    }

    /**
     * Unclamped: t above 1 (from easeOutBack) overshoots past to.
     */
    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    /**
     * Fast start, slow finish: 0.5 maps to 1 - 0.5³ = 0.875.
     */
    private static float easeOutCubic(float t) {
        float inv = 1f - t;
        return 1f - inv * inv * inv;
    }

    /**
     * Slow start, fast finish: 0.5 maps to 0.125.
     */
    private static float easeInCubic(float t) {
        return t * t * t;
    }

    /** 回弹缓动：末段略微越过目标再回落。 */
    private static float easeOutBack(float t) {
        // Maps 0→0 and 1→1 but rises above 1 near the end, e.g. t = 0.8 gives 1 - 0.0196 + 0.058 =
        // 1.038.
        float x = t - 1f;
        return 2.45f * x * x * x + 1f + 1.45f * x * x;
    }

    /**
     * Replaces the alpha byte and drops the colour's own alpha; alpha is clamped to 0..1, so 0.5
     * becomes 128.
     */
    private static int withAlpha(int color, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return (color & 0x00FFFFFF) | (a << 24);
    }

    /**
     * Moves each RGB channel toward 255 by ratio; 0 keeps the colour, 1 gives white, and the
     * result is always opaque.
     */
    private static int blendWithWhite(int color, float ratio) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        r = Math.min(255, Math.round(r + (255 - r) * ratio));
        g = Math.min(255, Math.round(g + (255 - g) * ratio));
        b = Math.min(255, Math.round(b + (255 - b) * ratio));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    // =============================================================================
    // 透明动画：逐帧位图 + 相机孔裁剪 + App 图标叠层
    // =============================================================================

    private void drawFluidClip(Canvas canvas, CameraGeometry geom, int w, int h, float s, float local) {
        // Draws one frame-clip frame: picks a scale and position from the spawn position and
        // camera location, hides the part over the camera hole, mirrors if needed, then overlays
        // the app icon using the clip's per-frame icon box.
        FluidAnimClip clip = activeFluidClip;
        if (clip == null || !clip.isReady()) return;

        // Unknown spawn names fall through to the last branch, centred horizontally at camera
        // height.
        String spawn = resolvedSpawnPos != null ? resolvedSpawnPos : "camera";
        boolean camera = "camera".equals(spawn);
        boolean edge = "right_edge".equals(spawn);
        boolean leftEdge = "left_edge".equals(spawn);
        boolean bottom = "bottom_edge".equals(spawn)
                || "bottom_center".equals(spawn);
        boolean top = "top_edge".equals(spawn)
                || "top_center".equals(spawn);

        // ── 相机区域边界（含圆环半径）──
        float cutPad = geom.ringRadius;
        // Bounds of the region both rings occupy; spawn layouts use them to keep clear of the
        // camera.
        float cutRight = Math.max(geom.cx1, geom.cx2) + cutPad;
        float cutLeft = Math.min(geom.cx1, geom.cx2) - cutPad;
        float cutTop = Math.min(geom.cy1, geom.cy2) - cutPad;
        float cutBottom = Math.max(geom.cy1, geom.cy2) + cutPad;
        float cutCenterY = (geom.cy1 + geom.cy2) * 0.5f;

        // ── 解析角色缩放 ──
        float scaleByExtent = 510f * s / Math.max(1f, clip.charExtent);

        float targetX;
        float targetY;
        float scale;
        boolean faceRightHint;

        // Each branch takes the smallest of an extent-based scale (510·s over the clip's character
        // extent, e.g. 0.894·510/600 = 0.76) and the scales that fit the clip into the allowed
        // box.
        if (camera) {
            faceRightHint = geom.cameraOnRight;
            float clearance = faceRightHint ? cutLeft : (w - cutRight);
            float boxW = Math.max(s * 260f, clearance) + s * 28f;
            float boxH = h - s * 24f;
            scale = Math.min(scaleByExtent, Math.min(boxW / Math.max(1f, clip.width), boxH / Math.max(1f, clip.height)));
        } else if (bottom) {
            // With the camera on the bottom, a bottom spawn may use only the width on the far side
            // of the camera; otherwise the full width.
            float zoneW = geom.cameraOnBottom
                    ? (geom.cameraOnRight ? cutLeft : w - cutRight)
                    : w;
            float capW = Math.max(240f * s, zoneW - s * 16f);
            float capH = h - s * 20f;
            scale = Math.min(scaleByExtent, Math.min(capW / Math.max(1f, clip.width), capH / Math.max(1f, clip.height)));
            faceRightHint = false;
        } else if (top) {
            float zoneW = !geom.cameraOnBottom
                    ? (geom.cameraOnRight ? cutLeft : w - cutRight)
                    : w;
            float capW = Math.max(240f * s, zoneW - s * 16f);
            float capH = h - s * 20f;
            scale = Math.min(scaleByExtent, Math.min(capW / Math.max(1f, clip.width), capH / Math.max(1f, clip.height)));
            faceRightHint = false;
        } else {
            float margin = 12f * s;
            scale = Math.min(scaleByExtent, Math.min((w - margin) / Math.max(1f, clip.width), (h - margin) / Math.max(1f, clip.height)));
            faceRightHint = false;
        }
        float drawW = clip.width * scale;
        float drawH = clip.height * scale;

        // ── 解析角色位置 ──
        if (camera) {
            // Placed beside the camera, overlapping the cut region by 16·s (the overlap is hidden
            // by the hole clip), with y clamped to 16·s margins.
            float gap = s * 16f;
            targetX = faceRightHint ? (cutLeft + gap - drawW) : (cutRight - gap);
            float zoneCy = geom.horizontalPair
                    ? (geom.cameraOnBottom ? h - drawH * 0.55f : geom.cy1 + drawH * 0.12f)
                    : cutCenterY;
            targetY = Math.max(16f * s, Math.min(h - drawH - 16f * s, zoneCy - drawH * 0.48f));
        } else if (edge) {
            if (geom.cameraOnRight) {
                float spaceRight = geom.cameraOnBottom
                        ? (cutTop - s * 16f)
                        : (h - cutBottom - s * 16f);
                // When that space is under 72% of the drawn height, the character moves to the
                // left edge, mirrored and vertically centred.
                if (spaceRight < drawH * 0.72f) {
                    // 相机同侧空间不足：改从左侧镜像出场，垂直居中
                    float margin = s * 16f;
                    float freeH = h - drawH;
                    targetY = Math.max(margin, Math.min(freeH - margin, freeH * 0.5f));
                    targetX = 0f;
                    faceRightHint = true;
                } else {
                    targetX = w - drawW;
                    targetY = geom.cameraOnBottom
                            ? Math.max(s * 16f, cutTop - drawH - s * 8f)
                            : Math.min(h - drawH - s * 16f, cutBottom + s * 8f);
                }
            } else {
                targetX = w - drawW;
                float margin = s * 16f;
                float freeH = h - drawH;
                targetY = Math.max(margin, Math.min(freeH - margin, freeH * 0.5f));
            }
        } else if (leftEdge) {
            // Faces right only for clips flush to the right edge alone. With the camera at
            // bottom-left it moves to the right edge and flips.
            faceRightHint = clip.flushRight && !clip.flushLeft;
            boolean moveToRight = !geom.cameraOnRight && geom.cameraOnBottom;
            targetY = h - drawH;
            if (moveToRight) {
                targetX = w - drawW;
                faceRightHint = !faceRightHint;
            } else {
                targetX = 0f;
            }
        } else if (bottom) {
            // Sits on the bottom edge, centred in the zone away from the camera, kept 8·s from
            // both sides.
            targetY = h - drawH;
            float zoneCx = geom.cameraOnBottom
                    ? (geom.cameraOnRight ? (cutLeft * 0.5f)
                        : (cutRight + (w - cutRight) * 0.5f))
                    : (w * 0.5f);
            targetX = Math.max(s * 8f, Math.min(w - drawW - s * 8f, zoneCx - drawW * 0.5f));
        } else if (top) {
            // peekMax is at most 17% of height or 34% of the free height, e.g. h 1000 and drawH
            // 600 give min(170, 136) = 136px.
            float peekMax = Math.min(h * 0.17f, (h - drawH) * 0.34f);
            peekMax = Math.max(0f, peekMax);
            float reveal;
            // reveal stays 0 until 0.18, eases out to 1 by 0.52, holds until 0.90, then eases back
            // to 0 by the end.
            if (local < 0.18f) {
                reveal = 0f;
            } else if (local < 0.52f) {
                float t = (local - 0.18f) / 0.34f;
                reveal = 1f - (1f - t) * (1f - t);
            } else if (local <= 0.90f) {
                reveal = 1f;
            } else {
                reveal = 1f - easeInCubic(Math.max(0f, (local - 0.90f) / 0.10f));
            }
            targetY = peekMax * reveal;
            float zoneCx = geom.cameraOnBottom
                    ? (w * 0.5f)
                    : (geom.cameraOnRight ? (cutLeft * 0.5f)
                        : (cutRight + (w - cutRight) * 0.5f));
            targetX = Math.max(s * 8f, Math.min(w - drawW - s * 8f, zoneCx - drawW * 0.5f));
        } else {
            // Default: centred horizontally, roughly level with the holes, clamped to 18·s
            // margins.
            targetX = (w - drawW) * 0.5f;
            float margin = 18f * s;
            targetY = Math.max(margin, Math.min(h - drawH - margin, cutCenterY - drawH * 0.48f));
        }

        // ── 构建相机孔 Path：紧贴实体圆孔 ──
        fluidCamPath.reset();
        // Uses the ring radius minus 2·s, so only the lens opening is cut out and the ring area
        // still shows the character; one rounded rect spans both holes.
        float holeRadius = geom.ringRadius - s * 2f;
        float holeLeft = Math.min(geom.cx1, geom.cx2) - holeRadius;
        float holeRight = Math.max(geom.cx1, geom.cx2) + holeRadius;
        float holeTop = Math.min(geom.cy1, geom.cy2) - holeRadius;
        float holeBot = Math.max(geom.cy1, geom.cy2) + holeRadius;
        tmpRect.set(holeLeft, holeTop, holeRight, holeBot);
        fluidCamPath.addRoundRect(tmpRect, holeRadius, holeRadius, Path.Direction.CW);

        // Frame chosen by elapsed clip time from clamped progress, e.g. local 0.5 of a 3000ms clip
        // looks up 1500ms.
        int frameIdx = clip.findFrameIndexAt((long)(Math.max(0f, Math.min(1f, local)) * clip.totalMs));

        // 角色画笔仅在亮度变化时重建 ColorFilter（LightingColorFilter 对 RGB 做乘法压暗）
        int aByte = Math.max(20, Math.min(255, Math.round(cfg.brightnessAlpha() * 255f)));
        // Brightness becomes a byte of at least 20. The filter multiplies RGB without touching
        // alpha, so 0.5 gives 128 and roughly halves each channel: the character darkens instead
        // of turning see-through. 254 or more means no filter.
        if (aByte != lastFluidBrightByte) {
            lastFluidBrightByte = aByte;
            fluidIconPaint.setAlpha(255);
            if (aByte >= 254) {
                fluidIconPaint.setColorFilter(null);
            } else {
                fluidIconPaint.setColorFilter(new LightingColorFilter(Color.rgb(aByte, aByte, aByte), 0));
            }
        }

        // Outer save pairs with the final restore and scopes the hole clip to this method.
        canvas.save();
        // Everything drawn below, frame and icon alike, skips the camera-hole path.
        canvas.clipOutPath(fluidCamPath);

        Bitmap frame = clip.getFrameBitmap(frameIdx);
        if (frame != null && !frame.isRecycled()) {
            canvas.save();
            // Mirrored frames move to the box's right edge and scale x by -1, so the flipped
            // bitmap fills the same box.
            if (faceRightHint) {
                canvas.translate(targetX + drawW, targetY);
                canvas.scale(-1f, 1f);
            } else {
                canvas.translate(targetX, targetY);
            }
            fluidIconSrc.set(0, 0, frame.getWidth(), frame.getHeight());
            fluidIconDst.set(0, 0, drawW, drawH);
            canvas.drawBitmap(frame, fluidIconSrc, fluidIconDst, fluidIconPaint);
            canvas.restore();
        }

        // App 图标叠层：只在有图标帧数据且图标非 null 时才画
        if (cfg.showAppIcon && activeAppIcon != null && !activeAppIcon.isRecycled()) {
            // Icon boxes are in clip pixels; boxes 4px or smaller in either dimension are ignored.
            FluidAnimClip.IconFrame ifr = clip.findIconAtFrame(frameIdx);
            if (ifr != null && ifr.w > 4f && ifr.h > 4f) {
                // 镜像时图标 x 按宽度翻转、角度取反；尺寸放大 9% 并裁剪到角色绘制区，
                // 避免图标边缘露出。
                float localX = faceRightHint ? (clip.width - ifr.x) : ifr.x;
                // When mirrored, x is flipped across the clip width and the angle negated. The
                // icon is enlarged 9%, clipped to the character box and drawn with the same
                // dimming paint.
                float sx2 = targetX + localX * scale;
                float sy2 = targetY + ifr.y * scale;
                float boost = 1.09f;
                float swp = ifr.w * scale * boost;
                float shp = ifr.h * scale * boost;
                float angle = faceRightHint ? -ifr.angleDeg : ifr.angleDeg;
                canvas.save();
                canvas.clipRect(targetX, targetY, targetX + drawW, targetY + drawH);
                canvas.translate(sx2, sy2);
                if (Math.abs(angle) > 0.1f) {
                    canvas.rotate(angle);
                }
                fluidIconSrc.set(0, 0, activeAppIcon.getWidth(), activeAppIcon.getHeight());
                fluidIconDst.set(-swp * 0.5f, -shp * 0.5f, swp * 0.5f, shp * 0.5f);
                canvas.drawBitmap(activeAppIcon, fluidIconSrc, fluidIconDst, fluidIconPaint);
                canvas.restore();
            }
        }

        // Drops the hole clip so the halo drawn later in onDraw is unaffected.
        canvas.restore();
    }
}
