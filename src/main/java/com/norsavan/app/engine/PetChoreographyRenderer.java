/*
 * Plays short, frame-scripted character animations on a Canvas around the camera cutouts described
 * by CameraGeometry. loadForChoreography reads a pack's optional pack.json icon anchors and
 * decodes only the sprites the chosen choreography lists, giving a ChoreoAssets. draw maps
 * progress t onto 264 frames and dispatches by choreography name to one timeline method. Each
 * timeline derives positions from the camera flags and screen size, splits the frames into phases,
 * and composes sprites, the app icon and effects through shared helpers that reuse the same Paint,
 * Path and RectF objects. Every timeline clips out both camera circles between save and restore.
 */
package com.norsavan.app.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import com.norsavan.app.core.CameraGeometry;
import com.norsavan.app.core.HaloConfig;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 角色包编舞渲染器：每个编舞是一条按帧写死的时间线，进度 t 乘 264 换算成帧。
 */
public final class PetChoreographyRenderer {
    /**
     * 264 frames at the 60 frames per second that springEval assumes last 4.4 s, which is this
     * duration. draw itself only receives the normalized progress t, so this constant is for
     * callers timing the run.
     */
    public static final long TOTAL_DURATION_MS = 4400L;

    /**
     * Shared by every sprite and icon bitmap draw. Each helper sets its alpha immediately before
     * drawBitmap, because the previous helper may have left another value. Bitmap filtering
     * smooths the large scaling by k.
     */
    private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Fill paint for glows, shadows, stars, dust puffs and the fallback icon tile. Helpers install
     * a shader, draw, then set the shader back to null so the next solid-colour use is not tinted
     * by a stale gradient.
     */
    private final Paint fxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Outline paint for pulse rings, bubble rings, icon borders and speed lines. Its style and
     * round cap are set once in the constructor; colour, width and shader are set per use.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch path rebuilt by drawStar and by the fallback icon's triangle; each user resets it
     * first.
     */
    private final Path tmpPath = new Path();
    /**
     * Scratch path used for two different clips: the pair of camera circles and the rounded icon
     * mask. Each user resets it before adding shapes.
     */
    private final Path clipPath = new Path();
    private final RectF tmpRect = new RectF();
    /**
     * Rectangle reused inside drawRealAppIcon, first for the offset shadow, then for the icon
     * tile, mask and border.
     */
    private final RectF iconRect = new RectF();

    /**
     * Sprites for one choreography of one pack, plus the icon anchors the timelines embed the app
     * icon at. Anchor values are in the unscaled pixels of the matching sprite bitmap, because the
     * sprite helpers draw the icon after translating and scaling the canvas into bitmap space.
     */
    public static final class ChoreoAssets {
        /**
         * Keyed by sprite name without the ".webp" suffix; only sprites that decoded are present,
         * so a missing key means the pack lacked or failed that file.
         */
        public final Map<String, Bitmap> bitmaps = new HashMap<>();
        public final String packId;
        public final String choreography;
        /**
         * Used by drawHdCameraLift on update_bg; replaced field by field from the manifest's
         * anchors.update entry when present.
         */
        public IconAnchor updateAnchor = new IconAnchor(226f, 102f, 116f, 0f);
        /**
         * drawMiniSprintCarry switches among the three carry anchors every five frames along with
         * the carry sprites; by default the mini_13 anchor sits 22 pixels higher than the other
         * two.
         */
        public IconAnchor carry12Anchor = new IconAnchor(398f, 356f, 150f, -10f);
        public IconAnchor carry13Anchor = new IconAnchor(398f, 334f, 150f, -10f);
        public IconAnchor carry14Anchor = new IconAnchor(398f, 356f, 150f, -10f);
        /**
         * Used with mini_16_bg and mini_16_fg in three timelines; each call site adds a small size
         * wobble and passes rotation 0.
         */
        public IconAnchor hug16Anchor = new IconAnchor(273f, 408f, 136f, 0f);

        ChoreoAssets(String packId, String choreography) {
            this.packId = packId;
            this.choreography = choreography;
        }

        /**
         * Returns null both for absent keys and for bitmaps already recycled. The sprite helpers
         * return early on a null bitmap, so a missing sprite is skipped rather than drawn.
         */
        public Bitmap get(String key) {
            Bitmap b = bitmaps.get(key);
            return b == null || b.isRecycled() ? null : b;
        }

        /**
         * True when at least one sprite decoded. The loader returns null otherwise, and draw
         * paints nothing when this is false, which includes any instance after recycle.
         */
        public boolean isValid() { return !bitmaps.isEmpty(); }

        /**
         * Frees every bitmap and empties the map, so afterwards get returns null for every key and
         * isValid is false.
         */
        public void recycle() {
            for (Bitmap b : bitmaps.values()) {
                if (b != null && !b.isRecycled()) b.recycle();
            }
            bitmaps.clear();
        }
    }

    /**
     * Placement of the app icon inside a sprite: centre (cx, cy) and edge length in sprite-bitmap
     * pixels, and a rotation in degrees about that centre. Timelines build fresh instances per
     * frame to animate size, y or rotation.
     */
    public static final class IconAnchor {
        public final float cx;
        public final float cy;
        public final float size;
        public final float rotDeg;

        public IconAnchor(float cx, float cy, float size, float rotDeg) {
            this.cx = cx;
            this.cy = cy;
            this.size = size;
            this.rotDeg = rotDeg;
        }
    }

    /**
     * Builds the asset set for one pack and choreography, or returns null when an argument is null
     * or no sprite at all could be decoded. Anchors come first from the manifest, then each listed
     * sprite is read as "<name>.webp" and decoded; a missing, empty or undecodable file is
     * skipped, so a partial pack still loads and its timelines draw only what is present.
     */
    public static ChoreoAssets loadForChoreography(Context ctx, CharacterPackManager.CharacterPack pack, String choreography) {
        if (ctx == null || pack == null || choreography == null) return null;
        ChoreoAssets assets = new ChoreoAssets(pack.id, choreography);

        // Any failure while reading or parsing pack.json is swallowed. Anchors assigned before the
        // failure stay, the rest keep the built-in defaults.
        try {
            byte[] manifestBytes = CharacterPackManager.readPackFileBytes(ctx, pack, "pack.json");
            if (manifestBytes != null) {
                JSONObject root = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
                // Both the anchors object and each named entry inside it are optional; a missing
                // entry makes parseAnchor return the current value unchanged.
                JSONObject anchors = root.optJSONObject("anchors");
                if (anchors != null) {
                    assets.updateAnchor = parseAnchor(anchors.optJSONObject("update"), assets.updateAnchor);
                    assets.carry12Anchor = parseAnchor(anchors.optJSONObject("carry12"), assets.carry12Anchor);
                    assets.carry13Anchor = parseAnchor(anchors.optJSONObject("carry13"), assets.carry13Anchor);
                    assets.carry14Anchor = parseAnchor(anchors.optJSONObject("carry14"), assets.carry14Anchor);
                    assets.hug16Anchor = parseAnchor(anchors.optJSONObject("hug16"), assets.hug16Anchor);
                }
            }
        } catch (Throwable ignored) {}

        // Only this choreography's sprites are decoded, so memory use follows one timeline's needs
        // rather than the whole pack.
        for (String key : requiredSpritesFor(choreography)) {
            byte[] bytes = CharacterPackManager.readPackFileBytes(ctx, pack, key + ".webp");
            if (bytes == null || bytes.length == 0) continue;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Requests full 8-bit alpha, which the layered, alpha-blended sprites and foreground
            // overlays depend on.
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            if (b != null) assets.bitmaps.put(key, b);
        }
        // A set with zero decoded sprites is reported as null rather than an empty object.
        return assets.isValid() ? assets : null;
    }

    /**
     * Each of cx, cy, size and rotDeg falls back independently. Example: {"size": 130} with the
     * default update anchor gives (226, 102, 130, 0), keeping the other three defaults.
     */
    private static IconAnchor parseAnchor(JSONObject j, IconAnchor fallback) {
        if (j == null) return fallback;
        return new IconAnchor(
            (float) j.optDouble("cx", fallback.cx),
            (float) j.optDouble("cy", fallback.cy),
            (float) j.optDouble("size", fallback.size),
            (float) j.optDouble("rotDeg", fallback.rotDeg));
    }

    /**
     * Sprite names here must match both the pack's file names and the keys the matching timeline
     * passes to get. Names are compared exactly, and any unrecognized choreography gets the last
     * list, which is the set drawHdCameraLift uses, matching draw's default branch.
     */
    private static String[] requiredSpritesFor(String choreography) {
        if ("HD_RIGHT_FLOAT".equals(choreography)) {
            return new String[]{"edge_right", "edge_right_peek", "edge_left", "edge_left_peek", "float", "greet_evening", "happy", "bye"};
        }
        // Lists happy as well, which the signature timeline draws in place of signature or
        // signature2 when those are missing.
        if ("HD_SIDE_SIGNATURE".equals(choreography)) {
            return new String[]{"edge_right", "edge_right_peek", "edge_left", "edge_left_peek", "signature", "signature2", "happy", "bye"};
        }
        if ("HD_SWIM_GLIDE".equals(choreography)) {
            return new String[]{"edge_right", "edge_right_peek", "edge_left", "edge_left_peek", "swim", "greet_evening", "happy", "bye"};
        }
        if ("HD_BOTTOM_SEARCH".equals(choreography)) {
            return new String[]{"searching", "surprised", "asking", "proud", "bye"};
        }
        if ("HD_TOP_DROP".equals(choreography)) {
            return new String[]{"float", "pat", "hum", "happy", "bye"};
        }
        if ("HD_TOP_SWIM_DROP".equals(choreography)) {
            return new String[]{"swim", "pat", "hum", "happy", "bye"};
        }
        // Thirteen sprites: three background/foreground carry pairs for the run cycle, the mini_16
        // hug pair, the fetch and catch poses, and three exit run frames.
        if ("MINI_SPRINT_CARRY".equals(choreography)) {
            return new String[]{"mini_12_bg", "mini_12_fg", "mini_13_bg", "mini_13_fg",
                "mini_14_bg", "mini_14_fg", "mini_16_bg", "mini_16_fg", "mini_06", "mini_15",
                "mini_03", "mini_04", "mini_05"};
        }
        if ("CAT_POUNCE".equals(choreography)) {
            return new String[]{"mini_17", "mini_18", "mini_19", "mini_16_bg", "mini_16_fg", "mini_06"};
        }
        if ("MINI_HOP_CATCH".equals(choreography)) {
            return new String[]{"mini_03", "mini_04", "mini_05", "mini_06", "mini_15", "mini_17", "mini_18", "mini_19", "mini_16_bg", "mini_16_fg"};
        }
        // Default set for the camera lift timeline, including the update_bg and update_fg pair
        // that sandwich the icon.
        return new String[]{"edge_left", "edge_left_peek", "roll_call", "update_bg", "update_fg", "happy", "bye"};
    }

