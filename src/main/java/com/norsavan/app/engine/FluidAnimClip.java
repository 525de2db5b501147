/*
 * Loads two kinds of frame animation from a character pack and answers per-frame queries about
 * them. loadNotify builds a FluidAnimClip from a required track JSON plus an MP4 or, failing that,
 * a WebP. The clip holds exactly one live decoder, and the track gives the icon timeline and the
 * edge flags. loadCall builds a CallAnimBundle from raw assets: meta JSON, then intro/loop MP4
 * decoders, or intro/loop Drawables when neither MP4 decodes. Callers map elapsed time to a frame
 * index, then fetch the bitmap and the icon for that index. reset and release act on whichever
 * decoders exist.
 */
package com.norsavan.app.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 流体动效（Fluid Effect）容器。
 * <p>
 * 帧动画（MP4 优先，否则 WEBP）加一份独立的"图标轨迹"时间线。
 *
 * <h4>磁盘格式</h4>
 * <ul>
 *   <li>{@code fluid/&lt;name&gt;.mp4}              —— 帧动画（MP4，优先使用，复用 {@link Mp4FrameDecoder}）</li>
 *   <li>{@code fluid/&lt;name&gt;.webp}             —— 帧动画（WEBP，无可用 MP4 时使用，复用 {@link WebpFrameDecoder}）</li>
 *   <li>{@code fluid/&lt;name&gt;.track.json}       —— 图标轨迹时间线，格式
 *       {@code {"w":N,"h":N,"totalMs":M,"charExtent":E,"timeline":[{"t":..,"d":..,"i":[x,y,w,h,angle]}, ...]}}，
 *       其中 t/d 单位 ms；{@code i} 也可为 {@code [x,y,s]}（宽高均取 s）；{@code i} 缺失或不足 3 项表示该帧无图标。</li>
 *   <li>{@code flushLeft/Right/Top/Bottom}          —— 4 边裁切信号（默认 false）。</li>
 * </ul>
 *
 * <p>加载失败（包缺文件）时返回 null。</p>
 */
public final class FluidAnimClip {

    /**
     * WebP decoder; loadNotify leaves it null whenever an MP4 decoder was created, so the clip
     * never holds both.
     */
    public final WebpFrameDecoder decoder;
    /** MP4 解码器（优先于 WebP 播放）。mp4 与 webp 互斥，至少一个非空。 */
    public final Mp4FrameDecoder mp4Decoder;

    /** 轨迹单帧：起始时间与持续时长单位 ms。 */
    public static final class IconFrame {
        /**
         * Copied from the frame's "t" value (default 0); durationMs comes from "d" (default 42).
         */
        public final int startMs;
        public final int durationMs;
        /** 这一帧是否有图标；false 时坐标与尺寸均为 0。 */
        public final boolean hasIcon;
        /**
         * Taken from elements 0 and 1 of the frame's "i" array; w and h come from elements 2 and
         * 3, or both from element 2 in the three-element form.
         */
        public final float x;
        public final float y;
        public final float w;
        public final float h;
        /** 旋转角度；三元素格式下为 0。 */
        public final float angleDeg;

        public IconFrame(int startMs, int durationMs, boolean hasIcon,
                  float x, float y, float w, float h, float angleDeg) {
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.hasIcon = hasIcon;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.angleDeg = angleDeg;
        }
    }

    /**
     * Set from the track's "w"/"h" when present, else from the decoder's size, and clamped to at
     * least 1.
     */
    public final int width;
    public final int height;
    /**
     * The MP4 duration when MP4 is used; otherwise the WebP duration if positive, else the track's
     * clamped totalMs hint.
     */
    public final long totalMs;
    public final float charExtent;
    public final boolean flushLeft;
    public final boolean flushRight;
    public final boolean flushTop;
    public final boolean flushBottom;
    /**
     * One slot per element of the JSON "timeline" array, in the same order; a slot stays null when
     * its element is not an object.
     */
    public final IconFrame[] timeline;

