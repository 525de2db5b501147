/*
 * Draws a full-screen incoming-call takeover around the phone's camera lens and turns taps on two
 * on-screen buttons into accept or decline callbacks. Callers bind call data and optional images
 * through bindCall, which starts a self-driven animation loop; each onDraw repaints the
 * background, ripples, character, call card and buttons, then asks for the next frame while the
 * view is running. Drawing happens in a rotated "viewer" coordinate system chosen from the
 * requested upright angle and the display rotation. onDraw stores the button centres, radius and
 * rotation, and onTouchEvent reads them back to hit-test touches, so touch handling depends on at
 * least one completed draw. stopAndRelease, also called on detach, stops the loop and the animated
 * drawables.
 */
package com.norsavan.app.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import com.norsavan.app.core.CallTakeoverDetector;
import com.norsavan.app.core.CameraGeometry;
import com.norsavan.app.core.HaloConfig;

/**
 * 来电接管界面：围绕摄像头镜头区绘制渐变背景、扩散呼吸描边、来电名片（来源 / 头像 / 姓名 / 声波 / 副标题）、
 * 角色动画，以及接听 / 挂断按钮。镜头位置由 {@link CameraGeometry#resolve} 计算。
 */
public final class CallTakeoverView extends View {

    /** 接听 / 挂断按钮的点击回调。 */
    public interface CallActionListener {
        /**
         * Called on the UI thread from onTouchEvent when a press that began on the accept button
         * is released on it.
         */
        void onAccept();
        void onDecline();
    }

    /**
     * Last bound call; when null, onDraw falls back to built-in placeholder labels for the source,
     * name and subtitle.
     */
    private CallTakeoverDetector.CallInfo callInfo;
    private Bitmap appIconBitmap;
    private Bitmap callerAvatarBitmap;
    /**
     * Set only once while null, so later binds keep the first character drawable until
     * stopAndRelease clears it.
     */
    private Drawable petDrawable;

    // ── 资源包动画剪辑（入场 / 循环）──
    private FluidAnimClip.CallAnimBundle callBundle;
    /**
     * Becomes true once the intro clip has been replaced by the loop clip, so onDraw stops
     * checking elapsed time against the intro length.
     */
    private boolean switchedToLoop = false;

    /**
     * Never null: setConfig and reloadMiniPreview ignore a null argument.
     */
    private HaloConfig cfg = new HaloConfig();

    /** true=来电预览小窗；false=全屏接管。 */
    private boolean miniPreviewMode = false;

    /** 查看方向（度）；-1=不旋转。 */
    private int uprightDegrees = -1;

    /** 本次来电开始动画的时间戳。 */
    private long startTimeMs = 0L;
    /**
     * While true, onDraw schedules another frame; it also guards startTimeMs so that repeated
     * binds during one call do not restart the timing.
     */
    private boolean running = false;

    // ── 交互状态 ──
    private CallActionListener actionListener;
    /** 挂断 / 接听按钮中心 + 半径，onDraw 里放置，onTouchEvent 复用做命中判断。 */
    private float decBtnX, decBtnY, accBtnX, accBtnY, btnRadius = 92f;
    /** 当前按下的按钮：0=无 / 1=挂断 / 2=接听。 */
    private int pressedTarget = 0;
    /** 上一帧解析到的查看方向旋转角，onTouchEvent 复用以同步变换触点。 */
    private int lastViewerRot = 0;

    /**
     * Shared scratch paint; sections and drawHandsetGlyph reset it, so each section must set its
     * own style and colour before drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint petBmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint namePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint subPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint hintPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Rounded rectangle around both lens centres, rebuilt each frame and used with clipOutPath so
     * the character is never drawn over the lens capsule.
     */
    private final Path capsulePath = new Path();
    private final Path avatarClipPath = new Path();
    private final RectF tmpRect = new RectF();
    /** 复用的源矩形与目标矩形（onDraw 每帧重置）。 */
    private final Rect tmpSrc = new Rect();
    private final RectF tmpDst = new RectF();

    public CallTakeoverView(Context ctx) {
        super(ctx);
        setClickable(true);
        setFocusable(false);
        // A hardware layer keeps the per-frame gradients, clips and bitmap draws on the GPU.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        namePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        namePaint.setColor(0xFFFFFFFF);
        subPaint.setColor(0xDCA2B0AA);
        hintPaint.setColor(0xC074807C);
    }

    /**
     * A null argument keeps the current config but still forces a redraw.
     */
    public void setConfig(HaloConfig cfg) {
        if (cfg != null) this.cfg = cfg;
        invalidate();
    }

    /** 预览小窗模式：禁交互。 */
    public void setMiniPreviewMode(boolean on) {
        miniPreviewMode = on;
        // Turning clickability off, together with the early return in onTouchEvent, keeps preview
        // touches from reaching the buttons.
        setClickable(!on);
        invalidate();
    }