    /**
     * Paint styles that never change are fixed once here; the helpers only vary colour, width,
     * alpha and shader.
     */
    public PetChoreographyRenderer() {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        fxPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws one frame for progress t, where 0 to 1 covers the whole run, onto canvas. Nothing is
     * drawn for null or invalid assets. The brightness alpha from cfg scales every layer, density
     * is passed down as k and multiplies each distance and size constant, and whether the real
     * icon is shown comes from cfg.showAppIcon. placement only matters for MINI_SPRINT_CARRY,
     * where "right_edge" mirrors the run.
     */
    public void draw(Canvas canvas,
                     ChoreoAssets assets,
                     HaloConfig cfg,
                     CameraGeometry geo,
                     String placement,
                     String choreography,
                     int screenW,
                     int screenH,
                     float density,
                     float t,
                     int appColor,
                     Bitmap appIconBitmap,
                     boolean showRealAppIcon) {
        if (assets == null || !assets.isValid()) return;

        float alpha = cfg.brightnessAlpha();
        boolean drawRealIcon = cfg.showAppIcon;

        // Names are matched exactly and case-sensitively; anything else, including names for which
        // no branch exists, falls to the camera lift timeline.
        if ("HD_RIGHT_FLOAT".equals(choreography)) {
            drawHdRightFloat(canvas, assets, geo, screenW, screenH, density, t, appColor, appIconBitmap, drawRealIcon, alpha);
        } else if ("HD_SIDE_SIGNATURE".equals(choreography)) {
            drawHdSideSignature(canvas, assets, geo, screenW, screenH, density, t, appColor, appIconBitmap, drawRealIcon, alpha);
        } else if ("HD_SWIM_GLIDE".equals(choreography)) {
            drawHdSwimGlide(canvas, assets, geo, screenW, screenH, density, t, appColor, appIconBitmap, drawRealIcon, alpha);
        } else if ("HD_BOTTOM_SEARCH".equals(choreography)) {
            drawHdBottomSearch(canvas, assets, geo, screenW, screenH, density, t, appColor, appIconBitmap, drawRealIcon, alpha);
        } else if ("HD_TOP_DROP".equals(choreography)) {
            drawHdTopDrop(canvas, assets, geo, screenW, screenH, density, t, appColor, appIconBitmap, drawRealIcon, alpha);
        } else if ("HD_TOP_SWIM_DROP".equals(choreography)) {
            drawHdTopSwimDrop(canvas, assets, geo, screenW, screenH, density, t, appColor, appIconBitmap, drawRealIcon, alpha);
        } else if ("MINI_SPRINT_CARRY".equals(choreography)) {
            drawMiniSprintCarry(canvas, assets, geo, screenW, screenH, density, t, appColor, appIconBitmap, drawRealIcon, alpha, "right_edge".equals(placement));
        } else if ("CAT_POUNCE".equals(choreography)) {
            drawCatPounce(canvas, assets, geo, screenW, screenH, density, t, appColor, appIconBitmap, drawRealIcon, alpha);
        } else if ("MINI_HOP_CATCH".equals(choreography)) {
            drawMiniHopCatch(canvas, assets, geo, screenW, screenH, density, t, appColor, appIconBitmap, drawRealIcon, alpha);
        } else {
            drawHdCameraLift(canvas, assets, geo, screenW, screenH, density, t, appColor, appIconBitmap, drawRealIcon, alpha);
        }
    }

    /**
     * Default timeline over 264 frames: 0–46 the character peeks from beside the camera hole,
     * 46–72 it hops to a resting spot, 72–162 it shows the update sprite with the app icon set
     * into it, 162–208 it celebrates while the icon docks beside it, and 208–264 it returns toward
     * the camera and fades. A pulse ring at the hole is drawn after the clip is removed.
     */
    private void drawHdCameraLift(Canvas c, ChoreoAssets a, CameraGeometry geo, int screenW, int screenH,
                                  float k, float t, int appColor, Bitmap iconBmp, boolean showRealIcon, float alpha) {
        // Converts progress to frames; for example t = 0.5 gives f = 132, inside the update phase.
        float f = 264f * t;
        float holeR = geo.lensRadius * 1.12f;
        // Unlike the other HD timelines, side here is −1 when the camera is on the right, so
        // offsets multiplied by side point leftward in that case.
        float side = geo.cameraOnRight ? -1f : 1f;
        // With a horizontal pair and the camera not on the right the second cutout's x is used;
        // every other layout uses the first. camY likewise takes cy1 for a horizontal pair or a
        // bottom camera, otherwise cy2.
        float camX = geo.horizontalPair && !geo.cameraOnRight ? geo.cx2 : geo.cx1;
        float camY = geo.horizontalPair || geo.cameraOnBottom ? geo.cy1 : geo.cy2;
        // The hole anchor sits one hole radius from camX, to its left when cameraOnRight and to
        // its right otherwise.
        float holeX = geo.cameraOnRight ? camX - holeR : camX + holeR;
        // Keeps the camera-relative y at least 220k from both screen edges. Example: camY 120, k
        // 3, screenH 2400 gives clamp(120, 660, 1740) = 660.
        float safeY = clamp(camY, 220f * k, screenH - 220f * k);

        float restX;
        // Resting x is a fixed fraction of width chosen by camera side and pairing; for example
        // cameraOnRight without a horizontal pair on a 1080 wide screen gives 410.4.
        if (geo.cameraOnRight) {
            restX = screenW * (geo.horizontalPair ? 0.34f : 0.38f);
        } else {
            restX = screenW * (geo.horizontalPair ? 0.68f : 0.56f);
        }
        float floorY;
        // Floor y depends on the camera edge. Top camera example: camY 120, k 3, screenH 2400
        // gives min(1980, 1155) = 1155. Bottom camera example: camY 2300 gives min(2130, max(1728,
        // 3020)) = 2130.
        if (geo.cameraOnBottom) {
            floorY = Math.min(screenH - 90f * k, Math.max(screenH * 0.72f, camY + 240f * k));
        } else {
            floorY = Math.min(screenH - 140f * k, camY + 345f * k);
        }
        float baseY = floorY;
        float sprScale = 0.94f * k;

        // Aura fades in over frames 45–70 and out over 215–250, peaking at 0.22 of alpha; at f
        // 57.5 env4 returns 0.5, so the aura is drawn at 0.11 of alpha.
        float sideMouth = env4(f, 45f, 70f, 215f, 250f) * 0.22f * alpha;
        if (sideMouth > 0.01f) drawSoftAura(c, restX, baseY - 300f * k, 380f * k, appColor, sideMouth);

        // The save here is matched by the restore after all phases, which drops the camera clip
        // again; drawing after that restore is not clipped.
        c.save();
        clipOutDualCameras(c, geo, holeR - 2f * k);
        // The spring starts two frames late, so p is 0 until f passes 2. With these constants the
        // spring overshoots: at f 22 it returns about 1.095, carrying the sprite slightly past its
        // target before settling.
        if (f < 46f) {
            float p = springEval(Math.max(0f, f - 2f), 12f, 155f, 0.80f);
            // First sub-phase slides edge_left from 210k to 30k away from the hole anchor; at f 24
            // the peek sprite takes over with a fresh spring.
            if (f < 24f) {
                float x = holeX + side * lerp(-210f * k, -30f * k, p);
                float ry = clamp(camY, 220f * k, screenH - 220f * k) - 10f * k;
                float rot = side * lerp(-8f, 2.5f, p);
                drawEdgeAlignedSprite(c, a.get("edge_left"), x, ry, 0.86f * k, 1f, rot, geo.cameraOnRight, alpha);
            } else {
                float p2 = springEval(f - 24f, 11f, 190f, 0.72f);
                float x = holeX + side * lerp(-36f * k, -10f * k, p2);
                float ry = clamp(camY, 220f * k, screenH - 220f * k) - 4f * k;
                // Starts 8% stretched and relaxes to 1 as p2 approaches 1.
                float stretch = 1f + (1f - p2) * 0.08f;
                drawEdgeAlignedSprite(c, a.get("edge_left_peek"), x, ry, 0.88f * k, stretch, side * lerp(1.5f, 4.3f, p2), geo.cameraOnRight, alpha);
            }
        } else if (f < 72f) {
            // Hop to rest: x springs from 88k beyond the hole anchor to restX while y follows one
            // sine arch 58k high over the first 16 frames.
            float cd = f - 46f;
            float p = springEval(cd, 11f, 165f, 0.78f);
            float x = lerp(holeX + side * 88f * k, restX, p);
            float y = baseY - (float) Math.sin(clamp01(cd / 16f) * Math.PI) * 58f * k;
            // Held at 0.92 during the arch, then springs back from 1.13 toward 1 after landing.
            float stretch = cd < 14f ? 0.92f : 1f + (1f - springEval(cd - 14f, 9f, 230f, 0.65f)) * 0.13f;
            float rot = lerp(-5.5f, 1.2f, p) * side + (float) Math.sin(cd * 0.14f) * 1.1f;
            drawBottomCenteredSprite(c, a.get("roll_call"), x, y, sprScale, stretch, rot, false, alpha,
                null, null, null, appColor, showRealIcon);
        } else if (f < 162f) {
            // Update phase: opening is the stretch for update_bg. For cd below 6 it bulges by a
            // sine up to 1.14 at cd 3; at cd 6 it drops to 0.88 and springs back toward 1 with a
            // small ±0.025 wobble.
            float cd = f - 72f;
            float opening = cd < 6f ? 1f + (float) Math.sin(cd / 6f * Math.PI) * 0.14f : 1f - (1f - springEval(cd - 6f, 9f, 210f, 0.70f)) * 0.12f + (float) Math.sin((cd - 6f) * 0.11f) * 0.025f;
            float y = baseY - (cd < 6f ? 0f : (float) Math.sin(clamp01((cd - 6f) / 14f) * Math.PI) * 34f * k);
            float rot = (float) Math.sin((cd - 0f) * 0.085f) * 1.9f;
            Bitmap bg = a.get("update_bg");
            // Without update_bg the anchor math still runs, using a 482 by 640 bitmap size.
            float bgW = bg != null ? bg.getWidth() : 482f;
            float bgH = bg != null ? bg.getHeight() : 640f;
            // Maps the anchor from bitmap pixels to screen, ignoring rotation and stretch. Example
            // with the default anchor and sprScale 2.82: openingCx = restX + (226 − 241) × 2.82 =
            // restX − 42.3, and openingCy = y − (640 − 102) × 2.82 = y − 1517.2.
            float openingCx = restX + (a.updateAnchor.cx - bgW * 0.5f) * sprScale;
            float openingCy = y - (bgH - a.updateAnchor.cy) * sprScale;
            if (showRealIcon) {
                // Two rings start at cd 8 and 44 and each runs for 34 frames, since drawPulseRing
                // ignores progress outside 0 to 1.
                float[] pulseStarts = {8f, 44f};
                for (int i = 0; i < pulseStarts.length; i++) {
                    float pr = (cd - pulseStarts[i]) / 34f;
                    if (pr > 0f && pr < 1f) drawPulseRing(c, openingCx, openingCy, pr, appColor, 235f * k, alpha);
                }
            }
            // The embedded icon grows from 48 to the anchor size in bitmap pixels, plus a ±3
            // wobble, starting four frames into the phase.
            float iconCardIn = springEval(Math.max(0f, cd - 4f), 10f, 195f, 0.65f);
            float iconCardSize = lerp(48f, a.updateAnchor.size, iconCardIn) + (float) Math.sin(cd * 0.15f) * 3f;
            drawBottomCenteredSprite(c, bg, restX, y, sprScale, opening, rot, false, alpha,
                iconBmp, new IconAnchor(a.updateAnchor.cx, a.updateAnchor.cy, iconCardSize, a.updateAnchor.rotDeg),
                a.get("update_fg"), appColor, showRealIcon);
            // Stars around the opening ramp in over cd 6–18 and out over 80–90, which is where
            // this phase ends.
            drawOrbitStars(c, openingCx, openingCy, 145f * k, cd, appColor, env4(cd, 6f, 18f, 80f, 90f) * alpha);
        } else if (f < 208f) {
            // Celebration: the happy sprite makes one 44k hop over 14 frames, then sways.
            float cd = f - 162f;
            float happyLift = (float) Math.sin(clamp01(cd / 14f) * Math.PI) * 44f * k;
            float stretch = cd < 14f ? 0.92f : 1f + (float) Math.sin((cd - 14f) * 0.18f) * 0.03f;
            float rot = (float) Math.sin(cd * 0.12f) * 1.8f;
            drawBottomCenteredSprite(c, a.get("happy"), restX, baseY - happyLift, sprScale, stretch, rot, false, alpha,
                null, null, null, appColor, false);
            if (showRealIcon) {
                float p = springEval(cd, 12f, 160f, 0.75f);
                float margin = 130f * k;
                // The dock x is kept at least 130k from both screen edges. Example with camera
                // right, restX 410.4 and k 3: 410.4 − 690 = −279.6, clamped to 390.
                float dockX = clamp(restX + side * 230f * k, margin, screenW - margin);
                // For a bottom camera the dock is also kept 130k above the cutout's top.
                float dockY = geo.cameraOnBottom ? Math.min(baseY - 455f * k, geo.cutoutTop - margin) : baseY - 455f * k;
                float ix = lerp(restX - 12f * k, dockX, p);
                float iy = lerp(baseY - 490f * k, dockY, p) + (float) Math.sin(cd * 0.12f) * 10f * k;
                float size = lerp(115f, 166f, p) * k;
                float rotP = (float) Math.sin(cd * 0.09f) * 4f;
                drawRealAppIcon(c, iconBmp, appColor, ix, iy, size, rotP, 0.9f, alpha);
                drawStar(c, ix + 102f * k, iy - 76f * k, 19f * k, 0xFFFFF5B8, alpha * 0.9f, cd * 2f);
                drawStar(c, ix - 94f * k, iy + 78f * k, 15f * k, blendWhite(appColor, 0.45f), alpha * 0.85f, -cd * 2f);
            }
        } else {
            // Exit: the character eases toward a point 130k from the camera and 250k below safeY
            // over cd 14–54, shrinking by up to 12% and mirrored when the camera is on the right.
            float cd = f - 208f;
            float leap = clamp01(cd / 16f);
            float dock = easeInOutCubic(clamp01((cd - 14f) / 40f));
            float bx = lerp(restX, camX - side * 130f * k, dock);
            float by = lerp(baseY, safeY + 250f * k, dock);
            float back = -side * 3f * dock + (float) Math.sin(cd * 0.24f) * 1.8f * (1f - dock * 0.5f);
            // Fade runs over cd 42–55, reaching zero at frame 263.
            float fade = (1f - clamp01((cd - 42f) / 13f)) * alpha;
            drawBottomCenteredSprite(c, a.get("bye"), bx, by, sprScale * (1f - dock * 0.12f), 1f + (float) Math.sin(leap * Math.PI) * 0.03f, back, geo.cameraOnRight, fade,
                null, null, null, appColor, false);
            if (showRealIcon) {
                // The icon retreats toward the character over 22 frames, shrinking to 25% and
                // spinning to 24 degrees while fading.
                float iconFade = 1f - clamp01(cd / 22f);
                if (iconFade > 0.01f) {
                    float margin = 130f * k;
                    float dockX = clamp(restX + side * 230f * k, margin, screenW - margin);
                    float dockY = geo.cameraOnBottom ? Math.min(baseY - 455f * k, geo.cutoutTop - margin) : baseY - 455f * k;
                    float ix = lerp(dockX, restX + side * 40f * k, 1f - iconFade);
                    float iy = lerp(dockY, baseY - 375f * k, 1f - iconFade);
                    float size = 166f * k * (0.25f + iconFade * 0.75f);
                    drawRealAppIcon(c, iconBmp, appColor, ix, iy, size, (1f - iconFade) * 24f, 0.65f, iconFade * alpha);
                }
            }
        }
        c.restore();

        // Drawn after restore so the ring is not cut by the camera clip; it expands over frames
        // 8–38 from just beside the hole.
        if (f >= 8f && f <= 38f) {
            drawPulseRing(c, holeX - side * 4f * k, safeY - 36f * k, (f - 8f) / 30f, appColor, 95f * k, alpha);
        }
    }

    /**
     * Timeline where the character peeks in at the screen edge opposite the camera, floats toward
     * the middle with a star trail while the icon springs out beside it, greets, then leaves
     * through the edge it came from. Phases: 0–46 peek, 46–152 float, 152–210 greet, 210–264 exit.
     */
    private void drawHdRightFloat(Canvas c, ChoreoAssets a, CameraGeometry geo, int screenW, int screenH,
                                  float k, float t, int appColor, Bitmap iconBmp, boolean showRealIcon, float alpha) {
        float f = 264f * t;
        float sprScale = 0.92f * k;
        // Here side is +1 for a right camera, so icon offsets point toward the camera's side.
        float side = geo.cameraOnRight ? 1f : -1f;
        // The peek height and float rest depend only on whether the camera is on the bottom, as
        // fractions of screen height.
        float edgeY = screenH * (geo.cameraOnBottom ? 0.44f : 0.58f);
        float floatX = screenW * (geo.cameraOnRight ? 0.37f : 0.63f);
        float floatBaseY = screenH * (geo.cameraOnBottom ? 0.48f : 0.60f);
        // For a bottom camera the icon is also kept 135k above the cutout's top.
        float floatIconY = geo.cameraOnBottom ? Math.min(floatBaseY - 45f * k, geo.cutoutTop - 135f * k) : floatBaseY - 45f * k;

        c.save();
        clipOutDualCameras(c, geo, geo.lensRadius * 1.12f - 2f * k);
        if (f < 46f) {
            float p = springEval(Math.max(0f, f - 2f), 12f, 155f, 0.80f);
            if (f < 24f) {
                // With the camera on the right the character enters from the left edge, its left
                // side moving from −210k to −26k; otherwise edge_right's right side moves from
                // screenW + 210k to screenW + 26k.
                if (geo.cameraOnRight) {
                    float x = -lerp(210f * k, 26f * k, p);
                    drawEdgeAlignedSprite(c, a.get("edge_left"), x, edgeY, 0.88f * k, 1f, lerp(-7f, 2.5f, p), false, alpha);
                } else {
                    float x = screenW + lerp(210f * k, 26f * k, p);
                    drawRightEdgeSprite(c, a.get("edge_right"), x, edgeY, 0.88f * k, 1f, lerp(7f, -2.5f, p), alpha);
                }
            } else {
                float p2 = springEval(f - 24f, 11f, 190f, 0.72f);
                float stretch = 1f + (1f - p2) * 0.08f;
                if (geo.cameraOnRight) {
                    float x = -lerp(32f * k, 8f * k, p2);
                    drawEdgeAlignedSprite(c, a.get("edge_left_peek"), x, edgeY, 0.90f * k, stretch, lerp(1.5f, 4.5f, p2), false, alpha);
                } else {
                    float x = screenW + lerp(32f * k, 8f * k, p2);
                    drawRightEdgeSprite(c, a.get("edge_right_peek"), x, edgeY, 0.90f * k, stretch, lerp(-1.5f, -4.5f, p2), alpha);
                }
            }
            // The edge pulse runs over frames 10–40 just inside the entry edge.
            if (f >= 10f && f <= 40f) {
                float cx = geo.cameraOnRight ? 12f * k : screenW - 12f * k;
                drawPulseRing(c, cx, edgeY - 30f * k, (f - 10f) / 30f, appColor, 100f * k, alpha);
            }
        } else if (f < 152f) {
            float cd = f - 46f;
            // Float: x springs from 110k inside the entry edge to floatX, y glides to floatBaseY
            // with a 24k sine bob, and tilt starts at 12 degrees and settles.
            float p = springEval(cd, 13f, 120f, 0.90f);
            float startX = geo.cameraOnRight ? 110f * k : screenW - 110f * k;
            float x = lerp(startX, floatX, p);
            float y = lerp(edgeY + 40f * k, floatBaseY, p) + (float) Math.sin(cd * 0.085f) * 24f * k;
            float rot = (float) Math.sin(cd * 0.07f) * 5.5f + lerp(side * 12f, 0f, p);
            drawSoftAura(c, x, y, 360f * k, appColor, 0.24f * p * alpha);
            for (int i = 0; i < 4; i++) {
                // Four trail stars cycle every 40 frames, staggered by 10 frames; each drifts from
                // 120k to 300k behind the character while shrinking and fading.
                float local = (cd * 0.025f + i * 0.25f) % 1f;
                float tx = x - side * (120f + local * 180f) * k;
                float ty = y + (float) Math.sin(local * 6f + i) * 70f * k;
                int col = i % 2 == 0 ? 0xFFFFF5B8 : blendWhite(appColor, 0.40f);
                drawStar(c, tx, ty, 16f * (1f - local) * k, col, (1f - local) * 0.85f * alpha, cd * 2.5f);
            }
            drawCenteredSprite(c, a.get("float"), x, y, sprScale, 1f + (float) Math.sin(cd * 0.10f) * 0.025f, rot, geo.cameraOnRight, alpha);

            if (showRealIcon) {
                float p2 = springEval(Math.max(0f, cd - 8f), 11f, 175f, 0.72f);
                // The icon springs out from 60k to 255k from the character toward the camera's
                // side, growing from 42k to 178k after an eight-frame delay.
                float dockX = x + side * lerp(60f, 255f, p2) * k;
                float dockY = floatIconY + (float) Math.sin(cd * 0.11f - 0.8f) * 14f * k;
                float size = lerp(42f, 178f, p2) * k;
                // Two rings start at cd 14 and 56, each lasting 34 frames.
                float[] pulseStarts = {14f, 56f};
                for (int i = 0; i < pulseStarts.length; i++) {
                    float pr = (cd - pulseStarts[i]) / 34f;
                    if (pr > 0f && pr < 1f) drawPulseRing(c, dockX, dockY, pr, appColor, 220f * k, alpha);
                }
                drawRealAppIcon(c, iconBmp, appColor, dockX, dockY, size, (float) Math.sin(cd * 0.09f) * 5f, 0.9f, alpha);
                drawOrbitStars(c, dockX, dockY, 122f * k, cd, appColor, alpha * p2);
            }
        } else if (f < 210f) {
            // Greet: the sprite is now bottom-anchored 285k below floatBaseY with one 38k hop, and
            // is mirrored when the camera is not on the right.
            float cd = f - 152f;
            float lift = (float) Math.sin(clamp01(cd / 14f) * Math.PI) * 38f * k;
            float y = floatBaseY + 285f * k;
            float stretch = cd < 14f ? 0.93f : 1f + (float) Math.sin((cd - 14f) * 0.14f) * 0.026f;
            drawSoftAura(c, floatX, floatBaseY, 340f * k, appColor, alpha * 0.22f);
            drawBottomCenteredSprite(c, a.get("greet_evening"), floatX, y - lift, sprScale, stretch, (float) Math.sin(cd * 0.10f) * 2.0f, !geo.cameraOnRight, alpha,
                null, null, null, appColor, false);
            if (showRealIcon) {
                float dockX = floatX + side * 255f * k;
                float dockY = floatIconY + (float) Math.sin(cd * 0.11f) * 10f * k;
                // A single ring during the first 28 frames of the greet.
                if (cd < 28f) drawPulseRing(c, dockX, dockY, cd / 28f, appColor, 215f * k, alpha);
                drawRealAppIcon(c, iconBmp, appColor, dockX, dockY, 182f * k, (float) Math.sin(cd * 0.09f) * 4.5f, 0.92f, alpha);
                drawOrbitStars(c, dockX, dockY, 126f * k, cd + 90f, appColor, alpha);
            }
        } else {
            float cd = f - 210f;
            // Exit eases over cd 10–52 toward 250k beyond the entry edge.
            float p = easeInOutCubic(clamp01((cd - 10f) / 42f));
            float x = lerp(floatX, geo.cameraOnRight ? -250f * k : screenW + 250f * k, p);
            float y = floatBaseY + 285f * k - (float) Math.sin(cd * 0.12f) * 14f * k;
            // Fade runs over cd 40–54, which ends exactly at frame 264.
            float fade = (1f - clamp01((cd - 40f) / 14f)) * alpha;
            drawBottomCenteredSprite(c, a.get("bye"), x, y, sprScale, 1f, -side * 3f * p, geo.cameraOnRight, fade,
                null, null, null, appColor, false);
            if (showRealIcon) {
                // The icon slides back to 40k from floatX over 22 frames, shrinking to 25%.
                float iconFade = 1f - clamp01(cd / 22f);
                if (iconFade > 0.01f) {
                    float dockX = lerp(floatX + side * 255f * k, floatX + side * 40f * k, 1f - iconFade);
                    drawRealAppIcon(c, iconBmp, appColor, dockX, floatIconY, 182f * k * (0.25f + iconFade * 0.75f), (1f - iconFade) * 25f,
                        0.6f, iconFade * alpha);
                }
            }
        }
        c.restore();
    }

    /**
     * Timeline where the character rises from below the screen searching, jumps in surprise while
     * the icon appears, asks and shows pride beside the floating icon, then sinks away. Phases:
     * 0–58 rise, 58–90 surprise, 90–160 ask, 160–214 proud, 214–264 exit.
     */
    private void drawHdBottomSearch(Canvas c, ChoreoAssets a, CameraGeometry geo, int screenW, int screenH,
                                    float k, float t, int appColor, Bitmap iconBmp, boolean showRealIcon, float alpha) {
        float f = 264f * t;
        float floor = screenH - 26f * k;
        float sprScale = 0.92f * k;
        float charX;
        float iconY;
        float iconX;
        boolean mirror = geo.cameraOnRight;
        // Four layouts: with a bottom camera the icon's y is also kept 140k above the cutout; with
        // a top camera the icon sits 295k from the character toward the camera side.
        if (geo.cameraOnBottom && geo.cameraOnRight) {
            charX = screenW * 0.34f;
            iconX = screenW * 0.66f;
            iconY = Math.min(floor - 460f * k, geo.cutoutTop - 140f * k);
        } else if (geo.cameraOnBottom) {
            charX = screenW * 0.76f;
            iconX = screenW * 0.38f;
            iconY = Math.min(floor - 360f * k, geo.cutoutTop - 140f * k);
        } else if (geo.cameraOnRight) {
            charX = screenW * 0.38f;
            iconX = charX + 295f * k;
            iconY = floor - 340f * k;
        } else {
            charX = screenW * 0.62f;
            iconX = charX - 295f * k;
            iconY = floor - 340f * k;
        }
        // The floor tint ramps in over frames 0–18 and out over 240–263.
        drawFloorReflection(c, floor, screenW, screenH, appColor, env4(f, 0f, 18f, 240f, 263f) * alpha);
        c.save();
        clipOutDualCameras(c, geo, geo.lensRadius * 1.12f - 2f * k);
        // Rise: y springs from 520k below the screen to the floor, and the shadow shrinks the
        // farther the sprite is above the floor.
        if (f < 58f) {
            float p = springEval(f, 13f, 150f, 0.85f);
            float y = lerp(screenH + 520f * k, floor, p);
            // No sway before frame 16; from 16 to 56 the sine phase runs to 1.6π, swinging up to
            // ±52k with a matching tilt of up to 5.5 degrees.
            float x = charX + (float) Math.sin(clamp01((f - 16f) / 40f) * Math.PI * 1.6f) * 52f * k;
            float rot = (float) Math.cos(clamp01((f - 16f) / 40f) * Math.PI * 1.6f) * 5.5f;
            drawFloorShadow(c, x, floor, 150f * k, Math.max(0f, y - floor), appColor, alpha);
            drawBottomCenteredSprite(c, a.get("searching"), x, y, sprScale, 1f + (1f - p) * 0.08f, rot, mirror, alpha,
                null, null, null, appColor, false);
        } else if (f < 90f) {
            float cd = f - 58f;
            // One 72k hop over 16 frames, narrow at 0.89 while airborne, then a spring settle from
            // 1.14.
            float hop = (float) Math.sin(clamp01(cd / 16f) * Math.PI) * 72f * k;
            float stretch = cd < 16f ? 0.89f : 1f + (1f - springEval(cd - 16f, 9f, 230f, 0.65f)) * 0.14f;
            drawFloorShadow(c, charX, floor, 150f * k, hop, appColor, alpha);
            drawBottomCenteredSprite(c, a.get("surprised"), charX, floor - hop, sprScale, stretch, 0f, mirror, alpha,
                null, null, null, appColor, false);
            // The star rises 28k and its size follows a sine arch peaking at 24k at cd 11; by cd
            // 22 it is below drawStar's size cutoff and disappears.
            float h = clamp01(cd / 22f);
            drawStar(c, charX + (mirror ? 130f : -130f) * k, floor - 560f * k - h * 28f * k, (float) Math.sin(h * Math.PI) * 24f * k, 0xFFFFF5B8, alpha, cd * 3f);
            if (showRealIcon) {
                // The icon drops 40k into place while growing from 28k to 184k, starting four
                // frames in.
                float p = springEval(Math.max(0f, cd - 4f), 10f, 190f, 0.68f);
                float y = iconY - (1f - p) * 40f * k;
                drawPulseRing(c, iconX, y, clamp01(cd / 28f), appColor, 225f * k, alpha);
                drawRealAppIcon(c, iconBmp, appColor, iconX, y, lerp(28f, 184f, p) * k, lerp(-18f, 0f, p), 0.9f, alpha);
            }
        } else if (f < 160f) {
            float cd = f - 90f;
            // A 10-frame bulge of up to 8%, then a slow ±2.5% breathing.
            float stretch = cd < 10f ? 1f + (float) Math.sin(cd / 10f * Math.PI) * 0.08f : 1f + (float) Math.sin((cd - 10f) * 0.12f) * 0.025f;
            float rot = (float) Math.sin(cd * 0.09f) * 2.1f;
            drawFloorShadow(c, charX, floor, 155f * k, 0f, appColor, alpha);
            drawBottomCenteredSprite(c, a.get("asking"), charX, floor, sprScale, stretch, rot, mirror, alpha,
                null, null, null, appColor, false);
            if (showRealIcon) {
                float y = iconY + (float) Math.sin(cd * 0.11f) * 11f * k;
                // One ring over cd 16–48.
                if (cd >= 16f && cd <= 48f) drawPulseRing(c, iconX, y, (cd - 16f) / 32f, appColor, 220f * k, alpha);
                drawRealAppIcon(c, iconBmp, appColor, iconX, y, 186f * k, (float) Math.sin(cd * 0.085f) * 4.5f, 0.92f, alpha);
                drawOrbitStars(c, iconX, y, 128f * k, cd, appColor, alpha);
            }
        } else if (f < 214f) {
            // Proud: one 34k hop over 12 frames.
            float cd = f - 160f;
            float hop = (float) Math.sin(clamp01(cd / 12f) * Math.PI) * 34f * k;
            float stretch = cd < 12f ? 0.93f : 1f + (float) Math.sin((cd - 12f) * 0.14f) * 0.025f;
            drawFloorShadow(c, charX, floor, 150f * k, hop, appColor, alpha);
            drawBottomCenteredSprite(c, a.get("proud"), charX, floor - hop, sprScale, stretch, (float) Math.sin(cd * 0.10f) * 1.8f, mirror, alpha,
                null, null, null, appColor, false);
            if (showRealIcon) {
                // The +70 offset continues the asking phase's icon bob and stars; that phase lasts
                // 70 frames, so at f 160 both phases compute from the same value 70.
                float y = iconY + (float) Math.sin((cd + 70f) * 0.11f) * 11f * k;
                drawRealAppIcon(c, iconBmp, appColor, iconX, y, 186f * k, (float) Math.sin((cd + 70f) * 0.085f) * 4.5f, 0.92f, alpha);
                drawOrbitStars(c, iconX, y, 128f * k, cd + 70f, appColor, alpha);
            }
        } else {
            float cd = f - 214f;
            // Exit sinks to 580k below the screen over cd 12–50 and fades over cd 38–50, while the
            // floor shadow narrows with p.
            float p = easeInOutCubic(clamp01((cd - 12f) / 38f));
            float x = charX;
            float y = lerp(floor, screenH + 580f * k, p);
            float fade = (1f - clamp01((cd - 38f) / 12f)) * alpha;
            drawFloorShadow(c, x, floor, 145f * k * (1f - p), 0f, appColor, fade);
            drawBottomCenteredSprite(c, a.get("bye"), x, y, sprScale, 1f, (float) Math.sin(cd * 0.22f) * 2.2f, mirror, fade,
                null, null, null, appColor, false);
            if (showRealIcon) {
                // The icon moves to 120k above the floor at the character over 20 frames,
                // shrinking to 25%.
                float iconFade = 1f - clamp01(cd / 20f);
                if (iconFade > 0.01f) {
                    drawRealAppIcon(c, iconBmp, appColor, lerp(iconX, charX, 1f - iconFade), lerp(iconY, floor - 120f * k, 1f - iconFade),
                        186f * k * (0.25f + iconFade * 0.75f), (1f - iconFade) * 22f, 0.6f, iconFade * alpha);
                }
            }
        }
        c.restore();
    }

    /**
     * Timeline where the character floats down from above the screen, lands with dust, pats then
     * hums beside the icon, hops happily and floats back up. Phases: 0–68 descent, 68–154 landing,
     * 154–208 happy, 208–264 exit.
     */
    private void drawHdTopDrop(Canvas c, ChoreoAssets a, CameraGeometry geo, int screenW, int screenH,
                               float k, float t, int appColor, Bitmap iconBmp, boolean showRealIcon, float alpha) {
        float f = 264f * t;
        float sprScale = 0.92f * k;
        // Drop x depends on camera side and, for a left camera, on whether it is at the bottom.
        float dropX = screenW * (geo.cameraOnRight ? 0.36f : (geo.cameraOnBottom ? 0.74f : 0.68f));
        float side = geo.cameraOnRight ? 1f : -1f;
        float baseY = screenH * (geo.cameraOnBottom ? 0.88f : 0.78f);
        // For a bottom camera the icon is also kept 135k above the cutout's top.
        float iconY = geo.cameraOnBottom ? Math.min(baseY - 285f * k, geo.cutoutTop - 135f * k) : baseY - 285f * k;
        c.save();
        clipOutDualCameras(c, geo, geo.lensRadius * 1.12f - 2f * k);
        if (f < 68f) {
            // Descent finishes by frame 62 and holds until 68. Example: f 31 gives clamp 0.5 and
            // easeOutCubic 0.875, so the sprite has covered 87.5% of the fall.
            float p = easeOutCubic(clamp01(f / 62f));
            float y = lerp(-260f * k, baseY - 310f * k, p);
            // The side-to-side sway and tilt shrink as the fall ends, to 45% and 50% of their
            // start.
            float sway = (float) Math.sin(p * Math.PI * 2.2f) * 44f * k * (1f - p * 0.55f);
            float rot = (float) Math.cos(p * Math.PI * 2.2f) * 7f * (1f - p * 0.5f);
            for (int i = 0; i < 5; i++) {
                // Five stars rise above the sprite, each cycle about 33 frames, staggered by a
                // fifth; their x offsets are fixed per index.
                float local = (f * 0.03f + i * 0.2f) % 1f;
                int col = i % 2 == 0 ? 0xFFFFF5B8 : blendWhite(appColor, 0.45f);
                drawStar(c, dropX + sway + (float) Math.sin(i * 2.3f) * 110f * k, y - local * 260f * k - 80f * k, 16f * (1f - local) * k, col, alpha * (1f - local) * 0.85f, f * 2f);
            }
            drawCenteredSprite(c, a.get("float"), dropX + sway, y, sprScale, 0.96f + p * 0.04f, rot, false, alpha);
            if (showRealIcon) {
                // The icon flies beside the sprite, moving out from 90k to 260k and growing from
                // 64k to 178k, tilting with it.
                drawRealAppIcon(c, iconBmp, appColor, dropX + sway + side * lerp(90f, 260f, p) * k, y + 30f * k, lerp(64f, 178f, p) * k, rot * 0.7f, 0.80f, alpha);
            }
        } else if (f < 154f) {
            float cd = f - 68f;
            // Landing: stretch springs from 1.14 toward 1 over the first 22 frames, then breathes.
            float p = springEval(cd, 10f, 200f, 0.72f);
            float stretch = cd < 22f ? 1f + (1f - p) * 0.14f : 1f + (float) Math.sin(cd * 0.12f) * 0.025f;
            float rot = (float) Math.sin(cd * 0.10f) * 2.4f;
            drawSoftAura(c, dropX, baseY - 300f * k, 350f * k, appColor, alpha * 0.22f);
            // Two dust puffs, 70k either side, spread outward over the first 22 frames.
            if (cd < 22f) {
                float spread = 70f * k;
                float dp = cd / 22f;
                drawDustPuff(c, dropX - spread, baseY, dp, -1f, appColor, k, alpha);
                drawDustPuff(c, dropX + spread, baseY, dp, 1f, appColor, k, alpha);
            }
            // Pats for the first 42 frames of the phase, then hums.
            drawBottomCenteredSprite(c, a.get(cd < 42f ? "pat" : "hum"), dropX, baseY, sprScale, stretch, rot, false, alpha,
                null, null, null, appColor, false);
            if (showRealIcon) {
                float iconX = dropX + side * 265f * k;
                float y = iconY + (float) Math.sin(cd * 0.11f) * 11f * k;
                // Two 34-frame rings at cd 4–38 and 44–78.
                if (cd >= 4f && cd <= 38f) drawPulseRing(c, iconX, y, (cd - 4f) / 34f, appColor, 225f * k, alpha);
                if (cd >= 44f && cd <= 78f) drawPulseRing(c, iconX, y, (cd - 44f) / 34f, appColor, 225f * k, alpha);
                drawRealAppIcon(c, iconBmp, appColor, iconX, y, 184f * k, (float) Math.sin(cd * 0.09f) * 4.5f, 0.92f, alpha);
                drawOrbitStars(c, iconX, y, 128f * k, cd, appColor, alpha);
            }
        } else if (f < 208f) {
            float cd = f - 154f;
            float hop = (float) Math.sin(clamp01(cd / 14f) * Math.PI) * 46f * k;
            float stretch = cd < 14f ? 0.92f : 1f + (float) Math.sin((cd - 14f) * 0.16f) * 0.028f;
            drawBottomCenteredSprite(c, a.get("happy"), dropX, baseY - hop, sprScale, stretch, (float) Math.sin(cd * 0.11f) * 2f, false, alpha,
                null, null, null, appColor, false);
            if (showRealIcon) {
                float iconX = dropX + side * 265f * k;
                // The +86 offset continues the landing phase's icon motion, since that phase lasts
                // 86 frames.
                float y = iconY + (float) Math.sin((cd + 86f) * 0.11f) * 11f * k;
                float iconRot = (float) Math.sin((cd + 86f) * 0.09f) * 4.5f;
                drawRealAppIcon(c, iconBmp, appColor, iconX, y, 184f * k, iconRot, 0.92f, alpha);
                drawOrbitStars(c, iconX, y, 128f * k, cd + 86f, appColor, alpha);
            }
        } else {
            float cd = f - 208f;
            // Exit rises to 120k above the screen over cd 12–54, shrinking by up to 8% and fading
            // over cd 40–54.
            float p = easeInOutCubic(clamp01((cd - 12f) / 42f));
            float y = lerp(baseY, -120f * k, p);
            float fade = (1f - clamp01((cd - 40f) / 14f)) * alpha;
            drawBottomCenteredSprite(c, a.get("bye"), dropX, y, sprScale * (1f - p * 0.08f), 1f, (float) Math.sin(cd * 0.22f) * 2.2f, false, fade, null, null, null, appColor, false);
            if (showRealIcon) {
                float fadeIcon = 1f - clamp01(cd / 22f);
                if (fadeIcon > 0.01f) {
                    float iconX = lerp(dropX + side * 265f * k, dropX, 1f - fadeIcon);
                    drawRealAppIcon(c, iconBmp, appColor, iconX, lerp(iconY, iconY - 135f * k, 1f - fadeIcon), 184f * k * (0.25f + fadeIcon * 0.75f), (1f - fadeIcon) * 26f, 0.6f, fadeIcon * alpha);
                }
            }
        }
        c.restore();
    }

    /**
     * Timeline for the small character: it runs in carrying the icon, parks and hugs it, moves to
     * the fetch spot while the icon floats off, switches to a catch pose, then runs back out.
     * Phases: 0–58 run in, 58–126 hug, 126–204 fetch with catch from 166, 204–214 hand-off,
     * 214–264 exit. mirror comes from placement.
     */
    private void drawMiniSprintCarry(Canvas c, ChoreoAssets a, CameraGeometry geo, int screenW, int screenH,
                                     float k, float t, int appColor, Bitmap iconBmp, boolean showRealIcon, float alpha, boolean mirror) {
        float f = 264f * t;
        float floor = screenH - 38f * k;
        float scale = 0.82f * k;
        // With a bottom camera the run direction follows the camera side; otherwise it follows
        // placement. When side is true the character enters from the right, so dir is −1.
        boolean side = geo.cameraOnBottom ? !geo.cameraOnRight : mirror;
        float dir = side ? -1f : 1f;
        float enterX = side ? screenW + 165f * k : -165f * k;
        float fetchX, iconX, parkX, parkY;
        // Three layouts pick fetch, icon and park positions; with a bottom camera the icon's park
        // y is also kept 145k above the cutout.
        if (geo.cameraOnBottom && geo.cameraOnRight) {
            fetchX = screenW * 0.32f;
            iconX = screenW * 0.65f;
            parkX = screenW * 0.34f;
            parkY = Math.min(floor - 325f * k, geo.cutoutTop - 145f * k);
        } else if (geo.cameraOnBottom) {
            fetchX = screenW * 0.78f;
            iconX = screenW * 0.40f;
            parkX = screenW * 0.76f;
            parkY = Math.min(floor - 325f * k, geo.cutoutTop - 145f * k);
        } else {
            fetchX = screenW * (side ? 0.34f : 0.66f);
            iconX = screenW * (side ? 0.64f : 0.39f);
            parkX = screenW * (side ? 0.38f : 0.62f);
            parkY = floor - 325f * k;
        }
        drawFloorReflection(c, floor, screenW, screenH, appColor, env4(f, 0f, 18f, 240f, 263f) * alpha);
        c.save();
        clipOutDualCameras(c, geo, geo.lensRadius * 1.12f - 2f * k);

        if (f < 58f) {
            // Run in: centre x eases out over 56 frames to 24k short of parkX.
            float p = easeOutCubic(clamp01(f / 56f));
            float centerX = lerp(enterX, parkX - 24f * dir * k, p);
            // One full sine per 15 frames; because the hop uses its absolute value, the sprite
            // makes two 26k hops per cycle.
            float step = f / 15f * (float) Math.PI * 2f;
            float hop = Math.abs((float) Math.sin(step)) * 26f * k;
            float y = floor - hop;
            // Stretch is 1.055 on the ground and 0.945 at the top of each hop.
            float stretch = 1f + (0.5f - Math.abs((float) Math.sin(step))) * 0.11f;
            float rot = lerp(5.2f, -1f, clamp01((f - 44f) / 13f)) * dir;
            // Speed lines trail 155k behind, fading in over frames 2–16 and out over 44–57.
            drawSpeedLines(c, centerX - 155f * dir * k, y - 210f * k, -dir, env4(f, 2f, 16f, 44f, 57f) * 0.72f * alpha, appColor, f / 18f, k);
            // Each puff stays where the character was when it started, not where it is now, and
            // lives 18 frames.
            float[] d = {12f, 26f, 40f};
            for (float start : d) {
                float dp = (f - start) / 18f;
                if (dp > 0f && dp < 1f) drawDustPuff(c, lerp(enterX, parkX - 24f * dir * k, easeOutCubic(clamp01(start / 56f))) - 32f * dir * k, floor - 4f * k, dp, -dir, appColor, k, alpha);
            }
            drawFloorShadow(c, centerX, floor, 130f * k, floor - y, appColor, alpha);
            // The carry sprite changes every five frames in the order 12, 13, 14. Example: f 7
            // gives (int) 1.4 = 1, so mini_13_ is drawn.
            String cycle = ((int) (f / 5f) % 3 == 0) ? "mini_12_" : (((int) (f / 5f) % 3 == 1) ? "mini_13_" : "mini_14_");
            IconAnchor anchor = cycle.equals("mini_12_") ? a.carry12Anchor : (cycle.equals("mini_13_") ? a.carry13Anchor : a.carry14Anchor);
            // The embedded icon bobs ±6 pixels and rocks ±3.5 degrees around the anchor, slightly
            // out of phase with the hops.
            float animatedY = anchor.cy + (float) Math.sin(step - 0.6f) * 6f;
            float animatedRot = anchor.rotDeg + (float) Math.sin(step) * 3.5f;
            drawMiniFootSprite(c, a.get(cycle + "bg"), centerX, y, scale, stretch, rot, side, alpha,
                iconBmp, new IconAnchor(anchor.cx, animatedY, anchor.size, animatedRot), a.get(cycle + "fg"), appColor, showRealIcon);

        } else if (f < 126f) {
            float cd = f - 58f;
            // Covers the remaining 24k to parkX over the first 14 frames.
            float approachX = lerp(parkX - dir * 24f * k, parkX, easeOutQuad(clamp01(cd / 14f)));
            float stretch, rot;
            // For 18 frames after arrival the sprite springs back from 1.16 stretch and
            // straightens from a 6.2 degree lean; after that it breathes and sways with a 44-frame
            // period.
            if (cd < 18f) {
                stretch = 1f + (1f - springEval(cd, 9f, 210f, 0.70f)) * 0.16f;
                rot = -dir * lerp(6.2f, 0f, clamp01(cd / 16f));
            } else {
                double dg = (cd - 18f) / 22f * Math.PI;
                stretch = 1f + (float) Math.sin(dg * 2.0) * 0.028f;
                rot = (float) Math.sin(dg) * 2.5f;
            }
            if (cd < 24f) drawDustPuff(c, approachX + dir * 56f * k, floor - 4f * k, cd / 24f, dir, appColor, k, alpha);
            // The ring centred 150k above the floor runs over cd 6–40.
            if (showRealIcon && cd >= 6f && cd <= 40f) drawPulseRing(c, approachX, floor - 150f * k, (cd - 6f) / 34f, appColor, 210f * k, alpha);
            drawFloorShadow(c, approachX, floor, 136f * k, 0f, appColor, alpha);
            drawMiniFootSprite(c, a.get("mini_16_bg"), approachX, floor, scale, stretch, rot, false, alpha,
                iconBmp, new IconAnchor(a.hug16Anchor.cx, a.hug16Anchor.cy, a.hug16Anchor.size + (float) Math.sin(cd * 0.14f) * 5f, 0f), a.get("mini_16_fg"), appColor, showRealIcon);
            drawOrbitStars(c, approachX, floor - 265f * k, 165f * k, cd, appColor, env4(cd, 6f, 18f, 56f, 68f) * alpha);

        } else if (f < 204f) {
            // Fetch: x eases from parkX to fetchX over 16 frames. At f 166 catching switches the
            // sprite to mini_15 and restarts carryTime, so a smaller 34k hop replaces the first
            // 58k one.
            float cd = f - 126f;
            boolean catching = f >= 166f;
            float carryTime = catching ? f - 166f : cd;
            float hop = carryTime < 14f ? (float) Math.sin(carryTime / 14f * Math.PI) * (catching ? 34f : 58f) * k : 0f;
            float groundY = floor - hop;
            // Stretch chain in carryTime: wide 1.12 easing to 1 over frames 0–4, narrow 0.91
            // during the hop to 14, a spring from 1.13 back toward 1 until 26, then breathing.
            float stretch = carryTime < 4f ? 1f + (1f - carryTime / 4f) * 0.12f : carryTime < 14f ? 0.91f : carryTime < 26f ? 1f + (1f - springEval(carryTime - 14f, 10f, 240f, 0.65f)) * 0.13f : 1f + (float) Math.sin((carryTime - 26f) * 0.13f) * 0.025f;
            float rot = (float) Math.sin(cd * 0.10f) * 1.6f;
            float x = lerp(parkX, fetchX, easeOutQuad(clamp01(cd / 16f)));
            drawFloorShadow(c, x, floor, 130f * k, hop, appColor, alpha);
            drawMiniFootSprite(c, a.get(catching ? "mini_15" : "mini_06"), x, groundY, scale, stretch, rot, side, alpha, null, null, null, appColor, false);
            if (showRealIcon) {
                // The icon springs from above parkX to iconX at parkY, growing from 112k to 188k.
                float p = springEval(cd, 11f, 170f, 0.75f);
                float ix = lerp(parkX, iconX, p);
                float iy = lerp(floor - 150f * k, parkY, p) + (float) Math.sin(cd * 0.11f) * 10f * k;
                float size = lerp(112f, 188f, p) * k;
                if (cd < 32f) drawPulseRing(c, ix, iy, cd / 32f, appColor, 230f * k, alpha);
                // A second ring marks the catch, over the first 30 frames after f 166.
                if (catching && carryTime < 30f) drawPulseRing(c, ix, iy, carryTime / 30f, appColor, 210f * k, alpha);
                drawRealAppIcon(c, iconBmp, appColor, ix, iy, size, (float) Math.sin(cd * 0.09f) * 3.5f, 0.90f, alpha);
                drawOrbitStars(c, ix, iy, 125f * k, cd, appColor, alpha);
            }

        } else {
            float cd = f - 204f;
            // Hand-off: over 10 frames the icon shrinks from 188k to 34k and fades toward the
            // character while the sprite bulges once.
            if (cd < 10f) {
                float p = cd / 10f;
                float bob = (float) Math.sin(p * Math.PI);
                drawFloorShadow(c, fetchX, floor, 130f * k, 0f, appColor, alpha);
                drawMiniFootSprite(c, a.get("mini_06"), fetchX, floor, scale, 1f + bob * 0.13f, 0f, side, alpha, null, null, null, appColor, false);
                if (showRealIcon) drawRealAppIcon(c, iconBmp, appColor, lerp(iconX, fetchX, p), lerp(parkY, floor - 220f * k, p), lerp(188f, 34f, p) * k, p * 28f, 0.6f, (1f - p) * alpha);
            } else {
                float local = cd - 10f;
                // Exit runs back to enterX over 50 frames, so it arrives at frame 264.
                float p = easeInOutSin(clamp01(local / 50f));
                float x = lerp(fetchX, enterX, p);
                // Absolute sine with a 9-frame period gives 20k hops.
                float bounce = Math.abs((float) Math.sin(local / 18f * 6.2831855f));
                float y = floor - 20f * bounce * k;
                float stretch = 1f + (0.5f - bounce) * 0.09f;
                float rot = -dir * 3.5f;
                // The facing flips relative to the run in, since the character now moves the other
                // way.
                boolean away = !side;
                drawFloorShadow(c, x, floor, 122f * k, floor - y, appColor, alpha);
                // Puffs at local 4, 20 and 36 behind the character, each fixed where the character
                // was at that start time.
                float[] d = {4f, 20f, 36f};
                for (float start : d) {
                    float dp = (local - start) / 18f;
                    if (dp > 0f && dp < 1f) drawDustPuff(c, lerp(fetchX, enterX, easeInOutSin(clamp01(start / 50f))) + 35f * dir * k, floor - 4f * k, dp, dir, appColor, k, alpha);
                }
                // Exit frames cycle every six frames through mini_03, mini_04 and mini_05.
                int cp = (int) (local / 6f) % 3;
                drawMiniFootSprite(c, a.get(cp == 0 ? "mini_03" : (cp == 1 ? "mini_04" : "mini_05")), x, y, scale, stretch, rot, away, alpha, null, null, null, appColor, false);
            }
        }
        c.restore();
    }

    /**
     * Timeline where the small character runs in, winds up, pounces in a long arc with ghost
     * copies behind it, lands, hugs the icon, celebrates while the icon floats to a parking spot,
     * then leaps off screen. The icon first pops out of a camera hole and arcs to the character.
     * Phases: 0–44 run, 44–78 pounce, 78–98 landing, 98–154 hug, 154–210 happy, 210–264 exit.
     */
    private void drawCatPounce(Canvas c, ChoreoAssets a, CameraGeometry geo, int screenW, int screenH,
                               float k, float t, int appColor, Bitmap iconBmp, boolean showRealIcon, float alpha) {
        float frame = 264f * t;
        float floor = screenH - 38f * k;
        float scale = 0.78f * k;
        float holeR = geo.lensRadius * 1.12f;

        // Mirrored for any right or bottom camera, so the pounce runs leftward then.
        boolean mirror = geo.cameraOnRight || geo.cameraOnBottom;
        float dir = mirror ? -1f : 1f;

        float deckX, pounceStartX, endX, byeX, iconX, iconY, parkX, parkY;
        // camX/camY 为 icon 弹出所在的摄像头，ringOffX/ringOffY 为相对它的偏移。
        float camX, camY, ringOffX, ringOffY;
        // Four layouts set the run, pounce and exit x positions, which cutout the icon pops from,
        // and the ring offset from that cutout; for bottom cameras the icon heights are also kept
        // above the cutout's top.
        if (!geo.cameraOnRight && !geo.cameraOnBottom) {
            deckX = -145f * k;
            camX = geo.cx2;
            camY = geo.cy2;
            ringOffX = holeR * 0.75f;
            ringOffY = holeR * 0.50f;
            pounceStartX = screenW * 0.23f;
            endX = screenW * 0.675f;
            byeX = screenW + 215f * k;
            iconY = floor - 312f * k;
            iconX = screenW * 0.63f;
            parkY = floor - 332f * k;
            parkX = screenW * 0.42f;
        } else if (geo.cameraOnRight && !geo.cameraOnBottom) {
            deckX = screenW + 145f * k;
            camX = geo.cx1;
            camY = geo.cy1;
            ringOffX = -holeR * 0.75f;
            ringOffY = holeR * 0.50f;
            pounceStartX = screenW * 0.77f;
            endX = screenW * 0.325f;
            byeX = -215f * k;
            iconY = floor - 312f * k;
            iconX = screenW * 0.37f;
            parkY = floor - 332f * k;
            parkX = screenW * 0.58f;
        } else if (geo.cameraOnRight) {
            deckX = screenW * 0.72f;
            camX = geo.cx1;
            camY = geo.cy1;
            ringOffX = -holeR * 0.75f;
            ringOffY = -holeR * 0.45f;
            pounceStartX = screenW * 0.56f;
            endX = screenW * 0.28f;
            byeX = -215f * k;
            iconY = Math.min(floor - 312f * k, geo.cutoutTop - 110f * k);
            iconX = screenW * 0.34f;
            parkX = screenW * 0.64f;
            parkY = Math.min(floor - 360f * k, geo.cutoutTop - 140f * k);
        } else {
            deckX = screenW + 145f * k;
            camX = geo.cx2;
            camY = geo.cy2;
            ringOffX = holeR * 0.75f;
            ringOffY = -holeR * 0.45f;
            pounceStartX = screenW * 0.88f;
            endX = screenW * 0.72f;
            byeX = screenW + 215f * k;
            iconY = Math.min(floor - 312f * k, geo.cutoutTop - 110f * k);
            iconX = screenW * 0.68f;
            parkX = screenW * 0.40f;
            parkY = Math.min(floor - 340f * k, geo.cutoutTop - 140f * k);
        }

        drawFloorReflection(c, floor, screenW, screenH, appColor, env4(frame, 0f, 16f, 240f, 263f) * alpha);
        c.save();
        clipOutDualCameras(c, geo, holeR - 2f * k);
        // A ring at the camera hole over frames 2–32, at a slightly larger offset than the icon's
        // launch point.
        if (showRealIcon && frame >= 2f && frame <= 32f) {
            drawPulseRing(c, camX + ringOffX * 1.08f, camY + ringOffY * 1.10f, (frame - 2f) / 30f, appColor, 105f * k, alpha);
        }
        // The icon's flight is computed here but drawn last, after the character, so it stays on
        // top.
        boolean iconFlying = false;
        float iconFlyX = iconX, iconFlyY = iconY, iconFlySize = 152f * k, iconFlyRot = 0f, iconFlyAlpha = alpha;
        if (showRealIcon && frame < 67f) {
            // 开场：icon 从摄像头孔弹出，沿弧线飞到 iconX/iconY。
            iconFlying = true;
            // Intro flight: position eases out over frames 2–34 from the hole to iconX and iconY,
            // lifted by a sine arch up to 190k. Example: frame 18 gives ip 0.875 and a lift of
            // sin(0.875π) × 190k ≈ 72.7k.
            float ip = easeOutCubic(clamp01((frame - 2f) / 32f));
            iconFlyX = lerp(camX + ringOffX, iconX, ip);
            iconFlyY = lerp(camY + ringOffY, iconY, ip) - (float) Math.sin(ip * Math.PI) * 190f * k + (frame > 34f ? (float) Math.sin((frame - 34f) * 0.22f) * 12f * k : 0f);
            // Size grows from 34k to 152k over frames 2–24, and alpha fades in over the first 8
            // frames, so nothing is drawn at frame 0.
            iconFlySize = lerp(34f, 152f, clamp01((frame - 2f) / 22f)) * k;
            // Shrinks to 124k over frames 62–66 just before the pounce phase draws the icon at
            // 108k from frame 67.
            if (frame > 62f) iconFlySize = lerp(152f, 124f, (frame - 62f) / 4f) * k;
            iconFlyRot = lerp(-26f * dir, 4.5f * dir, ip) + (frame > 34f ? (float) Math.sin((frame - 34f) * 0.18f) * 4.5f : 0f);
            iconFlyAlpha = clamp01(frame / 8f) * alpha;
        } else if (showRealIcon && frame >= 154f && frame < 236f) {
            iconFlying = true;
            // Second flight over frames 154–236: springs from beside the landing spot to parkX and
            // parkY, fading over 216–234 while shrinking to 35%.
            float ip = springEval(frame - 154f, 11f, 175f, 0.75f);
            float fade = 1f - clamp01((frame - 216f) / 18f);
            iconFlyX = lerp(endX + dir * 20f * k, parkX, ip);
            iconFlyY = lerp(floor - 155f * k, parkY, ip) + (float) Math.sin((frame - 154f) * 0.11f) * 10f * k;
            iconFlySize = lerp(110f, 188f, ip) * k * (0.35f + fade * 0.65f);
            iconFlyRot = (float) Math.sin((frame - 154f) * 0.09f) * 3.5f;
            iconFlyAlpha = alpha * fade;
        }

        if (frame < 44f) {
            // Run in: starts at deckX and reaches pounceStartX over frames 4–24 with easeOutBack,
            // which overshoots about 3% near the end before settling.
            float localX = lerp(deckX, pounceStartX, easeOutBack(clamp01((frame - 4f) / 20f)));
            float run = easeInOutQuad(clamp01((frame - 24f) / 19f));
            // Wind-up over frames 24–43 widens the sprite to 1.18, with a ±3.5k jitter from frame
            // 30.
            float stretch = 0.18f * run + 1f;
            float posX = localX + (frame >= 30f ? (float) Math.sin(frame * 1.9f) * 3.5f * run * k : 0f);
            drawFloorShadow(c, posX, floor, 138f * k, 0f, appColor, alpha);
            if (frame >= 26f) {
                float local = (frame - 26f) / 18f;
                drawStar(c, localX + dir * 95f * k, floor - 220f * k - local * 20f * k, (float) Math.sin(local * Math.PI) * 20f * k, 0xFFFFF5B8, alpha, local * 70f);
                drawStar(c, localX + dir * 130f * k, floor - 175f * k, (float) Math.sin(local * Math.PI) * 14f * k, blendWhite(appColor, 0.45f), alpha, -local * 58f);
            }
            drawMiniFootSprite(c, a.get("mini_17"), posX, floor, scale, stretch, dir * -1.8f * run, mirror, alpha, null, null, null, appColor, false);
        } else if (frame < 78f) {
            float local = frame - 44f;
            float p = local / 34f;
            float jumpH = 390f * k;
            // The leap lasts 34 frames from pounceStartX to endX on the floor, peaking 390k above
            // it.
            float[] jump = leapArc(p, pounceStartX, floor, endX, floor, jumpH);
            if (local < 22f) drawDustPuff(c, pounceStartX - 35f * dir * k, floor - 4f * k, local / 22f, -dir, appColor, k, alpha);
            drawSpeedLines(c, jump[0] - 165f * dir * k, jump[1] - 165f * k, -dir, (float) Math.sin(p * Math.PI) * 0.78f * alpha, appColor, local / 14f, k);
            // Three ghosts replay the same arc 6, 4 and 2 frames behind, at alpha 0.07, 0.12 and
            // 0.17, so the nearest ghost is the most opaque.
            int[] gapDelay = {6, 4, 2};
            for (int i = 0; i < 3; i++) {
                if (local >= gapDelay[i]) {
                    float gp = Math.max(0f, (local - gapDelay[i]) / 34f);
                    float[] gapJump = leapArc(gp, pounceStartX, floor, endX, floor, jumpH);
                    // The tilt follows the arc's tangent scaled by 0.55 and clamped. Example:
                    // screenW 1080, k 1 gives a takeoff angle of −72.9 degrees, scaled to −40.1
                    // and clamped to −24.
                    float rot = clamp(gapJump[2] * 0.55f, -24f, 18f);
                    drawMiniFootSprite(c, a.get("mini_18"), gapJump[0], gapJump[1], scale, 0.9f, rot, mirror, (0.22f - gapDelay[i] * 0.025f) * alpha, null, null, null, appColor, false);
                }
            }
            drawFloorShadow(c, jump[0], floor, 130f * k, floor - jump[1], appColor, alpha);
            float rot = clamp(jump[2] * 0.55f, -24f, 18f);
            // 0.95 at takeoff and landing, narrowing to 0.88 at the apex.
            float squash = 0.88f + Math.abs(p - 0.5f) * 0.14f;
            drawMiniFootSprite(c, a.get("mini_18"), jump[0], jump[1], scale, squash, rot, mirror, alpha, null, null, null, appColor, false);
            // From frame 67, when the intro flight stops, the icon rides 204k ahead of the
            // character.
            if (showRealIcon && frame >= 67f) {
                float signatureX = jump[0] + dir * 204f * k;
                float signatureY = jump[1] - 96f * k;
                drawRealAppIcon(c, iconBmp, appColor, signatureX, signatureY, 108f * k, rot + dir * 7f, 0.95f, alpha);
                drawPulseRing(c, jump[0] + dir * 200f * k, jump[1] - 96f * k, Math.min(0.99f, (frame - 67f) / 18f), appColor, 210f * k, alpha);
            }
        } else if (frame < 98f) {
            float local = frame - 78f;
            // Landing: settle falls from 1 to 0 by spring, easing the stretch from 1.18 to 1 while
            // the sprite slides 32k forward over 14 frames.
            float settle = 1f - springEval(local, 9f, 220f, 0.68f);
            float stretch = 0.18f * settle + 1f;
            float posX = endX + dir * 32f * k * easeOutQuad(clamp01(local / 14f));
            float dp = local / 20f;
            if (dp > 0f && dp < 1f) {
                drawDustPuff(c, posX - 75f * k, floor - 4f * k, dp, -1f, appColor, k, alpha);
                drawDustPuff(c, posX + 75f * k, floor - 4f * k, dp, 1f, appColor, k, alpha);
            }
            drawFloorShadow(c, posX, floor, 150f * k, 0f, appColor, alpha);
            drawMiniFootSprite(c, a.get("mini_19"), posX, floor, scale, stretch, 0f, mirror, alpha, null, null, null, appColor, false);
            // The icon rests low beside the character and rises 14k as settle reaches zero.
            if (showRealIcon) drawRealAppIcon(c, iconBmp, appColor, posX + dir * 166f * k, floor - 62f * k + settle * 14f * k, 106f * k, dir * 6f * settle, 0.85f, alpha);
        } else if (frame < 154f) {
            float local = frame - 98f;
            float posX = endX + dir * 32f * k;
            // Hug: one 34k hop over 12 frames, then a wobble.
            float hop = local < 12f ? (float) Math.sin(local / 12f * Math.PI) * 34f * k : 0f;
            float stretch = local < 12f ? 0.94f : 1f + (float) Math.sin((local - 12f) * 0.24f) * 0.030f;
            float rot = local >= 12f ? (float) Math.sin((local - 12f) * 0.14f) * 2.6f : 0f;
            if (showRealIcon && local < 32f) drawPulseRing(c, posX, floor - 155f * k, local / 32f, appColor, 215f * k, alpha);
            drawFloorShadow(c, posX, floor, 136f * k, hop, appColor, alpha);
            drawMiniFootSprite(c, a.get("mini_16_bg"), posX, floor - hop, scale, stretch, rot, false, alpha,
                iconBmp, new IconAnchor(a.hug16Anchor.cx, a.hug16Anchor.cy, a.hug16Anchor.size + (float) Math.sin(local * 0.16f) * 5f, 0f), a.get("mini_16_fg"), appColor, showRealIcon);
            drawOrbitStars(c, posX, floor - 265f * k, 160f * k, local, appColor, alpha);
        } else if (frame < 210f) {
            float local = frame - 154f;
            float posX = endX + dir * 32f * k;
            float happyHop = local < 14f ? (float) Math.sin(local / 14f * Math.PI) * 50f * k : 0f;
            float stretch = local < 14f ? 0.92f : 1f + (float) Math.sin((local - 14f) * 0.16f) * 0.028f;
            // The icon itself is drawn by the second flight; this phase adds only a 30-frame ring
            // at the park spot and the stars around it.
            if (showRealIcon && local < 30f) drawPulseRing(c, parkX, parkY, local / 30f, appColor, 230f * k, alpha);
            drawFloorShadow(c, posX, floor, 134f * k, happyHop, appColor, alpha);
            drawMiniFootSprite(c, a.get("mini_06"), posX, floor - happyHop, scale, stretch, (float) Math.sin(local * 0.12f) * 1.8f, mirror, alpha, null, null, null, appColor, false);
            if (showRealIcon) drawOrbitStars(c, parkX, parkY, 122f * k, local, appColor, alpha);
        } else {
            float local = frame - 210f;
            float posX = endX + dir * 32f * k;
            // The exit leap faces toward byeX relative to the landing spot.
            boolean away = byeX < posX;
            float byeDir = away ? -1f : 1f;
            // Crouch for 16 frames, widening to 1.15, before leaping.
            if (local < 16f) {
                float p = clamp01(local / 15f);
                drawFloorShadow(c, posX, floor, 136f * k, 0f, appColor, alpha);
                drawMiniFootSprite(c, a.get("mini_17"), posX, floor, scale, 1f + p * 0.15f, 0f, away, alpha, null, null, null, appColor, false);
            } else {
                float jump = local - 16f;
                // Exit leap over 38 eased frames to byeX, ending 80k above the floor, peaking 240k
                // above the line between start and end.
                float[] arc = leapArc(easeInOutSin(clamp01(jump / 38f)), posX, floor, byeX, floor - 80f * k, 240f * k);
                if (jump < 18f) drawDustPuff(c, posX - byeDir * 30f * k, floor - 4f * k, jump / 18f, -byeDir, appColor, k, alpha);
                drawFloorShadow(c, arc[0], floor, 120f * k, Math.max(0f, floor - arc[1]), appColor, alpha);
                drawMiniFootSprite(c, a.get("mini_18"), arc[0], arc[1], scale, 0.92f, clamp(arc[2] * 0.5f, -20f, 14f), away, alpha, null, null, null, appColor, false);
            }
        }

        // Skipped once the icon's alpha is negligible, which also covers the first frame of the
        // intro.
        if (iconFlying && iconFlyAlpha > 0.01f) {
            drawRealAppIcon(c, iconBmp, appColor, iconFlyX, iconFlyY, iconFlySize, iconFlyRot, 0.85f, iconFlyAlpha);
        }
        c.restore();
    }

    /**
     * Timeline where the character peeks at the edge opposite the camera, slides to floatX showing
     * the signature pose while the icon springs out beside it, shows a second pose, then walks out
     * the entry edge. Phases: 0–46 peek, 46–154 signature, 154–210 second pose, 210–264 exit.
     */
    private void drawHdSideSignature(Canvas c, ChoreoAssets a, CameraGeometry geo, int screenW, int screenH,
                                     float k, float t, int appColor, Bitmap iconBmp, boolean showRealIcon, float alpha) {
        float f = 264f * t;
        float sprScale = 0.90f * k;
        float side = geo.cameraOnRight ? 1f : -1f;
        float edgeY = screenH * (geo.cameraOnBottom ? 0.44f : 0.58f);
        float floatX = screenW * (geo.cameraOnRight ? 0.36f : 0.64f);
        // Ground line at 82% of height for a bottom camera and 88% otherwise; the icon sits 320k
        // to 335k above it and, for a bottom camera, 135k above the cutout.
        float baseY = geo.cameraOnBottom ? screenH * 0.82f : screenH * 0.88f;
        float iconY = geo.cameraOnBottom ? Math.min(baseY - 320f * k, geo.cutoutTop - 135f * k) : baseY - 335f * k;

        c.save();
        clipOutDualCameras(c, geo, geo.lensRadius * 1.12f - 2f * k);
        if (f < 46f) {
            float p = springEval(Math.max(0f, f - 2f), 12f, 155f, 0.80f);
            if (f < 24f) {
                if (geo.cameraOnRight) {
                    float x = -lerp(210f * k, 26f * k, p);
                    drawEdgeAlignedSprite(c, a.get("edge_left"), x, edgeY, 0.86f * k, 1f, lerp(-7f, 2.5f, p), false, alpha);
                } else {
                    float x = screenW + lerp(210f * k, 26f * k, p);
                    drawRightEdgeSprite(c, a.get("edge_right"), x, edgeY, 0.86f * k, 1f, lerp(7f, -2.5f, p), alpha);
                }
            } else {
                float p2 = springEval(f - 24f, 11f, 190f, 0.72f);
                float stretch = 1f + (1f - p2) * 0.08f;
                if (geo.cameraOnRight) {
                    float x = -lerp(32f * k, 8f * k, p2);
                    drawEdgeAlignedSprite(c, a.get("edge_left_peek"), x, edgeY, 0.88f * k, stretch, lerp(1.5f, 4.5f, p2), false, alpha);
                } else {
                    float x = screenW + lerp(32f * k, 8f * k, p2);
                    drawRightEdgeSprite(c, a.get("edge_right_peek"), x, edgeY, 0.88f * k, stretch, lerp(-1.5f, -4.5f, p2), alpha);
                }
            }
            if (f >= 10f && f <= 40f) {
                float cx = geo.cameraOnRight ? 12f * k : screenW - 12f * k;
                drawPulseRing(c, cx, edgeY - 30f * k, (f - 10f) / 30f, appColor, 100f * k, alpha);
            }
        } else if (f < 154f) {
            float cd = f - 46f;
            float p = springEval(cd, 11f, 155f, 0.78f);
            float startX = geo.cameraOnRight ? 105f * k : screenW - 105f * k;
            float x = lerp(startX, floatX, p);
            // A 54k hop over the first 18 frames of the slide, narrow at 0.93 while airborne.
            float y = baseY - (cd < 18f ? (float) Math.sin(clamp01(cd / 18f) * Math.PI) * 54f * k : 0f);
            float stretch = cd < 18f ? 0.93f : 1f + (float) Math.sin((cd - 18f) * 0.11f) * 0.025f;
            float rot = (float) Math.sin(cd * 0.09f) * 2.2f;
            drawSoftAura(c, x, baseY - 290f * k, 355f * k, appColor, 0.24f * p * alpha);
            // A pack without signature falls back to happy.
            Bitmap sprite = a.get("signature");
            drawBottomCenteredSprite(c, sprite != null ? sprite : a.get("happy"), x, y, sprScale, stretch, rot, false, alpha, null, null, null, appColor, false);
            if (showRealIcon) {
                float p2 = springEval(Math.max(0f, cd - 8f), 11f, 175f, 0.72f);
                float margin = 130f * k;
                // Dock x is kept 130k from both screen edges so the icon does not leave the screen
                // on narrow layouts.
                float dockX = clamp(x + lerp(55f, 265f, p2) * side * k, margin, screenW - margin);
                float dockY = iconY + (float) Math.sin(cd * 0.11f - 0.8f) * 12f * k;
                float size = lerp(42f, 180f, p2) * k;
                float[] pulseStarts = {12f, 54f};
                for (int i = 0; i < pulseStarts.length; i++) {
                    float pr = (cd - pulseStarts[i]) / 34f;
                    if (pr > 0f && pr < 1f) drawPulseRing(c, dockX, dockY, pr, appColor, 220f * k, alpha);
                }
                drawRealAppIcon(c, iconBmp, appColor, dockX, dockY, size, (float) Math.sin(cd * 0.09f) * 4.5f, 0.92f, alpha);
                drawOrbitStars(c, dockX, dockY, 124f * k, cd, appColor, alpha * p2);
            }
        } else if (f < 210f) {
            float cd = f - 154f;
            float hop = (float) Math.sin(clamp01(cd / 14f) * Math.PI) * 38f * k;
            float stretch = cd < 14f ? 0.93f : 1f + (float) Math.sin((cd - 14f) * 0.14f) * 0.025f;
            Bitmap sprite = a.get("signature2");
            drawSoftAura(c, floatX, baseY - 290f * k, 340f * k, appColor, alpha * 0.22f);
            // A pack without signature2 falls back to happy.
            drawBottomCenteredSprite(c, sprite != null ? sprite : a.get("happy"), floatX, baseY - hop, sprScale, stretch, (float) Math.sin(cd * 0.10f) * 2.0f, false, alpha, null, null, null, appColor, false);
            if (showRealIcon) {
                float margin = 130f * k;
                float dockX = clamp(floatX + side * 265f * k, margin, screenW - margin);
                float dockY = iconY + (float) Math.sin(cd * 0.11f) * 10f * k;
                if (cd < 28f) drawPulseRing(c, dockX, dockY, cd / 28f, appColor, 215f * k, alpha);
                drawRealAppIcon(c, iconBmp, appColor, dockX, dockY, 182f * k, (float) Math.sin(cd * 0.09f) * 4.5f, 0.92f, alpha);
                drawOrbitStars(c, dockX, dockY, 126f * k, cd + 90f, appColor, alpha);
            }
        } else {
            float cd = f - 210f;
            // Exit eases over cd 10–52 to 250k beyond the entry edge; the fade over cd 40–54 ends
            // at frame 264.
            float p = easeInOutCubic(clamp01((cd - 10f) / 42f));
            float x = lerp(floatX, geo.cameraOnRight ? -250f * k : screenW + 250f * k, p);
            float fade = (1f - clamp01((cd - 40f) / 14f)) * alpha;
            drawBottomCenteredSprite(c, a.get("bye"), x, baseY, sprScale, 1f, -side * 3f * p, geo.cameraOnRight, fade, null, null, null, appColor, false);
            if (showRealIcon) {
                float iconFade = 1f - clamp01(cd / 22f);
                if (iconFade > 0.01f) {
                    float margin = 130f * k;
                    float dockX = clamp(floatX + side * 265f * k, margin, screenW - margin);
                    float ix = lerp(dockX, floatX + side * 40f * k, 1f - iconFade);
                    drawRealAppIcon(c, iconBmp, appColor, ix, iconY, 182f * k * (0.25f + iconFade * 0.75f), (1f - iconFade) * 25f, 0.6f, iconFade * alpha);
                }
            }
        }
        c.restore();
    }

    /**
     * Timeline where the character peeks at the edge opposite the camera, swims to swimX trailing
     * rising bubble rings while the icon springs out beside it, greets, then swims out the entry
     * edge. Phases: 0–46 peek, 46–154 swim, 154–210 greet, 210–264 exit.
     */
    private void drawHdSwimGlide(Canvas c, ChoreoAssets a, CameraGeometry geo, int screenW, int screenH,
                                 float k, float t, int appColor, Bitmap iconBmp, boolean showRealIcon, float alpha) {
        float f = 264f * t;
        float sprScale = 0.90f * k;
        float side = geo.cameraOnRight ? 1f : -1f;
        float edgeY = screenH * (geo.cameraOnBottom ? 0.44f : 0.58f);
        float swimX = screenW * (geo.cameraOnRight ? 0.37f : 0.63f);
        float baseY = screenH * (geo.cameraOnBottom ? 0.48f : 0.59f);
        // For a bottom camera the icon is also kept 135k above the cutout's top.
        float iconY = geo.cameraOnBottom ? Math.min(baseY - 45f * k, geo.cutoutTop - 135f * k) : baseY - 45f * k;

        c.save();
        clipOutDualCameras(c, geo, geo.lensRadius * 1.12f - 2f * k);
        if (f < 46f) {
            float p = springEval(Math.max(0f, f - 2f), 12f, 155f, 0.80f);
            if (f < 24f) {
                if (geo.cameraOnRight) drawEdgeAlignedSprite(c, a.get("edge_left"), -lerp(210f * k, 26f * k, p), edgeY, 0.86f * k, 1f, lerp(-7f, 2.5f, p), false, alpha);
                else drawRightEdgeSprite(c, a.get("edge_right"), screenW + lerp(210f * k, 26f * k, p), edgeY, 0.86f * k, 1f, lerp(7f, -2.5f, p), alpha);
            } else {
                float p2 = springEval(f - 24f, 11f, 190f, 0.72f);
                float stretch = 1f + (1f - p2) * 0.08f;
                if (geo.cameraOnRight) drawEdgeAlignedSprite(c, a.get("edge_left_peek"), -lerp(32f * k, 8f * k, p2), edgeY, 0.88f * k, stretch, lerp(1.5f, 4.5f, p2), false, alpha);
                else drawRightEdgeSprite(c, a.get("edge_right_peek"), screenW + lerp(32f * k, 8f * k, p2), edgeY, 0.88f * k, stretch, lerp(-1.5f, -4.5f, p2), alpha);
            }
        } else if (f < 154f) {
            float cd = f - 46f;
            // Swim: x springs from 110k inside the entry edge to swimX with a 28k bob and a tilt
            // that starts at 10 degrees and settles.
            float p = springEval(cd, 13f, 115f, 0.90f);
            float startX = geo.cameraOnRight ? 110f * k : screenW - 110f * k;
            float x = lerp(startX, swimX, p);
            float bob = (float) Math.sin(cd * 0.11f) * 28f * k;
            float y = lerp(edgeY + 30f * k, baseY, p) + bob;
            float rot = (float) Math.cos(cd * 0.11f) * 6.5f + lerp(side * 10f, 0f, p);
            drawSoftAura(c, x, y, 360f * k, appColor, 0.24f * p * alpha);
            // 身后上浮的水泡圈。
            for (int i = 0; i < 5; i++) {
                // Five rings loop about every 36 frames, staggered by a fifth; each drifts 100k to
                // 290k behind the character, rises 95k with a sine wander, and shrinks to 60%
                // while fading.
                float local = (cd * 0.028f + i * 0.20f) % 1f;
                float ringY = (float) Math.sin(local * 6f + i * 1.4f) * 50f * k + y - local * 95f * k;
                float ringR = (10f + (i % 3) * 5f) * (1f - local * 0.4f) * k;
                strokePaint.setColor(withAlpha(blendWhite(appColor, 0.55f), (1f - local) * 0.78f * alpha));
                strokePaint.setStrokeWidth(2.6f * k);
                c.drawCircle(x - side * (100f + local * 190f) * k, ringY, ringR, strokePaint);
            }
            drawCenteredSprite(c, a.get("swim"), x, y, sprScale, 1f + (float) Math.sin(cd * 0.12f) * 0.030f, rot, geo.cameraOnRight, alpha);
            if (showRealIcon) {
                float p2 = springEval(Math.max(0f, cd - 8f), 11f, 175f, 0.72f);
                float margin = 130f * k;
                // Dock x is kept 130k from both screen edges.
                float dockX = clamp(x + lerp(60f, 255f, p2) * side * k, margin, screenW - margin);
                float dockY = iconY + (float) Math.sin(cd * 0.11f - 0.8f) * 14f * k;
                float size = lerp(42f, 178f, p2) * k;
                float[] pulseStarts = {14f, 56f};
                for (int i = 0; i < pulseStarts.length; i++) {
                    float pr = (cd - pulseStarts[i]) / 34f;
                    if (pr > 0f && pr < 1f) drawPulseRing(c, dockX, dockY, pr, appColor, 220f * k, alpha);
                }
                drawRealAppIcon(c, iconBmp, appColor, dockX, dockY, size, (float) Math.sin(cd * 0.09f) * 5f, 0.9f, alpha);
                drawOrbitStars(c, dockX, dockY, 122f * k, cd, appColor, alpha * p2);
            }
        } else if (f < 210f) {
            float cd = f - 154f;
            float hop = (float) Math.sin(clamp01(cd / 14f) * Math.PI) * 36f * k;
            float y = baseY + 285f * k;
            float stretch = cd < 14f ? 0.93f : 1f + (float) Math.sin((cd - 14f) * 0.14f) * 0.026f;
            // A pack without greet_evening falls back to happy.
            Bitmap sprite = a.get("greet_evening");
            drawSoftAura(c, swimX, baseY, 340f * k, appColor, alpha * 0.22f);
            drawBottomCenteredSprite(c, sprite != null ? sprite : a.get("happy"), swimX, y - hop, sprScale, stretch, (float) Math.sin(cd * 0.10f) * 2.0f, false, alpha, null, null, null, appColor, false);
            if (showRealIcon) {
                float margin = 130f * k;
                float dockX = clamp(swimX + side * 255f * k, margin, screenW - margin);
                float dockY = iconY + (float) Math.sin(cd * 0.11f) * 10f * k;
                drawRealAppIcon(c, iconBmp, appColor, dockX, dockY, 182f * k, (float) Math.sin(cd * 0.09f) * 4.5f, 0.92f, alpha);
                drawOrbitStars(c, dockX, dockY, 126f * k, cd + 90f, appColor, alpha);
            }
        } else {
            float cd = f - 210f;
            // Exit eases over cd 10–52 to 250k beyond the entry edge with a 14k bob, fading over
            // cd 40–54.
            float p = easeInOutCubic(clamp01((cd - 10f) / 42f));
            float x = lerp(swimX, geo.cameraOnRight ? -250f * k : screenW + 250f * k, p);
            float bob = (float) Math.sin(cd * 0.12f) * 14f * k;
            float y = baseY + 285f * k - bob;
            float fade = (1f - clamp01((cd - 40f) / 14f)) * alpha;
            drawBottomCenteredSprite(c, a.get("bye"), x, y, sprScale, 1f, -side * 3f * p, geo.cameraOnRight, fade, null, null, null, appColor, false);
            if (showRealIcon) {
                float iconFade = 1f - clamp01(cd / 22f);
                if (iconFade > 0.01f) {
                    float margin = 130f * k;
                    float dockX = clamp(swimX + side * 255f * k, margin, screenW - margin);
                    float ix = lerp(dockX, swimX + side * 40f * k, 1f - iconFade);
                    drawRealAppIcon(c, iconBmp, appColor, ix, iconY, 182f * k * (0.25f + iconFade * 0.75f), (1f - iconFade) * 25f, 0.6f, iconFade * alpha);
                }
            }
        }
        c.restore();
    }

    /**
     * Same descent, landing, happy and exit as the top drop, but with the swim sprite, rising
     * bubble rings instead of stars, icon x kept 130k from the screen edges, and happy drawn when
     * pat or hum is missing.
     */
    private void drawHdTopSwimDrop(Canvas c, ChoreoAssets a, CameraGeometry geo, int screenW, int screenH,
                                   float k, float t, int appColor, Bitmap iconBmp, boolean showRealIcon, float alpha) {
        float f = 264f * t;
        float sprScale = 0.90f * k;
        float dropX = screenW * (geo.cameraOnRight ? 0.36f : (geo.cameraOnBottom ? 0.74f : 0.68f));
        float side = geo.cameraOnRight ? 1f : -1f;
        float baseY = screenH * (geo.cameraOnBottom ? 0.88f : 0.78f);
        float iconY = geo.cameraOnBottom ? Math.min(baseY - 285f * k, geo.cutoutTop - 135f * k) : baseY - 285f * k;
        c.save();
        clipOutDualCameras(c, geo, geo.lensRadius * 1.12f - 2f * k);
        if (f < 68f) {
            float p = easeOutCubic(clamp01(f / 62f));
            float y = lerp(-260f * k, baseY - 310f * k, p);
            float sway = (float) Math.sin(p * Math.PI * 2.2f) * 44f * k * (1f - p * 0.55f);
            float rot = (float) Math.cos(p * Math.PI * 2.2f) * 7f * (1f - p * 0.5f);
            // 下落时向上拖出的水泡圈。
            for (int i = 0; i < 5; i++) {
                // Five rings loop about every 33 frames, rising from 70k to 310k above the falling
                // sprite and shrinking to 60%; their x offsets are fixed per index.
                float local = (f * 0.030f + i * 0.20f) % 1f;
                strokePaint.setColor(withAlpha(blendWhite(appColor, 0.55f), (1f - local) * 0.75f * alpha));
                strokePaint.setStrokeWidth(2.6f * k);
                c.drawCircle(dropX + sway + (float) Math.sin(i * 2.3f) * 105f * k, y - (240f * local + 70f) * k,
                    (10f + (i % 3) * 4f) * (1f - local * 0.4f) * k, strokePaint);
            }
            Bitmap swim = a.get("swim");
            drawCenteredSprite(c, swim, dropX + sway, y, sprScale, 0.96f + p * 0.04f, rot, false, alpha);
            if (showRealIcon) {
                float margin = 130f * k;
                // Clamped to 130k from both edges, unlike the star version of this descent.
                float iconX = clamp(dropX + sway + side * lerp(90f, 260f, p) * k, margin, screenW - margin);
                drawRealAppIcon(c, iconBmp, appColor, iconX, y + 30f * k, lerp(64f, 178f, p) * k, rot * 0.7f, 0.80f, alpha);
            }
        } else if (f < 154f) {
            float cd = f - 68f;
            float p = springEval(cd, 10f, 200f, 0.72f);
            float stretch = cd < 22f ? 1f + (1f - p) * 0.14f : 1f + (float) Math.sin(cd * 0.12f) * 0.025f;
            float rot = (float) Math.sin(cd * 0.10f) * 2.4f;
            // Pats for the first 42 frames of the phase, then hums.
            Bitmap sprite = a.get(cd < 42f ? "pat" : "hum");
            drawSoftAura(c, dropX, baseY - 300f * k, 350f * k, appColor, alpha * 0.22f);
            drawBottomCenteredSprite(c, sprite != null ? sprite : a.get("happy"), dropX, baseY, sprScale, stretch, rot, false, alpha, null, null, null, appColor, false);
            if (showRealIcon) {
                float margin = 130f * k;
                float iconX = clamp(dropX + side * 265f * k, margin, screenW - margin);
                float y = iconY + (float) Math.sin(cd * 0.11f) * 11f * k;
                if (cd >= 4f && cd <= 38f) drawPulseRing(c, iconX, y, (cd - 4f) / 34f, appColor, 225f * k, alpha);
                if (cd >= 44f && cd <= 78f) drawPulseRing(c, iconX, y, (cd - 44f) / 34f, appColor, 225f * k, alpha);
                drawRealAppIcon(c, iconBmp, appColor, iconX, y, 184f * k, (float) Math.sin(cd * 0.09f) * 4.5f, 0.92f, alpha);
                drawOrbitStars(c, iconX, y, 128f * k, cd, appColor, alpha);
            }
        } else if (f < 208f) {
            float cd = f - 154f;
            float hop = (float) Math.sin(clamp01(cd / 14f) * Math.PI) * 46f * k;
            float stretch = cd < 14f ? 0.92f : 1f + (float) Math.sin((cd - 14f) * 0.16f) * 0.028f;
            drawBottomCenteredSprite(c, a.get("happy"), dropX, baseY - hop, sprScale, stretch, (float) Math.sin(cd * 0.11f) * 2f, false, alpha, null, null, null, appColor, false);
            if (showRealIcon) {
                float margin = 130f * k;
                float iconX = clamp(dropX + side * 265f * k, margin, screenW - margin);
                // The +86 offset continues the landing phase's icon motion, since that phase lasts
                // 86 frames.
                float y = iconY + (float) Math.sin((cd + 86f) * 0.11f) * 11f * k;
                drawRealAppIcon(c, iconBmp, appColor, iconX, y, 184f * k, (float) Math.sin((cd + 86f) * 0.09f) * 4.5f, 0.92f, alpha);
                drawOrbitStars(c, iconX, y, 128f * k, cd + 86f, appColor, alpha);
            }
        } else {
            float cd = f - 208f;
            float p = easeInOutCubic(clamp01((cd - 12f) / 42f));
            float y = lerp(baseY, -120f * k, p);
            float fade = (1f - clamp01((cd - 40f) / 14f)) * alpha;
            drawBottomCenteredSprite(c, a.get("bye"), dropX, y, sprScale * (1f - p * 0.08f), 1f, (float) Math.sin(cd * 0.22f) * 2.2f, false, fade, null, null, null, appColor, false);
            if (showRealIcon) {
                float fadeIcon = 1f - clamp01(cd / 22f);
                if (fadeIcon > 0.01f) {
                    float margin = 130f * k;
                    float iconX = clamp(dropX + side * 265f * k, margin, screenW - margin);
                    float ix = lerp(iconX, dropX, 1f - fadeIcon);
                    drawRealAppIcon(c, iconBmp, appColor, ix, lerp(iconY, iconY - 135f * k, 1f - fadeIcon), 184f * k * (0.25f + fadeIcon * 0.75f), (1f - fadeIcon) * 26f, 0.6f, fadeIcon * alpha);
                }
            }
        }
        c.restore();
    }

    /**
     * Timeline where the small character hops in, makes one high leap to the catch spot, hugs the
     * icon, switches to a catch pose as the icon floats to a parking spot, then hops out. The icon
     * first pops from a camera hole. Phases: 0–50 hop in, 50–88 leap, 88–158 hug, 158–214 release,
     * 214–264 exit.
     */
    private void drawMiniHopCatch(Canvas c, ChoreoAssets a, CameraGeometry geo, int screenW, int screenH,
                                  float k, float t, int appColor, Bitmap iconBmp, boolean showRealIcon, float alpha) {
        float frame = 264f * t;
        float floor = screenH - 38f * k;
        float scale = 0.82f * k;
        float holeR = geo.lensRadius * 1.12f;
        // Negative for any right or bottom camera, flipping the icon's launch tilt.
        float dir = geo.cameraOnRight || geo.cameraOnBottom ? -1f : 1f;

        float startX, hopX, catchX, exitX, iconX, iconY, parkX, parkY;
        // camX/camY 为 icon 弹出所在的摄像头，ringOffX/ringOffY 为相对它的偏移。
        float camX, camY, ringOffX, ringOffY;
        // Four layouts set the entry, leap, catch, exit and icon positions and which cutout the
        // icon pops from; for bottom cameras the icon heights are also kept above the cutout's
        // top.
        if (!geo.cameraOnRight && !geo.cameraOnBottom) {
            startX = -150f * k;
            exitX = screenW + 185f * k;
            iconY = floor - 305f * k;
            camX = geo.cx2;
            camY = geo.cy2;
            parkX = screenW * 0.4f;
            hopX = screenW * 0.3f;
            catchX = screenW * 0.66f;
            ringOffY = holeR * 0.5f;
            ringOffX = holeR * 0.75f;
            parkY = floor - 330f * k;
            iconX = screenW * 0.64f;
        } else if (geo.cameraOnRight && !geo.cameraOnBottom) {
            startX = screenW + 150f * k;
            exitX = -185f * k;
            iconY = floor - 305f * k;
            camX = geo.cx1;
            camY = geo.cy1;
            parkX = screenW * 0.6f;
            hopX = screenW * 0.7f;
            catchX = screenW * 0.34f;
            ringOffY = holeR * 0.5f;
            ringOffX = -holeR * 0.75f;
            parkY = floor - 330f * k;
            iconX = screenW * 0.36f;
        } else if (geo.cameraOnRight) {
            startX = -150f * k;
            exitX = -185f * k;
            iconY = Math.min(floor - 305f * k, geo.cutoutTop - 110f * k);
            parkY = Math.min(floor - 355f * k, geo.cutoutTop - 140f * k);
            camX = geo.cx1;
            camY = geo.cy1;
            ringOffX = -holeR * 0.75f;
            parkX = screenW * 0.64f;
            hopX = screenW * 0.24f;
            ringOffY = -holeR * 0.45f;
            catchX = screenW * 0.34f;
            iconX = screenW * 0.36f;
        } else {
            startX = screenW + 150f * k;
            exitX = screenW + 185f * k;
            iconX = screenW * 0.7f;
            iconY = Math.min(floor - 305f * k, geo.cutoutTop - 110f * k);
            parkY = Math.min(floor - 340f * k, geo.cutoutTop - 140f * k);
            camX = geo.cx2;
            camY = geo.cy2;
            hopX = screenW * 0.84f;
            catchX = screenW * 0.72f;
            ringOffY = -holeR * 0.45f;
            ringOffX = holeR * 0.75f;
            parkX = screenW * 0.4f;
        }

        drawFloorReflection(c, floor, screenW, screenH, appColor, env4(frame, 0f, 16f, 240f, 263f) * alpha);
        c.save();
        clipOutDualCameras(c, geo, holeR - 2f * k);
        if (showRealIcon && frame >= 2f && frame <= 32f) {
            drawPulseRing(c, camX + ringOffX * 1.08f, camY + ringOffY * 1.10f, (frame - 2f) / 30f, appColor, 105f * k, alpha);
        }
        boolean iconFlying = false;
        // The final else exists so iconFlyRot and iconFlyAlpha are definitely assigned, which Java
        // requires before they are read.
        float iconFlyX = iconX, iconFlyY = iconY, iconFlySize = 152f * k, iconFlyRot, iconFlyAlpha;
        if (showRealIcon && frame < 86f) {
            // 开场：icon 从摄像头孔弹出，沿弧线飞到 iconX/iconY。
            iconFlying = true;
            // Intro flight over frames 2–36 from the hole to iconX and iconY, lifted by a sine
            // arch up to 180k, then bobbing 12k until frame 86.
            float ip = easeOutCubic(clamp01((frame - 2f) / 34f));
            iconFlyX = lerp(camX + ringOffX, iconX, ip);
            iconFlyY = lerp(camY + ringOffY, iconY, ip) - (float) Math.sin(ip * Math.PI) * 180f * k + (frame > 36f ? (float) Math.sin((frame - 36f) * 0.22f) * 12f * k : 0f);
            iconFlySize = lerp(34f, 152f, clamp01((frame - 2f) / 22f)) * k;
            iconFlyRot = lerp(-24f * dir, 4f * dir, ip);
            iconFlyAlpha = clamp01(frame / 8f) * alpha;
        } else if (showRealIcon && frame >= 158f && frame < 236f) {
            iconFlying = true;
            // Second flight over frames 158–236: springs from above catchX to the park spot,
            // fading over 216–234 while shrinking to 35%.
            float ip = springEval(frame - 158f, 11f, 175f, 0.75f);
            float fade = 1f - clamp01((frame - 216f) / 18f);
            iconFlyX = lerp(catchX, parkX, ip);
            iconFlyY = lerp(floor - 160f * k, parkY, ip) + (float) Math.sin((frame - 158f) * 0.11f) * 10f * k;
            iconFlySize = lerp(110f, 188f, ip) * k * (0.35f + fade * 0.65f);
            iconFlyRot = (float) Math.sin((frame - 158f) * 0.09f) * 4f;
            iconFlyAlpha = fade * alpha;
        } else {
            iconFlyAlpha = alpha;
            iconFlyRot = 0f;
        }

        if (frame < 50f) {
            // Hop in: x eases out over 48 frames; the absolute sine gives 22k hops every 7 frames
            // while the frames cycle every 5.
            float x = lerp(startX, hopX, easeOutCubic(clamp01(frame / 48f)));
            float bounce = Math.abs((float) Math.sin(frame / 14f * 6.2831855f));
            int cp = (int) (frame / 5f) % 3;
            String sprite = cp == 0 ? "mini_03" : (cp == 1 ? "mini_04" : "mini_05");
            boolean away = hopX < startX;
            float hop = 22f * bounce * k;
            drawFloorShadow(c, x, floor, 122f * k, hop, appColor, alpha);
            drawMiniFootSprite(c, a.get(sprite), x, floor - hop, scale, 1f + (0.5f - bounce) * 0.1f, 0f, away, alpha, null, null, null, appColor, false);
        } else if (frame < 88f) {
            float local = frame - 50f;
            // The leap spans 36 frames with a 195k sine arch and eased x, then rests on the floor
            // until frame 88.
            float p = clamp01(local / 36f);
            float x = lerp(hopX, catchX, easeInOutSin(p));
            double arc = p * Math.PI;
            float hop = (float) Math.sin(arc) * 195f * k;
            // Pose changes by time in the leap: mini_17 before 11 frames, mini_18 until 25, then
            // mini_19.
            String sprite = local < 11f ? "mini_17" : (local < 25f ? "mini_18" : "mini_19");
            boolean away = catchX < hopX;
            drawFloorShadow(c, x, floor, 125f * k, hop, appColor, alpha);
            drawMiniFootSprite(c, a.get(sprite), x, floor - hop, scale, local < 11f ? 1.08f : 0.94f,
                (float) Math.sin(arc) * (away ? -5f : 5f), away, alpha, null, null, null, appColor, false);
        } else if (frame < 158f) {
            float local = frame - 88f;
            // Hug: one 30k hop over 12 frames, wide at 1.08, then a wobble.
            float hop = local < 12f ? (float) Math.sin(local / 12f * Math.PI) * 30f * k : 0f;
            float stretch = local < 12f ? 1.08f : 1f + (float) Math.sin((local - 12f) * 0.2f) * 0.03f;
            float rot = local >= 12f ? (float) Math.sin((local - 12f) * 0.14f) * 2.4f : 0f;
            if (showRealIcon && local < 32f) drawPulseRing(c, catchX, floor - 155f * k, local / 32f, appColor, 215f * k, alpha);
            drawFloorShadow(c, catchX, floor, 134f * k, hop, appColor, alpha);
            drawMiniFootSprite(c, a.get("mini_16_bg"), catchX, floor - hop, scale, stretch, rot, false, alpha,
                iconBmp, new IconAnchor(a.hug16Anchor.cx, a.hug16Anchor.cy, a.hug16Anchor.size + (float) Math.sin(local * 0.16f) * 5f, 0f), a.get("mini_16_fg"), appColor, showRealIcon);
            drawOrbitStars(c, catchX, floor - 260f * k, 155f * k, local, appColor, alpha);
        } else if (frame < 214f) {
            float local = frame - 158f;
            // Switches to the catch pose 26 frames into the release, at frame 184.
            boolean catching = local >= 26f;
            float hop = local < 14f ? (float) Math.sin(local / 14f * Math.PI) * 44f * k : 0f;
            if (showRealIcon && local < 30f) drawPulseRing(c, parkX, parkY, local / 30f, appColor, 225f * k, alpha);
            drawFloorShadow(c, catchX, floor, 132f * k, hop, appColor, alpha);
            boolean away = parkX > catchX;
            drawMiniFootSprite(c, a.get(catching ? "mini_15" : "mini_06"), catchX, floor - hop, scale,
                1f + (float) Math.sin(local * 0.14f) * 0.025f, (float) Math.sin(local * 0.11f) * 1.8f, away, alpha, null, null, null, appColor, false);
            if (showRealIcon) drawOrbitStars(c, parkX, parkY, 122f * k, local, appColor, alpha);
        } else {
            float local = frame - 214f;
            // Exit eases over 48 frames, reaching exitX at frame 262, with 20k hops every 7.5
            // frames.
            float x = lerp(catchX, exitX, easeInOutSin(clamp01(local / 48f)));
            float bounce = Math.abs((float) Math.sin(local / 15f * 6.2831855f));
            int cp = (int) (local / 5f) % 3;
            String sprite = cp == 0 ? "mini_03" : (cp == 1 ? "mini_04" : "mini_05");
            boolean away = exitX < catchX;
            float hop = 20f * bounce * k;
            drawFloorShadow(c, x, floor, 120f * k, hop, appColor, alpha);
            drawMiniFootSprite(c, a.get(sprite), x, floor - hop, scale, 1f + (0.5f - bounce) * 0.09f, 0f, away, alpha, null, null, null, appColor, false);
        }

        if (iconFlying && iconFlyAlpha > 0.01f) {
            drawRealAppIcon(c, iconBmp, appColor, iconFlyX, iconFlyY, iconFlySize, iconFlyRot, 0.85f, iconFlyAlpha);
        }
        c.restore();
    }

    /**
     * Draws a small-character sprite with its bottom centre at the ground point, optionally
     * sandwiching the app icon between base and foreground layers. Same layering as
     * drawBottomCenteredSprite except the ground line and a weaker icon glow.
     */
    private void drawMiniFootSprite(Canvas c, Bitmap base, float groundX, float groundY, float k,
                                    float stretch, float rot, boolean mirror, float alpha,
                                    Bitmap icon, IconAnchor anchor, Bitmap foreground, int appColor, boolean showRealIcon) {
        if (base == null || alpha <= 0.01f) return;
        // Stretch widens x and shortens y by the same factor, so area stays constant; stretch
        // above 1 squashes, below 1 elongates. Example: 1.14 gives x × 1.14 and y × 0.877.
        stretch = clamp(stretch, 0.72f, 1.35f);
        float w = base.getWidth();
        // Anchors the ground at 96.2% of bitmap height, so the bottom rows hang below the ground
        // point. Example: a 500-pixel-tall bitmap meets the ground at row 481.
        float h = base.getHeight() * 0.962f;
        c.save();
        // Order matters: translate to the ground point, rotate about it, scale with mirror and
        // stretch, then shift so the bitmap's bottom centre is at the origin.
        c.translate(groundX, groundY);
        if (rot != 0f) c.rotate(rot);
        c.scale((mirror ? -1f : 1f) * k * stretch, k * (1f / stretch));
        c.translate(-w * 0.5f, -h);
        bmpPaint.setAlpha(Math.round(clamp01(alpha) * 255f));
        c.drawBitmap(base, 0f, 0f, bmpPaint);
        // After the transforms the canvas is in bitmap pixels, so anchor coordinates and
        // anchor.size scale with the sprite.
        if (showRealIcon && anchor != null) {
            c.save();
            c.translate(anchor.cx, anchor.cy);
            c.rotate(anchor.rotDeg);
            // The extra flip undoes the sprite's mirror for the icon's image only, so it reads the
            // right way while its position follows the mirrored sprite.
            if (mirror) c.scale(-1f, 1f);
            drawRealAppIcon(c, icon, appColor, 0f, 0f, anchor.size, 0f, 0.65f, alpha);
            c.restore();
        }
        // The foreground is drawn last so parts of it cover the icon; the alpha is set again
        // because drawRealAppIcon also writes bmpPaint's alpha.
        if (foreground != null) {
            bmpPaint.setAlpha(Math.round(clamp01(alpha) * 255f));
            c.drawBitmap(foreground, 0f, 0f, bmpPaint);
        }
        c.restore();
    }

    /**
     * Places bmp with its bottom centre at the given point, then optionally draws the icon at the
     * anchor and an overlay on top, all in bitmap pixel space and under the same rotation, mirror
     * and stretch.
     */
    private void drawBottomCenteredSprite(Canvas c, Bitmap bmp, float centerX, float bottomY, float k,
                                          float stretch, float rot, boolean mirror, float alpha,
                                          Bitmap icon, IconAnchor anchor, Bitmap foreground, int appColor, boolean showRealIcon) {
        if (bmp == null || alpha <= 0.01f) return;
        stretch = clamp(stretch, 0.72f, 1.35f);
        float w = bmp.getWidth();
        float h = bmp.getHeight();
        c.save();
        c.translate(centerX, bottomY);
        if (rot != 0f) c.rotate(rot);
        c.scale((mirror ? -1f : 1f) * k * stretch, k * (1f / stretch));
        c.translate(-w * 0.5f, -h);
        bmpPaint.setAlpha(Math.round(clamp01(alpha) * 255f));
        c.drawBitmap(bmp, 0f, 0f, bmpPaint);
        if (showRealIcon && anchor != null) {
            c.save();
            c.translate(anchor.cx, anchor.cy);
            c.rotate(anchor.rotDeg);
            if (mirror) c.scale(-1f, 1f);
            drawRealAppIcon(c, icon, appColor, 0f, 0f, anchor.size, 0f, 0.85f, alpha);
            c.restore();
        }
        if (foreground != null) {
            bmpPaint.setAlpha(Math.round(clamp01(alpha) * 255f));
            c.drawBitmap(foreground, 0f, 0f, bmpPaint);
        }
        c.restore();
    }

    /**
     * Places bmp with its centre at the given point; used for airborne poses.
     */
    private void drawCenteredSprite(Canvas c, Bitmap bmp, float centerX, float centerY, float k,
                                    float stretch, float rot, boolean mirror, float alpha) {
        if (bmp == null || alpha <= 0.01f) return;
        stretch = clamp(stretch, 0.72f, 1.35f);
        c.save();
        c.translate(centerX, centerY);
        if (rot != 0f) c.rotate(rot);
        c.scale((mirror ? -1f : 1f) * k * stretch, k * (1f / stretch));
        c.translate(-bmp.getWidth() * 0.5f, -bmp.getHeight() * 0.5f);
        bmpPaint.setAlpha(Math.round(clamp01(alpha) * 255f));
        c.drawBitmap(bmp, 0f, 0f, bmpPaint);
        c.restore();
    }

    /**
     * Places the bitmap's left side at edgeX and its vertical centre at centerY; with mirror the
     * bitmap extends leftward from edgeX. Stretch is clamped more tightly than in the other sprite
     * helpers.
     */
    private void drawEdgeAlignedSprite(Canvas c, Bitmap bmp, float edgeX, float centerY, float k,
                                       float stretch, float rot, boolean mirror, float alpha) {
        if (bmp == null || alpha <= 0.01f) return;
        stretch = clamp(stretch, 0.75f, 1.30f);
        c.save();
        c.translate(edgeX, centerY);
        if (rot != 0f) c.rotate(rot);
        c.scale((mirror ? -1f : 1f) * k * stretch, k * (1f / stretch));
        c.translate(0f, -bmp.getHeight() * 0.5f);
        bmpPaint.setAlpha(Math.round(clamp01(alpha) * 255f));
        c.drawBitmap(bmp, 0f, 0f, bmpPaint);
        c.restore();
    }

    /**
     * Places the bitmap's right side at edgeX, so it extends leftward. Example: edgeX = screenW +
     * 26k leaves the rightmost 26k of the scaled sprite off screen.
     */
    private void drawRightEdgeSprite(Canvas c, Bitmap bmp, float edgeX, float centerY, float k,
                                     float stretch, float rot, float alpha) {
        if (bmp == null || alpha <= 0.01f) return;
        stretch = clamp(stretch, 0.75f, 1.30f);
        c.save();
        c.translate(edgeX, centerY);
        if (rot != 0f) c.rotate(rot);
        c.scale(k * stretch, k * (1f / stretch));
        c.translate(-bmp.getWidth(), -bmp.getHeight() * 0.5f);
        bmpPaint.setAlpha(Math.round(clamp01(alpha) * 255f));
        c.drawBitmap(bmp, 0f, 0f, bmpPaint);
        c.restore();
    }

    /**
     * Draws a rounded-square app icon centred at (cx, cy). Layers:
     * optional radial glow, an offset dark shadow, then the icon bitmap with a top highlight, or a
     * drawn fallback tile, and finally a white border. Sizes of 4 or less draw nothing.
     */
    private void drawRealAppIcon(Canvas c, Bitmap icon, int appColor, float cx, float cy, float size,
                                 float rotDeg, float glowStrength, float alpha) {
        if (size <= 4f || alpha <= 0.01f) return;
        float half = size * 0.5f;
        // Corner radius is 24% of size. Example: size 552 gives radius 132.5, shadow offset 22,
        // glow radius 452.6 and border width 13.2.
        float radius = size * 0.24f;
        float a = clamp01(alpha);
        c.save();
        c.translate(cx, cy);
        if (rotDeg != 0f) c.rotate(rotDeg);

        // glowStrength only scales the glow's centre alpha, as 0.42 of it; sprite helpers pass 0.65
        // or 0.85, and values near zero skip the glow.
        if (glowStrength > 0.02f) {
            float glowR = size * 0.82f;
            fxPaint.setAlpha(255);
            fxPaint.setShader(new RadialGradient(0f, 0f, glowR,
                new int[]{withAlpha(appColor, 0.42f * glowStrength * a), 0x00000000},
                new float[]{0.25f, 1f}, Shader.TileMode.CLAMP));
            c.drawCircle(0f, 0f, glowR, fxPaint);
            fxPaint.setShader(null);
        }

        // 非“最简各向同性发光”：这里是自然下落影，靠 y 偏移、半透明和圆角矩形实现。
        iconRect.set(-half, -half + size * 0.04f, half, half + size * 0.04f);
        fxPaint.setColor(withAlpha(0xFF000000, 0.48f * a));
        c.drawRoundRect(iconRect, radius, radius, fxPaint);

        iconRect.set(-half, -half, half, half);
        // A recycled or null icon falls back to the drawn tile.
        if (icon != null && !icon.isRecycled()) {
            c.save();
            clipPath.reset();
            clipPath.addRoundRect(iconRect, radius, radius, Path.Direction.CW);
            // The rounded clip masks both the bitmap and the highlight until the matching restore.
            c.clipPath(clipPath);
            bmpPaint.setAlpha(Math.round(255f * a));
            c.drawBitmap(icon, null, iconRect, bmpPaint);
            // White at 22% of alpha fades to clear from the top edge to the centre line,
            // lightening the top half.
            fxPaint.setAlpha(255);
            fxPaint.setShader(new LinearGradient(0f, -half, 0f, 0f,
                withAlpha(0xFFFFFFFF, 0.22f * a), 0x00FFFFFF, Shader.TileMode.CLAMP));
            c.drawRect(-half, -half, half, 0f, fxPaint);
            fxPaint.setShader(null);
            c.restore();
        } else {
            // Fallback tile: a diagonal gradient from a lightened tint to appColor, with a white
            // oval and a small triangle below its left side.
            fxPaint.setShader(new LinearGradient(-half, -half, half, half,
                    blendWhite(appColor, 0.22f), appColor, Shader.TileMode.CLAMP));
            // The gradient colours are opaque, so the paint's alpha is what fades the tile;
            // setColor on the next line then resets it for the oval.
            fxPaint.setAlpha(Math.round(255f * a));
            c.drawRoundRect(iconRect, radius, radius, fxPaint);
            fxPaint.setShader(null);
            fxPaint.setColor(withAlpha(0xFFFFFFFF, 0.96f * a));
            c.drawOval(-size * 0.26f, -size * 0.20f, size * 0.26f, size * 0.18f, fxPaint);
            tmpPath.reset();
            tmpPath.moveTo(-size * 0.14f, size * 0.12f);
            tmpPath.lineTo(-size * 0.24f, size * 0.26f);
            tmpPath.lineTo(-size * 0.02f, size * 0.16f);
            tmpPath.close();
            c.drawPath(tmpPath, fxPaint);
        }
        // The shader is cleared because drawSpeedLines leaves strokePaint's gradient only until
        // its own reset, and a stale shader would tint the border.
        strokePaint.setShader(null);
        strokePaint.setColor(withAlpha(0xFFFFFFFF, 0.42f * a));
        strokePaint.setStrokeWidth(Math.max(1.5f, size * 0.024f));
        c.drawRoundRect(iconRect, radius, radius, strokePaint);
        c.restore();
    }

    /**
     * Removes two circles of the given radius around both cutout centres from the clip. The clip
     * stays until the caller's matching restore.
     */
    private void clipOutDualCameras(Canvas c, CameraGeometry geo, float radius) {
        clipPath.reset();
        clipPath.addCircle(geo.cx1, geo.cy1, radius, Path.Direction.CW);
        clipPath.addCircle(geo.cx2, geo.cy2, radius, Path.Direction.CW);
        c.clipOutPath(clipPath);
    }

    /**
     * Radial glow: full colour at the centre, a fixed violet at 55% of the radius with 42% of the
     * alpha, and clear at the edge.
     */
    private void drawSoftAura(Canvas c, float cx, float cy, float r, int color, float alpha) {
        if (alpha <= 0.01f || r <= 2f) return;
        fxPaint.setAlpha(255);
        fxPaint.setShader(new RadialGradient(cx, cy, r,
                new int[]{withAlpha(color, alpha), withAlpha(0xFF8260FF, alpha * 0.42f), 0x00000000},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r, fxPaint);
        fxPaint.setShader(null);
    }

    /**
     * Tints a band from 8% to 92% of the width, from 12 pixels above the floor to the screen
     * bottom, peaking at 9% of alpha 48% of the way down.
     */
    private void drawFloorReflection(Canvas c, float floorY, int screenW, int screenH, int appColor, float alpha) {
        if (alpha <= 0.01f) return;
        fxPaint.setAlpha(255);
        fxPaint.setShader(new LinearGradient(0f, floorY - 12f, 0f, screenH,
                new int[]{0x00000000, withAlpha(appColor, alpha * 0.09f), 0x00000000},
                new float[]{0f, 0.48f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(screenW * 0.08f, floorY - 12f, screenW * 0.92f, screenH, fxPaint);
        fxPaint.setShader(null);
    }

    /**
     * Elliptical shadow under a sprite; height is the sprite's distance above the floor.
     */
    private void drawFloorShadow(Canvas c, float cx, float floorY, float width, float height, int appColor, float alpha) {
        if (alpha <= 0.01f || width <= 2f) return;
        // 离地越高，影子越小越淡。
        float presence = Math.max(0.15f, 1f - height / (3.2f * width));
        // Continuing: sx = 150 × (0.3825 + 0.55) = 139.9 and sy = 22.4, so the circle is squashed
        // to 16% of its height.
        float sx = width * (0.45f * presence + 0.55f);
        float sy = Math.max(4f, 0.16f * sx);
        c.save();
        c.translate(cx, floorY);
        c.scale(1f, sy / sx);
        fxPaint.setAlpha(255);
        fxPaint.setShader(new RadialGradient(0f, 0f, sx,
                new int[]{withAlpha(appColor, 0.34f * presence * alpha), withAlpha(0xFF8C6EFF, presence * 0.13f * alpha), 0x00000000},
                new float[]{0f, 0.65f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(0f, 0f, sx, fxPaint);
        fxPaint.setShader(null);
        c.restore();
    }

    /**
     * Expanding ring for p in (0, 1); other values draw nothing, so callers may pass unclamped
     * progress.
     */
    private void drawPulseRing(Canvas c, float cx, float cy, float p, int appColor, float size, float alpha) {
        if (p <= 0f || p >= 1f || alpha <= 0.01f) return;
        // Example: size 220 and p 0.5 give alpha 0.5^1.35 × 0.78 ≈ 0.31, width 4 and radius 48.4 +
        // 85.8 = 134.2.
        float a = (float) Math.pow(1f - p, 1.35f) * 0.78f * alpha;
        strokePaint.setShader(null);
        strokePaint.setColor(withAlpha(appColor, a));
        strokePaint.setStrokeWidth(Math.max(1.8f, size / 220f * 8f * (1f - p)));
        c.drawCircle(cx, cy, size * 0.22f + size * 0.78f * p, strokePaint);
    }

    /**
     * Four-pointed star of the given outer radius with inner corners at 28% of it; sizes under 1.2
     * draw nothing, which makes stars vanish as their size reaches zero.
     */
    private void drawStar(Canvas c, float cx, float cy, float size, int color, float alpha, float rot) {
        if (size < 1.2f || alpha <= 0.01f) return;
        float inner = size * 0.28f;
        c.save();
        c.translate(cx, cy);
        if (rot != 0f) c.rotate(rot);
        tmpPath.reset();
        tmpPath.moveTo(0f, -size);
        tmpPath.lineTo(inner, -inner);
        tmpPath.lineTo(size, 0f);
        tmpPath.lineTo(inner, inner);
        tmpPath.lineTo(0f, size);
        tmpPath.lineTo(-inner, inner);
        tmpPath.lineTo(-size, 0f);
        tmpPath.lineTo(-inner, -inner);
        tmpPath.close();
        fxPaint.setShader(null);
        fxPaint.setColor(withAlpha(color, alpha));
        c.drawPath(tmpPath, fxPaint);
        c.restore();
    }

    /**
     * Four stars at fixed corner slots around (cx, cy), scaled by r.
     */
    private void drawOrbitStars(Canvas c, float cx, float cy, float r, float f, int appColor, float alpha) {
        if (alpha <= 0.02f) return;
        float[][] orbit = {
                {-0.92f, -0.68f, 0.0f, 0.145f},
                {0.94f, -0.60f, 0.32f, 0.135f},
                {-0.82f, 0.72f, 0.64f, 0.115f},
                {0.88f, 0.68f, 0.86f, 0.125f}
        };
        int[] colors = {0xFFFFF5B8, blendWhite(appColor, 0.45f), 0xFFD6A6FF, 0xFFFFFFFF};
        for (int i = 0; i < orbit.length; i++) {
            // Each star's size and alpha breathe between 0 and 1 about every 42 frames, with slot
            // phases offset by 0, 0.32, 0.64 and 0.86 of a cycle; at a trough a star disappears.
            float breathe = 0.5f + 0.5f * (float) Math.sin((f * 0.15f) + orbit[i][2] * Math.PI * 2.0);
            float ox = cx + orbit[i][0] * r;
            // A vertical drift of ±7% of r, about every 79 frames, with a small per-slot offset.
            float oy = cy + orbit[i][1] * r - (float) Math.sin((f * 0.08f) + orbit[i][2]) * r * 0.07f;
            drawStar(c, ox, oy, r * orbit[i][3] * breathe, colors[i], alpha * breathe, f * 2.2f);
        }
    }

    /**
     * Three soft puffs that spread along dir from hipX and grow over p in (0, 1); other values
     * draw nothing.
     */
    private void drawDustPuff(Canvas c, float hipX, float footY, float p, float dir,
                              int appColor, float k, float alpha) {
        if (p <= 0f || p >= 1f || alpha <= 0.01f) return;
        float[][] puffs = {
                {12f, -6f, 11f, 28f, 1.00f},
                {30f, -16f, 8f, 22f, 1.25f},
                {48f, -9f, 6f, 16f, 0.88f}
        };
        // Alpha peaks at p 0.5 and is zero at both ends.
        float puffAlpha = (float) Math.sin(p * Math.PI) * alpha;
        fxPaint.setAlpha(255);
        for (int i = 0; i < puffs.length; i++) {
            float[] pp = puffs[i];
            // Example: the first puff at p 1 sits 12k × (0.40 + 1.45) = 22.2k out along dir, its
            // radius grown from 11k to 28k.
            float x = hipX + dir * pp[0] * k * (0.40f + p * 1.45f * pp[4]);
            float y = footY + pp[1] * k * (0.50f + p * 1.15f);
            float r = (pp[2] + (pp[3] - pp[2]) * p) * k;
            fxPaint.setShader(new RadialGradient(x, y, Math.max(1f, r),
                    new int[]{withAlpha(0xFFFFFFFF, 0.52f * puffAlpha), withAlpha(appColor, 0.28f * puffAlpha), 0x00000000},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            c.drawCircle(x, y, r, fxPaint);
        }
        fxPaint.setShader(null);
    }

    /**
     * Four horizontal streaks starting at the tail point and running along dir, each fading from
     * white through appColor to clear.
     */
    private void drawSpeedLines(Canvas c, float tailX, float tailY, float dir, float alpha,
                                int appColor, float energy, float k) {
        if (alpha <= 0.02f) return;
        float[][] lines = {
                {-74f, 125f, 4.5f, 0.00f},
                {-22f, 165f, 5.5f, 0.37f},
                {34f, 140f, 4.0f, 0.71f},
                {82f, 105f, 3.2f, 0.19f}
        };
        strokePaint.setAlpha(255);
        for (int i = 0; i < lines.length; i++) {
            float[] line = lines[i];
            // Each streak's phase wraps every 1/1.7 of energy, sliding it up to 42k outward and
            // varying its length between 70% and 100%.
            float phase = (energy * 1.7f + line[3]) % 1f;
            float slide = phase * 42f;
            float x0 = tailX + dir * (12f + slide) * k;
            float x1 = x0 + dir * line[1] * k * (0.70f + (float) Math.sin(phase * Math.PI) * 0.30f);
            float y = tailY + line[0] * k;
            strokePaint.setShader(new LinearGradient(x0, y, x1, y,
                    new int[]{withAlpha(0xFFFFFFFF, 0.65f * alpha), withAlpha(appColor, 0.55f * alpha), 0x00000000},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            strokePaint.setStrokeWidth(Math.max(1.2f, line[2] * k));
            c.drawLine(x0, y, x1, y, strokePaint);
        }
        strokePaint.setShader(null);
    }

    /** 抛物线跳跃：返回 {x, y, 切线角度(度)}。 */
    private static float[] leapArc(float p, float x0, float y0, float x1, float y1, float peakH) {
        // Interpolates x linearly and y linearly minus a parabola, so at p 0.5 with equal end
        // heights the point is peakH above the line. The angle comes from the derivative (dx, dy −
        // 4 peakH (1 − 2p)). Example: dx 480.6 and peakH 390 give −72.9 degrees at p 0 and +72.9
        // at p 1.
        float dx = x1 - x0;
        float dy = y1 - y0;
        float h = peakH * 4f;
        float x = x0 + dx * p;
        float y = y0 + dy * p - h * p * (1f - p);
        float deg = (float) Math.toDegrees(Math.atan2(dy - h * (1f - p * 2f), dx));
        return new float[]{x, y, deg};
    }

    /**
     * Step response of a damped spring from 0 toward 1, with frame converted to seconds at 60 per
     * second; frame 0 or below returns 0. Values can exceed 1 when underdamped.
     */
    private static float springEval(float frame, float damping, float stiffness, float mass) {
        if (frame <= 0f) return 0f;
        float dt = frame / 60f;
        float omega0 = (float) Math.sqrt(stiffness / mass);
        float zeta = damping / (2f * (float) Math.sqrt(stiffness * mass));
        // Example: damping 12, stiffness 155, mass 0.80 give omega0 ≈ 13.92 and zeta ≈ 0.54, so
        // this branch runs; frame 20 returns about 1.095, an overshoot.
        if (zeta < 1f) {
            float omegaD = omega0 * (float) Math.sqrt(1f - zeta * zeta);
            float env = (float) Math.exp(-zeta * omega0 * dt);
            return 1f - env * ((float) Math.cos(omegaD * dt) + (zeta * omega0 / omegaD) * (float) Math.sin(omegaD * dt));
        }
        // Critically or overdamped response, which approaches 1 without overshooting.
        float env = (float) Math.exp(-omega0 * dt);
        return 1f - env * (1f + omega0 * dt);
    }

    /**
     * Trapezoid envelope: 0 outside (a, d), ramps up over a–b, holds 1, ramps down over c–d. The
     * 0.001 floor avoids dividing by zero for zero-length ramps. Example: env4(57.5, 45, 70, 215,
     * 250) = 0.5.
     */
    private static float env4(float f, float a, float b, float c, float d) {
        if (f <= a || f >= d) return 0f;
        if (f < b) return (f - a) / Math.max(0.001f, b - a);
        if (f > c) return (d - f) / Math.max(0.001f, d - c);
        return 1f;
    }

    private static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }
    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
    private static float lerp(float a, float b, float p) { return a + (b - a) * p; }
    /**
     * 1 − (1 − x)²; for example 0.5 gives 0.75.
     */
    private static float easeOutQuad(float x) { x = 1f - x; return 1f - x * x; }
    private static float easeInOutQuad(float x) { return x < 0.5f ? 2f * x * x : 1f - (float) Math.pow(-2f * x + 2f, 2f) / 2f; }
    /**
     * 1 − (1 − x)³; for example 0.5 gives 0.875.
     */
    private static float easeOutCubic(float x) { x = 1f - x; return 1f - x * x * x; }
    /**
     * Cubic ease in and out; for example 0.25 gives 0.0625 and 0.75 gives 0.9375.
     */
    private static float easeInOutCubic(float x) { return x < 0.5f ? 4f * x * x * x : 1f - (float) Math.pow(-2f * x + 2f, 3f) / 2f; }
    private static float easeInOutSin(float x) { return (float) (-(Math.cos(Math.PI * x) - 1.0) / 2.0); }
    /**
     * Returns 0 at x 0 and 1 at x 1 but overshoots in between. Example: x 0.8 gives about 1.03.
     */
    private static float easeOutBack(float x) { float u = x - 1f; return 2.2f * u * u * u + 1f + 1.2f * u * u; }

    /**
     * Replaces the colour's alpha byte with a rounded, clamped alpha. Example: 0.5 gives 128.
     */
    private static int withAlpha(int color, float alpha) { return (color & 0x00FFFFFF) | (Math.round(clamp01(alpha) * 255f) << 24); }
    /**
     * Moves each channel toward 255 by amount and returns an opaque colour, dropping the input
     * alpha. Example: red 32 with amount 0.45 becomes 132.
     */
    private static int blendWhite(int color, float amount) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        return Color.rgb(Math.min(255, Math.round(r + (255 - r) * amount)),
                Math.min(255, Math.round(g + (255 - g) * amount)),
                Math.min(255, Math.round(b + (255 - b) * amount)));
    }
}