    private FluidAnimClip(WebpFrameDecoder decoder, Mp4FrameDecoder mp4Decoder,
                          int width, int height, long totalMs,
                          float charExtent,
                          boolean flushLeft, boolean flushRight,
                          boolean flushTop, boolean flushBottom,
                          IconFrame[] timeline) {
        this.decoder = decoder;
        this.mp4Decoder = mp4Decoder;
        this.width = width;
        this.height = height;
        this.totalMs = totalMs;
        this.charExtent = charExtent;
        this.flushLeft = flushLeft;
        this.flushRight = flushRight;
        this.flushTop = flushTop;
        this.flushBottom = flushBottom;
        this.timeline = timeline;
    }

    /** 资源是否完整可用：MP4 或 WebP 任一可用即视为就绪。 */
    public boolean isReady() {
        return mp4Decoder != null || decoder != null;
    }

    /** 按 atMs 找当前 WEBP/MP4 帧索引。 */
    public int findFrameIndexAt(long atMs) {
        // Delegates to the MP4 decoder first, then WebP; yields 0 when neither exists.
        if (mp4Decoder != null) return mp4Decoder.findFrameIndexAt(atMs);
        return decoder != null ? decoder.findFrameIndexAt(atMs) : 0;
    }

    /** 取对应帧的位图（MP4 优先）。 */
    public Bitmap getFrameBitmap(int frameIndex) {
        // Returns null only when no decoder exists or the delegate itself returns null.
        if (mp4Decoder != null) return mp4Decoder.getFrameBitmap(frameIndex);
        return decoder != null ? decoder.getFrameBitmap(frameIndex) : null;
    }

    /** 拿到当前帧对应的 IconFrame（索引夹到时间线范围内）；无时间线或该帧无图标时返回 null。 */
    public IconFrame findIconAtFrame(int frameIndex) {
        // The frame index is used directly as a timeline index, so decoder frame order and
        // timeline order are expected to match.
        if (timeline == null || timeline.length == 0) return null;
        // Clamp example with 10 entries: index 15 maps to 9, index -3 maps to 0, so the last or
        // first icon is reused outside the range.
        int idx = Math.max(0, Math.min(timeline.length - 1, frameIndex));
        IconFrame f = timeline[idx];
        // A null slot (non-object JSON element) and a frame without an icon both yield null.
        return f != null && f.hasIcon ? f : null;
    }

    /**
     * Each decoder is reset only when present, so this is harmless on the fallback path where one
     * is null.
     */
    public void reset() {
        if (mp4Decoder != null) mp4Decoder.reset();
        if (decoder != null) decoder.reset();
    }

    public void release() {
        if (mp4Decoder != null) mp4Decoder.release();
        if (decoder != null) decoder.release();
    }