    /**
     * 小窗预览换角色 / 换动作后重新加载并从入场动画开始播放，绑定预览用的假来电数据。
     */
    public void reloadMiniPreview(HaloConfig cfg, String variant) {
        // Stops and drops any current bundle before loading, so the preview always begins with the
        // new clip's intro rather than resuming an old loop.
        if (cfg != null) this.cfg = cfg;
        // 丢弃旧资源包
        if (callBundle != null) { callBundle.stopAll(); callBundle = null; }
        switchedToLoop = false;
        // 预览从头走入场：复位动画起点
        startTimeMs = SystemClock.uptimeMillis();
        // An empty or null role id falls back to a default role, and an empty variant falls back
        // to the peek action.
        String roleId = (this.cfg.callRoleId == null || this.cfg.callRoleId.isEmpty())
                ? "gemini" : this.cfg.callRoleId;
        String actionId = (variant == null || variant.isEmpty())
                ? "call_peek" : variant;
        FluidAnimClip.CallAnimBundle bundle = FluidAnimClip.loadCall(getContext(), roleId, actionId);
        // If the requested role or variant fails to load, the default pair is tried; bindCall
        // still works if that also returns null, and it then draws without a character.
        if (bundle == null) bundle = FluidAnimClip.loadCall(getContext(), "gemini", "call_peek");
        // Builds a fake call whose accent colour comes from the config, so the preview shows the
        // user's chosen colour.
        CallTakeoverDetector.CallInfo preview = new CallTakeoverDetector.CallInfo(
                "preview", "com.android.incallui", CallTakeoverDetector.TYPE_SYSTEM_PHONE, "系统电话", "来电预览",
                "手机来电 · 外屏沉浸接管", this.cfg.callColor, false, null, null, null, null, null);
        // No icon or avatar is passed, so the card shows the default silhouette unless earlier
        // bitmaps are still held.
        bindCall(preview, null, null, null, bundle);
    }

    /** 设置查看方向（度），负数表示不旋转。 */
    public void setUprightDegrees(int degrees) {
        // Normalises any non-negative angle into 0 to 359, for example 450 becomes 90; any
        // negative value becomes -1, meaning no rotation.
        uprightDegrees = degrees < 0 ? -1 : ((degrees % 360) + 360) % 360;
        invalidate();
    }

    public void setCallActionListener(CallActionListener l) {
        actionListener = l;
    }

    /** 绑定来电数据；appIcon/avatar/pet 可为 null。 */
    public void bindCall(CallTakeoverDetector.CallInfo info, Bitmap appIcon, Bitmap avatar, Drawable pet) {
        // Delegates with no animation bundle, so an existing bundle stays in place.
        bindCall(info, appIcon, avatar, pet, null);
    }

    /**
     * 绑定数据 + 资源包动画剪辑，立即开始动画。{@code bundle} 非 null 时先播入场（intro），
     * 再由 {@link #onDraw(android.graphics.Canvas)} 按已播时长切到循环（loop）。
     */
    public void bindCall(CallTakeoverDetector.CallInfo info, Bitmap appIcon, Bitmap avatar,
                         Drawable pet, FluidAnimClip.CallAnimBundle bundle) {
        callInfo = info;
        // A null or recycled bitmap leaves the previously bound icon or avatar in place instead of
        // clearing it.
        if (appIcon != null && !appIcon.isRecycled()) appIconBitmap = appIcon;
        if (avatar != null && !avatar.isRecycled()) callerAvatarBitmap = avatar;
        if (bundle != null) {
            // Replacing a bundle stops the old one's clips first; rebinding the same bundle object
            // does not stop it.
            if (callBundle != null && callBundle != bundle) { callBundle.stopAll(); }
            callBundle = bundle;
            switchedToLoop = false;
            // 先播入场；无 intro 则直接进循环
            if (bundle.introDrawable != null) {
                // The callback lets the drawable's frame updates invalidate this view;
                // verifyDrawable must also accept it, or those updates are ignored.
                bundle.introDrawable.setCallback(this);
                if (bundle.introDrawable instanceof AnimatedImageDrawable) {
                    AnimatedImageDrawable aid = (AnimatedImageDrawable) bundle.introDrawable;
                    // The intro plays once, with no repeat; onDraw later swaps in the loop after
                    // introMs has elapsed.
                    aid.setRepeatCount(0);
                    aid.start();
                }
            } else if (bundle.loopDrawable != null) {
                // With no intro, the loop starts at once and the elapsed-time switch in onDraw is
                // skipped.
                switchedToLoop = true;
                startLoopDrawable(bundle.loopDrawable);
            }
        }
        if (pet != null && petDrawable == null) {
            petDrawable = pet;
            if (petDrawable instanceof AnimatedImageDrawable) {
                AnimatedImageDrawable aid = (AnimatedImageDrawable) petDrawable;
                aid.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                aid.start();
            }
        }
        // Only the first bind after construction or stopAndRelease records the start time, which
        // drives the breathing phase and the intro-to-loop switch.
        if (!running) {
            running = true;
            startTimeMs = SystemClock.uptimeMillis();
        }
        // Starts the frame loop; each onDraw then re-posts itself while running stays true.
        postInvalidateOnAnimation();
    }

    /** 以无限重复启动循环段。 */
    private void startLoopDrawable(Drawable loop) {
        // Non-animated drawables only get the callback and are drawn as static images.
        if (loop == null) return;
        loop.setCallback(this);
        if (loop instanceof AnimatedImageDrawable) {
            AnimatedImageDrawable aid = (AnimatedImageDrawable) loop;
            aid.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
            aid.start();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this override, invalidateSelf from the pet, intro or loop drawable would not
        // trigger a redraw of this view.
        return super.verifyDrawable(who)
                || who == petDrawable
                || (callBundle != null && (who == callBundle.introDrawable || who == callBundle.loopDrawable));
    }

    /**
     * Sets running to false so the last onDraw stops re-posting frames; the call info and bitmaps
     * are kept, and the listener is dropped so no stale callback fires.
     */
    public void stopAndRelease() {
        running = false;
        if (callBundle != null) { callBundle.stopAll(); callBundle = null; }
        if (petDrawable instanceof AnimatedImageDrawable) {
            try { ((AnimatedImageDrawable) petDrawable).stop(); } catch (Throwable ignored) {}
        }
        petDrawable = null;
        actionListener = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass so animations and the listener are released whenever the view
        // leaves its window.
        stopAndRelease();
    }

    private int resolveViewerCanvasRotation() {
        // An unset upright angle means the canvas is drawn unrotated.
        if (uprightDegrees < 0) return 0;
        int displayRot = 0;
        try {
            Display d = getDisplay();
            if (d != null) {
                switch (d.getRotation()) {
                    case android.view.Surface.ROTATION_90: displayRot = 90; break;
                    case android.view.Surface.ROTATION_180: displayRot = 180; break;
                    case android.view.Surface.ROTATION_270: displayRot = 270; break;
                    default: displayRot = 0;
                }
            }
        } catch (Throwable ignored) {}
        // Subtracts the display rotation and wraps the result into 0 to 359; for example, upright
        // 90 on a display at ROTATION_270 gives (90 - 270) wrapped to 180.
        return ((uprightDegrees - displayRot) % 360 + 360) % 360;
    }

    /** 把视图坐标映射到按 rot 旋转后的查看方向坐标。 */
    private float[] mapPointToViewer(float tx, float ty, int w, int h, int rot) {
        // Inverts the canvas transform used in onDraw; for rotation 90 with width 1000, the view
        // point (200, 50) maps to viewer point (50, 800), the same spot the rotated drawing puts
        // there.
        switch (rot) {
            case 90: return new float[]{ty, w - tx};
            case 180: return new float[]{w - tx, h - ty};
            case 270: return new float[]{h - ty, tx};
            default: return new float[]{tx, ty};
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false in preview mode, or for a null event, lets the touch pass to views
        // underneath.
        if (miniPreviewMode || e == null) return false;   // 预览态不可交互

        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return false;

        // Uses the rotation from the last frame, so touches are tested in the same viewer
        // coordinates in which the buttons were drawn.
        float[] vc = mapPointToViewer(e.getX(), e.getY(), width, height, lastViewerRot);
        float tx = vc[0];
        float ty = vc[1];
        // 命中半径放大到按钮半径的 1.48 倍
        float hitR = btnRadius * 1.48f;
        int hit = 0;
        // Decline is tested first, so if the enlarged circles overlap, decline wins; with unit 0.5
        // the radius is 47 and the hit radius is about 69.6.
        if (Math.hypot(tx - decBtnX, ty - decBtnY) <= hitR) {
            hit = 1;   // 挂断
        } else if (Math.hypot(tx - accBtnX, ty - accBtnY) <= hitR) {
            hit = 2;   // 接听
        }

        // Every action returns true, so the view keeps the whole gesture even when the touch
        // misses both buttons.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedTarget = hit;
                invalidate();   // 按下缩放反馈
                return true;

            case MotionEvent.ACTION_MOVE:
                if (pressedTarget != 0 && pressedTarget != hit) {
                    // 手指滑出原按钮即取消按下态
                    pressedTarget = 0;
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
                // A button fires only if the press began on it and ends on it; sliding from
                // decline to accept and lifting fires nothing.
                int fire = (pressedTarget != 0 && pressedTarget == hit) ? pressedTarget : 0;
                pressedTarget = 0;
                invalidate();
                if (fire == 1 && actionListener != null) {
                    actionListener.onDecline();
                } else if (fire == 2 && actionListener != null) {
                    actionListener.onAccept();
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
                pressedTarget = 0;
                invalidate();
                return true;
        }
        // Other actions, such as extra pointers, are consumed without changing the pressed state.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;

        // Clears the whole view with black before rotating, so no part of the previous frame is
        // left outside the rotated area.
        canvas.drawColor(Color.BLACK);

        // 镜头安全区：预览态不取真实挖孔
        DisplayCutout cutout = null;
        if (!miniPreviewMode) {
            WindowInsets insets = getRootWindowInsets();
            if (insets != null) cutout = insets.getDisplayCutout();
        }
        // In preview mode the cutout stays null, so the lens positions depend only on the size and
        // config.
        CameraGeometry geom = CameraGeometry.resolve(width, height, cutout,
                cfg.caseFit, cfg.fineRadiusNudge);

        // 按查看方向旋转画布，之后全部在查看方向坐标系里绘制
        int viewerRot = miniPreviewMode ? 0 : resolveViewerCanvasRotation();
        // Saved for onTouchEvent, which must map touches with the same rotation used for this
        // frame.
        lastViewerRot = viewerRot;
        // For quarter turns the viewer's width and height are the view's height and width.
        boolean viewerSwap = viewerRot == 90 || viewerRot == 270;
        float viewerW = viewerSwap ? height : width;
        float viewerH = viewerSwap ? width : height;

        canvas.save();
        // Each translate-then-rotate pair keeps the rotated drawing inside the view bounds; it is
        // the inverse of mapPointToViewer.
        if (viewerRot == 90) {
            canvas.translate(width, 0); canvas.rotate(90f);
        } else if (viewerRot == 180) {
            canvas.translate(width, height); canvas.rotate(180f);
        } else if (viewerRot == 270) {
            canvas.translate(0, height); canvas.rotate(270f);
        }

        // Lens centres come in view coordinates and are mapped into viewer coordinates so they
        // line up with the rotated drawing.
        float[] c1 = mapPointToViewer(geom.cx1, geom.cy1, width, height, viewerRot);
        float[] c2 = mapPointToViewer(geom.cx2, geom.cy2, width, height, viewerRot);
        float cx1 = c1[0], cy1 = c1[1], cx2 = c2[0], cy2 = c2[1];
        float r = geom.ringRadius;
        // Bounding box of both lens circles; its corner radius r makes a capsule around the two
        // lenses.
        float left = Math.min(cx1, cx2) - r;
        float right = Math.max(cx1, cx2) + r;
        float top = Math.min(cy1, cy2) - r;
        float bottom = Math.max(cy1, cy2) + r;
        float clusterCx = (left + right) * 0.5f;
        float clusterCy = (top + bottom) * 0.5f;
        float halfViewerW = viewerW * 0.5f;
        // The lens side decides where the card, the side pose of the character and the docked
        // buttons go.
        boolean cameraOnLeft = clusterCx < halfViewerW;
        // True when the lenses sit in the lower half of the viewer, so the buttons move beside the
        // capsule instead of spanning the width.
        boolean lowerFrameDock = clusterCy > viewerH * 0.5f;

        // The config is never null here, so the accent always comes from the config's call colour.
        int accent = cfg != null ? cfg.callColor : (callInfo != null ? callInfo.accentColor : 0xFF22C55E);
        int accR = Color.red(accent);
        int accG = Color.green(accent);
        int accB = Color.blue(accent);
        long now = SystemClock.uptimeMillis();
        // 呼吸相位：以 2.88 秒为一个周期
        float phase = (now - startTimeMs) / 1000f % 2.88f / 2.88f;
        // One full breath is 2.88 s; for example, 4320 ms elapsed gives 1.44 / 2.88 = 0.5, which
        // is half a turn.
        float omega = (float) (phase * Math.PI * 2.0);
        // Scale factor relative to a 1208-pixel short side; a 604-pixel short side gives 0.5 and
        // halves every size below.
        float unit = Math.min(viewerW, viewerH) / CameraGeometry.REF_W;

        // ── 1. 以镜头区为中心的径向渐变背景 ──
        paint.reset();
        paint.setAntiAlias(true);
        // The glow fades from alpha 66 at the lens centre to 18 at 55 % of the radius, and is
        // transparent at the edge.
        int[] pc = new int[]{
                Color.argb(66, accR, accG, accB),
                Color.argb(18, accR, accG, accB),
                Color.TRANSPARENT
        };
        float[] ps = new float[]{0f, 0.55f, 1f};
        // The radius is 42 % of the viewer's longer side, so CLAMP fills the rest of the screen
        // with transparency.
        float pr = Math.max(viewerW, viewerH) * 0.42f;
        RadialGradient pg = new RadialGradient(clusterCx, clusterCy, pr, pc, ps, Shader.TileMode.CLAMP);
        paint.setShader(pg);
        canvas.drawRect(0, 0, viewerW, viewerH, paint);
        paint.setShader(null);

        // ── 2. 三层扩散呼吸描边 ──
        paint.setStyle(Paint.Style.STROKE);
        for (int w = 0; w < 3; w++) {
            // The three waves are spaced a third of a cycle apart; at phase 0.5 they sit at 0.5,
            // 0.833 and 0.167.
            float phaseW = (phase + w / 3f) % 1.0f;

            // 波纹向外扩散
            float rExpand = 230f * phaseW * unit;
            // 透明度随扩散衰减
            int alphaD = (int) (Math.pow(1.0f - phaseW, 1.45) * 160.0);
            // Each wave grows up to 230 units, and its alpha falls as (1 - p)^1.45 × 160, so p =
            // 0.5 gives about 58.
            alphaD = Math.max(0, Math.min(255, alphaD));

            int mixR = Math.min(255, accR + 40);
            int mixG = Math.min(255, accG + 40);
            int mixB = Math.min(255, accB + 40);
            paint.setColor(Color.argb(alphaD, mixR, mixG, mixB));
            // The stroke thins from 6.5 to 2.5 units as the wave spreads, and is never thinner
            // than 2 px.
            paint.setStrokeWidth(Math.max(2f, (6.5f - phaseW * 4f) * unit));
            tmpRect.set(left - rExpand, top - rExpand, right + rExpand, bottom + rExpand);
            // The corner radius grows with the offset, so each wave stays a capsule concentric
            // with the lens box.
            canvas.drawRoundRect(tmpRect, r + rExpand, r + rExpand, paint);
        }

        // 镜头胶囊区：角色动画不画进这里
        capsulePath.reset();
        // Rebuilt every frame because the lens box moves with rotation and size.
        tmpRect.set(left, top, right, bottom);
        capsulePath.addRoundRect(tmpRect, r, r, Path.Direction.CW);

        // ── 3. 按钮位置 ──
        btnRadius = 94f * unit;
        // Both buttons share this baseline at 82.5 % of the viewer height; onDraw stores it in
        // decBtnY and accBtnY later.
        float footY = viewerH * 0.825f;
        // With the lenses at the top, the buttons sit at 27 % and 73 % of the width.
        if (!lowerFrameDock) {
            decBtnX = 0.27f * viewerW;
            accBtnX = 0.73f * viewerW;
        } else if (cameraOnLeft) {
            // The buttons are placed within the space right of the capsule; for example, width
            // 1000 and right 400 give decline at 568 and accept at 844.
            float vRange = viewerW - right;
            decBtnX = 0.28f * vRange + right;
            accBtnX = vRange * 0.74f + right;
        } else {
            // With the lenses on the right, the buttons share the space from the left edge to the
            // capsule's left side.
            decBtnX = left * 0.28f;
            accBtnX = left * 0.74f;
        }
        // The horizontal centre for a standing character and for the docked hint text.
        float footCx = (decBtnX + accBtnX) * 0.5f;

        // ── 4. 角色动画 ──
        Drawable petToUse = petDrawable;
        Bitmap mp4Frame = null;
        boolean petAbove = false;
        boolean fromBundle = false;
        // A bundle, when it has a usable frame or drawable, overrides the bound pet drawable for
        // this frame.
        if (callBundle != null) {
            long bundleElapsed = now - startTimeMs;
            // Video bundles give a bitmap per elapsed time; a null or recycled frame leaves the
            // pet drawable as the fallback.
            if (callBundle.isMp4()) {
                mp4Frame = callBundle.getFrameAt(bundleElapsed);
                if (mp4Frame != null && !mp4Frame.isRecycled()) {
                    // Only the peek action is drawn beside the capsule; every other action stands
                    // above the buttons.
                    petAbove = !"call_peek".equals(callBundle.actionId);
                    fromBundle = true;
                } else {
                    mp4Frame = null;
                }
            } else {
                // 入场播完后切到循环
                if (!switchedToLoop && callBundle.loopDrawable != null
                        && (callBundle.introDrawable == null || bundleElapsed >= callBundle.introMs)) {
                    // The switch happens once, on the first frame after the intro's length has
                    // passed, or at once when there is no intro.
                    switchedToLoop = true;
                    if (callBundle.introDrawable instanceof AnimatedImageDrawable) {
                        try { ((AnimatedImageDrawable) callBundle.introDrawable).stop(); } catch (Throwable ignored) {}
                    }
                    startLoopDrawable(callBundle.loopDrawable);
                }
                // If the loop is missing, the intro stays in use after it finishes.
                Drawable use = switchedToLoop ? callBundle.loopDrawable : callBundle.introDrawable;
                if (use != null) {
                    petAbove = !"call_peek".equals(callBundle.actionId);
                    petToUse = use;
                    fromBundle = true;
                }
            }
        }

        // Nothing is drawn when there is neither a frame nor a drawable.
        if (mp4Frame != null || petToUse != null) {
            // Bundles give their own canvas size, while plain drawables use intrinsic size; both
            // are clamped to at least 1 to avoid dividing by zero.
            float baseW = Math.max(1, fromBundle ? callBundle.width : petToUse.getIntrinsicWidth());
            float baseH = Math.max(1, fromBundle ? callBundle.height : petToUse.getIntrinsicHeight());
            if (petAbove) {
                // 站在按钮上方，底边贴按钮
                float charBaseH = (fromBundle && callBundle.charExtent > 10f) ? callBundle.charExtent : baseH;
                // The scale is the smallest of three limits: 470 units for the character's extent,
                // 68 % of the width, and 40 % of the height.
                float petScale = Math.min(470f * unit / charBaseH,
                        Math.min(0.68f * viewerW / baseW, 0.4f * viewerH / baseH));
                // The feet rest a little above the button centres, at 0.36 of the button radius,
                // so the buttons overlap the character's base.
                float bottomY = footY - btnRadius * 0.36f;
                float topY = bottomY - petScale * baseH;
                canvas.save();
                float petW = baseW * petScale;
                // Clips out the lens capsule so the character never covers the camera.
                canvas.clipOutPath(capsulePath);
                float halfW = petW * 0.5f;
                if (mp4Frame != null) {
                    tmpSrc.set(0, 0, mp4Frame.getWidth(), mp4Frame.getHeight());
                    tmpDst.set(footCx - halfW, topY, footCx + halfW, bottomY);
                    canvas.drawBitmap(mp4Frame, tmpSrc, tmpDst, petBmpPaint);
                } else {
                    petToUse.setBounds(Math.round(footCx - halfW), Math.round(topY),
                            Math.round(footCx + halfW), Math.round(bottomY));
                    petToUse.draw(canvas);
                }
                canvas.restore();
            } else {
                // 贴在镜头胶囊外侧，朝向随镜头所在边翻转
                float petHeight = Math.min((bottom - top) * 0.66f, 430f * unit);
                // Keeps the source aspect ratio at a height of two-thirds of the capsule height,
                // capped at 430 units.
                float petW = baseW / baseH * petHeight;
                // 非资源包人形带轻微弹跳与摆动
                float bounceY = fromBundle ? 0f : (float) Math.sin(omega) * 9f * unit;
                float passiveTorque = fromBundle ? 0f : (float) Math.sin(omega - 0.5) * 2.4f;
                canvas.save();
                canvas.clipOutPath(capsulePath);
                float petLX = unit * 18f;
                // The origin sits 18 units inside the capsule edge facing the card, vertically
                // centred; the part overlapping the capsule is clipped away.
                canvas.translate(cameraOnLeft ? right - petLX : petLX + left, clusterCy + bounceY);
                // Mirrors horizontally when the lenses are on the right, so the character extends
                // leftward away from the capsule.
                if (!cameraOnLeft) canvas.scale(-1f, 1f);
                if (Math.abs(passiveTorque) > 0.05f) canvas.rotate(passiveTorque, 0, 0);

                if (mp4Frame != null) {
                    tmpSrc.set(0, 0, mp4Frame.getWidth(), mp4Frame.getHeight());
                    tmpDst.set(0, -petHeight * 0.5f, petW, petHeight * 0.5f);
                    canvas.drawBitmap(mp4Frame, tmpSrc, tmpDst, petBmpPaint);
                } else {
                    petToUse.setBounds(0, (int) (-petHeight * 0.5f), (int) petW, (int) (petHeight * 0.5f));
                    petToUse.draw(canvas);
                }
                canvas.restore();
            }
        }

        // 预览组件模拟绘制镜头本体占位
        if (miniPreviewMode) {
            // The preview has no real camera hole, so dark lens circles are painted at the
            // computed centres.
            paint.reset();
            paint.setAntiAlias(true);
            float[] cxs = {cx1, cx2};
            float[] cys = {cy1, cy2};
            for (int li = 0; li < 2; li++) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF14171F);
                canvas.drawCircle(cxs[li], cys[li], geom.lensRadius * 1.06f, paint);
                paint.setColor(0xFF06070A);
                canvas.drawCircle(cxs[li], cys[li], geom.lensRadius * 0.82f, paint);
                paint.setColor(0xFF1E293B); // 高光
                canvas.drawCircle(cxs[li] - geom.lensRadius * 0.22f, cys[li] - geom.lensRadius * 0.22f, geom.lensRadius * 0.14f, paint);
            }
        }

        // ── 5. 镜头胶囊描边：外层呼吸光晕 + 内层高亮 ──
        float omega2 = omega * 2f;
        // Oscillates at twice the breathing rate between 0.7 and 1.0, so the outer glow alpha
        // ranges from 94 to 135.
        float alphaPhaseW = (float) Math.sin(omega2) * 0.15f + 0.85f;
        glowPaint.reset();
        glowPaint.setAntiAlias(true);
        glowPaint.setStyle(Paint.Style.STROKE);

        float glowWidth = 16f * unit;
        glowPaint.setStrokeWidth(glowWidth);
        // The wide translucent stroke is drawn first, so the thin bright stroke drawn next sits on
        // top of it.
        glowPaint.setColor(Color.argb((int) (alphaPhaseW * 135f), accR, accG, accB));
        tmpRect.set(left, top, right, bottom);
        canvas.drawRoundRect(tmpRect, r, r, glowPaint);

        glowPaint.setStrokeWidth(unit * 6.5f);
        // Lightens each channel by 150, clamped to 255, for a near-white inner edge tinted by the
        // accent.
        int sR = Math.min(255, accR + 150);
        int sG = Math.min(255, accG + 150);
        int sB = Math.min(255, accB + 150);
        glowPaint.setColor(Color.argb(255, sR, sG, sB));
        canvas.drawRoundRect(tmpRect, r, r, glowPaint);

        // ── 6. 胶囊外侧的来电名片 ──
        float infoCenterX = cameraOnLeft ? (right + viewerW) * 0.5f + unit * 46f
                : left * 0.5f - unit * 46f;
        // The card starts higher when a standing character needs room above the buttons.
        float sy = (petAbove ? 0.068f : 0.095f) * viewerH;

        // 来源标签 + 应用图标
        String source = callInfo != null ? callInfo.sourceLabel : "微信语音来电";
        titlePaint.setTextSize(46f * unit);
        int oR = Math.min(255, accR + 125);
        int oG = Math.min(255, accG + 65);
        int oB = Math.min(255, accB + 90);
        titlePaint.setColor(Color.rgb(oR, oG, oB));
        float sourceW = titlePaint.measureText(source);

        float ic = unit * 52f;
        // Centres the icon, a gap equal to glowWidth, and the text together as one group on
        // infoCenterX; the group is only the text when no icon is bound.
        float sx = infoCenterX - ((appIconBitmap != null ? ic + glowWidth : 0f) + sourceW) * 0.5f;

        if (appIconBitmap != null && !appIconBitmap.isRecycled()) {
            tmpSrc.set(0, 0, appIconBitmap.getWidth(), appIconBitmap.getHeight());
            tmpDst.set(sx, sy - 0.78f * ic, sx + ic, ic * 0.22f + sy);
            canvas.drawBitmap(appIconBitmap, tmpSrc, tmpDst, null);
            // Shifts the text start past the icon and gap.
            sx += ic + glowWidth;
        }
        canvas.drawText(source, sx, sy, titlePaint);

        // 头像
        float avatarCx = infoCenterX;
        // The avatar centre sits 195 units below the source baseline, and everything below it
        // stacks from here.
        float avatarCy = sy + 195f * unit;
        float avatarR = 102f * unit;

        // 头像外的呼吸波纹
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        for (int rw = 0; rw < 2; rw++) {
            float pW = (phase + rw * 0.5f) % 1.0f;
            // Two rings half a cycle apart grow 52 units outward and fade from alpha 165 to 0.
            int ringAlpha = Math.max(0, (int) ((1.0f - pW) * 165f));
            int ringColorR = Math.min(255, accR + 40);
            int ringColorG = Math.min(255, accG + 40);
            int ringColorB = Math.min(255, accB + 40);
            paint.setColor(Color.argb(ringAlpha, ringColorR, ringColorG, ringColorB));
            paint.setStrokeWidth(unit * 4f);
            float ringR = 8f * unit + avatarR + pW * 52f * unit;
            canvas.drawCircle(avatarCx, avatarCy, ringR, paint);
        }

        // 头像底色
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF263038);
        canvas.drawCircle(avatarCx, avatarCy, avatarR, paint);

        if (callerAvatarBitmap != null && !callerAvatarBitmap.isRecycled()) {
            // 来电头像按圆形裁切
            canvas.save();
            avatarClipPath.reset();
            // The clip is 2 units smaller than the disc, so the bitmap edge stays inside the
            // outline stroke drawn later.
            avatarClipPath.addCircle(avatarCx, avatarCy, avatarR - unit * 2f, Path.Direction.CW);
            canvas.clipPath(avatarClipPath);
            tmpSrc.set(0, 0, callerAvatarBitmap.getWidth(), callerAvatarBitmap.getHeight());
            tmpDst.set(avatarCx - avatarR, avatarCy - avatarR, avatarCx + avatarR, avatarCy + avatarR);
            canvas.drawBitmap(callerAvatarBitmap, tmpSrc, tmpDst, null);
            canvas.restore();
        } else {
            // 无头像时画默认人形图标
            paint.setColor(0xFFD6E0EA);
            // A head circle above the centre; the oval body that follows is clipped to the disc so
            // only its top shows.
            canvas.drawCircle(avatarCx, avatarCy - 18 * unit, 34 * unit, paint);
            canvas.save();
            avatarClipPath.reset();
            avatarClipPath.addCircle(avatarCx, avatarCy, avatarR - unit * 2f, Path.Direction.CW);
            canvas.clipPath(avatarClipPath);
            tmpRect.set(avatarCx - 66 * unit, avatarCy + 24 * unit, avatarCx + 66 * unit, avatarCy + 132 * unit);
            canvas.drawOval(tmpRect, paint);
            canvas.restore();
        }

        // 头像描边
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.5f * unit);
        int fRed = Math.min(255, accR + 100);
        int fGreen = Math.min(255, accG + 65);
        int fBlue = Math.min(255, accB + 85);
        paint.setColor(Color.argb(230, fRed, fGreen, fBlue));
        canvas.drawCircle(avatarCx, avatarCy, avatarR, paint);