    /** 从 pack 目录读流体动效 + 图标轨迹；轨迹缺失或动画（MP4/WEBP）都不可用时返回 null。 */
    public static FluidAnimClip loadNotify(Context context, CharacterPackManager.CharacterPack pack,
                                           String fluidAnimId) {
        // An empty animation id is rejected here, before any pack file is read.
        if (context == null || pack == null || fluidAnimId == null || fluidAnimId.isEmpty()) return null;
        byte[] trackBytes = CharacterPackManager.readPackFileBytes(
                context, pack, "fluid/" + fluidAnimId + ".track.json");
        // The track file is mandatory; without it no clip is returned even if an MP4 or WebP
        // exists.
        if (trackBytes == null || trackBytes.length == 0) return null;
        try {
            JSONObject trackJson = new JSONObject(new String(trackBytes, StandardCharsets.UTF_8));
            JSONArray timelineArr = trackJson.optJSONArray("timeline");
            int timelineLen = timelineArr != null ? timelineArr.length() : 0;
            // Missing totalMs gives 4000; anything below 1000 is raised, e.g. 600 becomes 1000.
            // The hint feeds the MP4 decoder and the WebP fallback duration.
            long totalMsHint = Math.max(1000L, trackJson.optLong("totalMs", 4000L));
            byte[] mp4Bytes = CharacterPackManager.readPackFileBytes(
                    context, pack, "fluid/" + fluidAnimId + ".mp4");
            Mp4FrameDecoder mp4 = null;
            // Files of 64 bytes or less are not tried; create may still return null, in which case
            // the WebP path runs.
            if (mp4Bytes != null && mp4Bytes.length > 64) {
                mp4 = Mp4FrameDecoder.create(mp4Bytes, timelineLen, totalMsHint);
            }
            WebpFrameDecoder d = null;
            // WebP is read only when no MP4 decoder was made; a missing or undecodable WebP then
            // ends loading with null.
            if (mp4 == null) {
                byte[] bytes = CharacterPackManager.readPackFileBytes(
                        context, pack, "fluid/" + fluidAnimId + ".webp");
                if (bytes == null || bytes.length == 0) return null;
                d = WebpFrameDecoder.create(bytes);
                if (d == null) return null;
            }
            // At this point exactly one of mp4 and d is non-null, because the WebP branch returned
            // null on every failure.
            int w = mp4 != null ? mp4.width : d.canvasWidth;
            int h = mp4 != null ? mp4.height : d.canvasHeight;
            // Track dimensions take precedence over decoder dimensions; a zero or negative value
            // becomes 1.
            int wHint = Math.max(1, trackJson.optInt("w", w));
            int hHint = Math.max(1, trackJson.optInt("h", h));
            long totalMs = mp4 != null
                    ? mp4.totalDurationMs
                    : (d.totalDurationMs > 0 ? d.totalDurationMs : totalMsHint);
            float charExtent = (float) trackJson.optDouble("charExtent", 280.0);
            boolean fl = trackJson.optBoolean("flushLeft", false);
            boolean fr = trackJson.optBoolean("flushRight", false);
            boolean ft = trackJson.optBoolean("flushTop", false);
            boolean fb = trackJson.optBoolean("flushBottom", false);

            // The array is created even when "timeline" is absent, giving a zero-length array that
            // findIconAtFrame treats as no icons.
            IconFrame[] timeline = new IconFrame[timelineLen];
            if (timelineArr != null) {
                for (int i = 0; i < timelineLen; i++) {
                    JSONObject f = timelineArr.optJSONObject(i);
                    if (f == null) continue;
                    int startMs = f.optInt("t", 0);
                    int durMs = f.optInt("d", 42);
                    JSONArray iconArr = f.optJSONArray("i");
                    // The element count picks the format: five or more reads [x, y, w, h, angle];
                    // three or four reads [x, y, s] and ignores the rest; fewer means no icon.
                    if (iconArr != null && iconArr.length() >= 5) {
                        // 五元素格式：[x, y, w, h, angleDeg]
                        timeline[i] = new IconFrame(startMs, durMs, true,
                                (float) iconArr.optDouble(0, 0),
                                (float) iconArr.optDouble(1, 0),
                                (float) iconArr.optDouble(2, 0),
                                (float) iconArr.optDouble(3, 0),
                                (float) iconArr.optDouble(4, 0));
                    } else if (iconArr != null && iconArr.length() >= 3) {
                        // 三元素格式：[x, y, s]，宽高均取 s
                        float s = (float) iconArr.optDouble(2, 0);
                        timeline[i] = new IconFrame(startMs, durMs, true,
                                (float) iconArr.optDouble(0, 0),
                                (float) iconArr.optDouble(1, 0),
                                s, s, 0f);
                    } else {
                        // No-icon frames still keep their timing so the slot count lines up with
                        // frame indices.
                        timeline[i] = new IconFrame(startMs, durMs, false, 0, 0, 0, 0, 0);
                    }
                }
            }
            return new FluidAnimClip(d, mp4, wHint, hHint, totalMs, charExtent,
                    fl, fr, ft, fb, timeline);
        } catch (Throwable ignored) {
            // JSON errors and any decoder exception collapse into a null result.
            return null;
        }
    }

    /**
     * 来电动画资源包：intro（播放一次）+ loop（循环）。
     * <ul>
     *   <li>assets/call/&lt;pid&gt;/&lt;actionId&gt;.meta.json        —— 尺寸、帧数、时长、charExtent/flushLeft</li>
     *   <li>assets/call/&lt;pid&gt;/&lt;actionId&gt;_intro.mp4 / _loop.mp4   —— MP4 帧动画（优先）</li>
     *   <li>assets/call/&lt;pid&gt;/&lt;actionId&gt;_intro.webp / _loop.webp —— WEBP Drawable（无 MP4 时使用）</li>
     * </ul>
     */
    public static final class CallAnimBundle {
        /**
         * Falls back to "call_peek" when the constructor receives null.
         */
        public final String actionId;
        public final Drawable introDrawable;
        public final Drawable loopDrawable;
        /** MP4 intro/loop 解码器（优先于 WEBP）。 */
        public final Mp4FrameDecoder introMp4;
        public final Mp4FrameDecoder loopMp4;