        // 来电者姓名
        float freeW = cameraOnLeft ? viewerW - right : left;
        // The text width is the free space beside the capsule minus 60 units, but never less than
        // 280 units.
        float textMaxW = Math.max(280f * unit, freeW - 60f * unit);
        String callerName = callInfo != null ? callInfo.callerName : "微信来电";
        namePaint.setTextSize(82f * unit);
        // Long names are cut with an ellipsis, so the measured width used for centring matches
        // what is drawn.
        CharSequence ellipName = TextUtils.ellipsize(callerName, namePaint, textMaxW, TextUtils.TruncateAt.END);
        float nameW = namePaint.measureText(ellipName, 0, ellipName.length());
        float nameY = avatarCy + avatarR + 108f * unit;
        canvas.drawText(ellipName, 0, ellipName.length(), avatarCx - nameW * 0.5f, nameY, namePaint);

        // 声波音柱：共 11 根，中间最高、两端渐低
        float waveY = 68f * unit + nameY;
        int numBars = 11;
        float barW = 10 * unit;
        float barGap = 14 * unit;
        float gaps = numBars - 1;
        // The start is offset by half the total width of 11 bars and 10 gaps, so the bars are
        // centred under the avatar.
        float barStartX = avatarCx - (numBars * barW + gaps * barGap) * 0.5f;

        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < numBars; i++) {
            float halfGaps = gaps * 0.5f;
            // 包络：中间高、边缘低
            float envFactor = 1.0f - (float) Math.pow(Math.abs(i - halfGaps) / halfGaps, 1.4) * 0.65f;
            float barWave = (float) Math.sin(omega2 + 0.85f * i) * 0.5f + 0.5f;
            // Each bar's height runs from 16 to 72 units times the envelope, driven by a sine wave
            // shifted 0.85 rad per bar.
            float physH = (barWave * 56f + 16f) * envFactor * unit;

            float barX = i * (barW + barGap) + barStartX;
            int barR = Math.min(255, accR + 65);
            int barG = Math.min(255, accG + 55);
            int barB = Math.min(255, accB + 60);
            // 交替配色
            paint.setColor(i % 2 == 0 ? Color.argb(240, barR, barG, barB) : Color.argb(215, accR, accG, accB));
            tmpRect.set(barX, waveY - physH * 0.5f, barX + barW, waveY + physH * 0.5f);
            canvas.drawRoundRect(tmpRect, barW * 0.5f, barW * 0.5f, paint);
        }

        // 副标题
        String subtitle = callInfo != null ? callInfo.subtitle : "邀请你进行语音通话...";
        subPaint.setTextSize(34f * unit);
        CharSequence subEl = TextUtils.ellipsize(subtitle, subPaint, textMaxW, TextUtils.TruncateAt.END);
        float subtitleW = subPaint.measureText(subEl, 0, subEl.length());
        canvas.drawText(subEl, 0, subEl.length(), avatarCx - subtitleW * 0.5f, waveY + 76f * unit, subPaint);

        // ── 7. 挂断 / 接听按钮 ──
        decBtnY = footY;
        accBtnY = footY;

        // 挂断
        float decScale = pressedTarget == 1 ? 0.9f : 1.0f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFEE423A);
        canvas.drawCircle(decBtnX, decBtnY, btnRadius * decScale, paint);
        drawHandsetGlyph(canvas, decBtnX, decBtnY, btnRadius * 0.48f * decScale, 0);

        // 接听按钮外的扩散波纹
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < 2; i++) {
            float pW = (phase + i * 0.5f) % 1.0f;
            // Rings start 6 units outside the button and grow 52 units, with alpha falling from
            // 185.
            float ringR = btnRadius + 6f * unit + pW * 52f * unit;
            int ringAlpha = Math.max(0, (int) ((1.0f - pW) * 185f));
            int ringColorR = Math.min(255, accR + 40);
            int ringColorG = Math.min(255, accG + 40);
            int ringColorB = Math.min(255, accB + 40);
            paint.setColor(Color.argb(ringAlpha, ringColorR, ringColorG, ringColorB));
            paint.setStrokeWidth(4.2f * unit);
            canvas.drawCircle(accBtnX, accBtnY, ringR, paint);
        }

        // 接听按钮轻微搏动，按下时缩小
        float pulseAdj = (float) Math.sin(omega2) * 0.035f + 1.0f;
        // Pressing overrides the pulse with a fixed 0.9 shrink, the same feedback as the decline
        // button.
        if (pressedTarget == 2) pulseAdj = 0.9f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF18C462);
        canvas.drawCircle(accBtnX, accBtnY, btnRadius * pulseAdj, paint);

        // The accept glyph is turned -135° and swings ±6° with the pulse; the decline glyph stays
        // at 0°.
        float arrowRot = (float) Math.sin(omega2) * 6f;
        drawHandsetGlyph(canvas, accBtnX, accBtnY, btnRadius * 0.48f * pulseAdj, -135f + arrowRot);

        // 底部提示
        hintPaint.setTextSize(30f * unit);
        String hintText = "接听后自动进入通话 · 音量键静音";
        float hw = hintPaint.measureText(hintText);
        // Centred between the docked buttons, or on the viewer centre when the buttons span the
        // width.
        canvas.drawText(hintText, (lowerFrameDock ? (decBtnX + accBtnX) * 0.5f : halfViewerW) - hw * 0.5f,
                viewerH * 0.945f, hintPaint);

        canvas.restore();
        // Requests the next frame only while running, which stopAndRelease clears.
        if (running) postInvalidateOnAnimation();
    }

    /** 以 (cx,cy) 为中心、尺寸 r、旋转 deg 画一个白色电话听筒符号。 */
    private void drawHandsetGlyph(Canvas canvas, float cx, float cy, float r, float deg) {
        // Translates and rotates so the glyph is drawn around the origin; both are undone by the
        // restore.
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(deg);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(0xFFFFFFFF);

        paint.setStyle(Paint.Style.STROKE);
        // The stroke width and round caps scale with r, so the glyph keeps its proportions at any
        // button size.
        paint.setStrokeWidth(r * 0.34f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        tmpRect.set(-r * 0.92f, -r * 0.25f, r * 0.92f, r * 1.18f);
        // The sweep runs from 208° to 332°, an arc over the top of an oval whose centre lies below
        // the origin, forming the handset's bridge.
        canvas.drawArc(tmpRect, 208f, 124f, false, paint);

        paint.setStyle(Paint.Style.FILL);
        float capW = r * 0.42f;
        float capH = r * 0.36f;
        // Two rounded caps at the arc's left and right ends form the earpiece and mouthpiece; this
        // overwrites tmpRect.
        tmpRect.set(-r * 0.94f, -r * 0.04f, -r * 0.94f + capW, -r * 0.04f + capH);
        canvas.drawRoundRect(tmpRect, capH * 0.35f, capH * 0.35f, paint);
        tmpRect.set(r * 0.94f - capW, -r * 0.04f, r * 0.94f, -r * 0.04f + capH);
        canvas.drawRoundRect(tmpRect, capH * 0.35f, capH * 0.35f, paint);

        canvas.restore();
    }
}