        /** intro 解码器是否已在进入 loop 阶段时释放。 */
        private boolean introReleased = false;
        public final int width;
        public final int height;
        /**
         * Stored as passed; loopMs is raised to at least 500 ms in the constructor.
         */
        public final long introMs;
        public final long loopMs;
        public final float charExtent;
        public final boolean flushLeft;

        public CallAnimBundle(String actionId,
                              Drawable introDrawable,
                              Drawable loopDrawable,
                              Mp4FrameDecoder introMp4,
                              Mp4FrameDecoder loopMp4,
                              int width,
                              int height,
                              long introMs,
                              long loopMs,
                              float charExtent,
                              boolean flushLeft) {
            this.actionId = actionId != null ? actionId : "call_peek";
            this.introDrawable = introDrawable;
            this.loopDrawable = loopDrawable;
            this.introMp4 = introMp4;
            this.loopMp4 = loopMp4;
            this.width = width;
            this.height = height;
            this.introMs = introMs;
            this.loopMs = Math.max(500L, loopMs);
            this.charExtent = charExtent;
            this.flushLeft = flushLeft;
        }

        /**
         * 按来电经过时间返回当前应渲染的帧位图。
         * <p>无 mp4 解码器时返回 null；</p>
         * <p>intro 播完后释放 intro 解码器，之后按 loop 时长循环取帧。</p>
         */
        public Bitmap getFrameAt(long elapsedMs) {
            // Drawable-only bundles return null here; their animation runs through the Drawables
            // instead.
            if (!isMp4()) return null;
            // Intro phase: elapsed time is used directly as the intro position until it reaches
            // introMs.
            if (introMp4 != null && !introReleased && elapsedMs < introMs) {
                int fi = introMp4.findFrameIndexAt(elapsedMs);
                return introMp4.getFrameBitmap(fi);
            }
            // The first call at or after introMs releases the intro decoder, and the flag prevents
            // a second release.
            if (introMp4 != null && !introReleased) {
                introReleased = true;
                try { introMp4.release(); } catch (Throwable ignored) {}
            }
            if (loopMp4 != null) {
                // Loop time is counted from the end of the intro, or from 0 when there is no intro
                // decoder. Example: introMs 1000, elapsed 3500 and loop length 2000 give 2500 %
                // 2000 = 500.
                long loopElapsed = Math.max(0, elapsedMs - (introMp4 != null ? introMs : 0));
                // The divisor is at least 200, so a zero or unknown loop duration cannot cause
                // division by zero.
                loopElapsed = loopElapsed % Math.max(200L, loopMp4.totalDurationMs);
                int fi = loopMp4.findFrameIndexAt(loopElapsed);
                return loopMp4.getFrameBitmap(fi);
            }
            return null;
        }

        /** 释放所有 MP4 解码器并停止可动画的 Drawable。 */
        public void stopAll() {
            // Each release and stop is wrapped separately, so one failure does not skip the rest.
            if (introMp4 != null) { try { introMp4.release(); } catch (Throwable ignored) {} }
            if (loopMp4 != null) { try { loopMp4.release(); } catch (Throwable ignored) {} }
            if (introDrawable instanceof Animatable) {
                try { ((Animatable) introDrawable).stop(); } catch (Throwable ignored) {}
            }
            if (loopDrawable instanceof Animatable) {
                try { ((Animatable) loopDrawable).stop(); } catch (Throwable ignored) {}
            }
        }

        /** 是否有 MP4 解码器（走 MP4 帧播放）。 */
        public boolean isMp4() {
            return introMp4 != null || loopMp4 != null;
        }
    }

    /**
     * 把 assets/call/&lt;pid&gt;/&lt;actionId&gt; 下的 MP4 / WEBP（intro+loop）+ meta.json 加载为 {@link CallAnimBundle}。
     * <p>优先找 MP4，若不存在则找 WEBP，都没有则返回 null。</p>
     */
    public static CallAnimBundle loadCall(Context context, String packId, String actionId) {
        // Unlike loadNotify, an empty packId or actionId is not rejected here.
        if (context == null || packId == null || actionId == null) return null;
        String base = "call/" + packId + "/" + actionId;
        // Defaults used when the meta file is missing; a parse error keeps fields already read and
        // defaults for the rest.
        int w = 400;
        int h = 400;
        int introFrames = 0;
        int loopFrames = 0;
        long introMsHint = 1000L;
        long loopMsHint = 2400L;
        float charExtent = 280f;
        boolean flushLeft = true;
        byte[] metaBytes = CharacterPackManager.readRawAssetBytes(context, base + ".meta.json");
        if (metaBytes != null && metaBytes.length > 0) {
            try {
                JSONObject meta = new JSONObject(new String(metaBytes, StandardCharsets.UTF_8));
                w = Math.max(1, meta.optInt("w", w));
                h = Math.max(1, meta.optInt("h", h));
                // Frame counts default to 0 and are passed straight to the MP4 decoders.
                introFrames = meta.optInt("introFrames", 0);
                loopFrames = meta.optInt("loopFrames", 0);
                // Example of the floors: introMs 100 becomes 300, loopMs 200 becomes 500.
                introMsHint = Math.max(300L, meta.optLong("introMs", introMsHint));
                loopMsHint = Math.max(500L, meta.optLong("loopMs", loopMsHint));
                charExtent = (float) meta.optDouble("charExtent", charExtent);
                flushLeft = meta.optBoolean("flushLeft", true);
            } catch (Throwable ignored) {}
        }

        // ── 优先尝试 MP4 ──
        byte[] introMp4Bytes = CharacterPackManager.readRawAssetBytes(context, base + "_intro.mp4");
        byte[] loopMp4Bytes = CharacterPackManager.readRawAssetBytes(context, base + "_loop.mp4");
        // A decoder is attempted for each MP4 that exists; either may be null if its file is
        // missing or create returns null.
        Mp4FrameDecoder introMp4 = introMp4Bytes != null
                ? Mp4FrameDecoder.create(introMp4Bytes, introFrames, introMsHint, true)
                : null;
        Mp4FrameDecoder loopMp4 = loopMp4Bytes != null
                ? Mp4FrameDecoder.create(loopMp4Bytes, loopFrames, loopMsHint, true)
                : null;

        // When either MP4 decodes, WebP is never consulted and the meta w/h are ignored in favour
        // of the video size.
        if (introMp4 != null || loopMp4 != null) {
            // MP4 路径：画布尺寸取视频尺寸（loop 优先）
            int wFinal = loopMp4 != null ? loopMp4.width : introMp4.width;
            int hFinal = loopMp4 != null ? loopMp4.height : introMp4.height;
            return new CallAnimBundle(actionId, null, null, introMp4, loopMp4, wFinal, hFinal,
                    introMsHint, loopMsHint, charExtent, flushLeft);
        }

        // ── 降级到 WEBP ──
        Drawable introDrawable = CharacterPackManager.loadRawAssetDrawable(context, base + "_intro.webp");
        Drawable loopDrawable = CharacterPackManager.loadRawAssetDrawable(context, base + "_loop.webp");
        // Only when both WebPs are missing does loading fail; one Drawable is enough.
        if (introDrawable == null && loopDrawable == null) return null;

        // meta 尺寸不大于 1 时改用 Drawable 的固有尺寸（loop 优先）
        int intrinsicW = loopDrawable != null ? loopDrawable.getIntrinsicWidth() : introDrawable.getIntrinsicWidth();
        int intrinsicH = loopDrawable != null ? loopDrawable.getIntrinsicHeight() : introDrawable.getIntrinsicHeight();
        // Meta size wins unless it is 1 or less. Example: no meta keeps 400, while meta w 1 with
        // an intrinsic width of 320 gives 320; an intrinsic value of -1 is clamped to 1.
        int wDerived = Math.max(1, w <= 1 ? intrinsicW : w);
        int hDerived = Math.max(1, h <= 1 ? intrinsicH : h);
        return new CallAnimBundle(actionId, introDrawable, loopDrawable, null, null,
                wDerived, hDerived, introMsHint, loopMsHint, charExtent, flushLeft);
    }
}
