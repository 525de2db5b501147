/*
 * Computes, in screen pixels, where two camera lenses sit on a secondary screen, their lens
 * radius, a clamped ring radius around them, and the cutout box. resolve picks the largest
 * display-cutout rectangle big enough to hold the lens pair and scales reference offsets into it.
 * With no such rectangle, it scales the whole reference layout to the screen. A device-code check
 * chooses between two sets of reference lens offsets. Instances are immutable. rotatedForViewer
 * maps one into a view turned by a right-angle multiple, reorders the lenses and recomputes the
 * quadrant flags.
 */
package com.norsavan.app.core;

import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;

import java.util.List;

/**
 * 副屏双摄几何解析。
 *
 * <ul>
 *   <li><b>优先</b>——按 {@link DisplayCutout#getBoundingRects()} 里识别出的相机切口推算
 *       两颗镜头中心、镜头半径与环绕半径（竖向切口按上下排列，横向切口按左右并排）；</li>
 *   <li><b>兜底</b>——未识别到可用切口时，按参考图 1208x1392（切口 398x728）等比缩放。</li>
 * </ul>
 */
public final class CameraGeometry {

    /**
     * Reference layout: a 1208x1392 screen with a 398x728 cutout, lens radius 136 and base ring
     * radius 166; resolve divides real cutout or screen sizes by these to scale every offset.
     */
    public static final float REF_W = 1208f;
    public static final float REF_H = 1392f;
    public static final float REF_CUTOUT_W = 398f;
    public static final float REF_CUTOUT_H = 728f;
    public static final float REF_OPTICAL_LENS_R = 136f;
    public static final float REF_BASE_RING_R = 166f;

    /** 镜1 中心。 */
    public final float cx1;
    public final float cy1;

    /** 镜2 中心。 */
    public final float cx2;
    public final float cy2;

    /** 单颗光学镜头半径。 */
    public final float lensRadius;

    /** 环绕圈半径（已乘倍率并夹限）。 */
    public final float ringRadius;

    /** 相机切口包络。 */
    public final float cutoutLeft;
    public final float cutoutTop;
    public final float cutoutRight;
    public final float cutoutBottom;

    /** 两镜中点是否位于屏幕右半 / 下半。 */
    public final boolean cameraOnRight;
    public final boolean cameraOnBottom;

    /** 两镜是否左右并排（否则上下排列）。 */
    public final boolean horizontalPair;

    /**
     * Only resolve and rotatedForViewer create instances; values are stored as given, without
     * validation.
     */
    private CameraGeometry(final float cx1, final float cy1, final float cx2, final float cy2,
                           final float lensRadius, final float ringRadius,
                           final float cutoutLeft, final float cutoutTop,
                           final float cutoutRight, final float cutoutBottom,
                           final boolean cameraOnRight, final boolean cameraOnBottom,
                           final boolean horizontalPair) {
        this.cx1 = cx1;
        this.cy1 = cy1;
        this.cx2 = cx2;
        this.cy2 = cy2;
        this.lensRadius = lensRadius;
        this.ringRadius = ringRadius;
        this.cutoutLeft = cutoutLeft;
        this.cutoutTop = cutoutTop;
        this.cutoutRight = cutoutRight;
        this.cutoutBottom = cutoutBottom;
        this.cameraOnRight = cameraOnRight;
        this.cameraOnBottom = cameraOnBottom;
        this.horizontalPair = horizontalPair;
    }

    public static boolean isBixi() {
        // Build.DEVICE is compared case-insensitively with the literal device code; a null value
        // counts as no match.
        String d = Build.DEVICE == null ? "" : Build.DEVICE;
        return "bixi".equalsIgnoreCase(d);
    }

    /**
     * 机型显示名：bixi 为 MIX Flip 2，其余为 MIX Flip。
     */
    public static String deviceDisplayName() {
        return isBixi() ? "MIX Flip 2" : "MIX Flip";
    }

    /**
     * 由副屏像素尺寸与 cutout 解析镜组几何。
     *
     * <p>caseFit 选择环绕圈倍率档位（0 / 2 / 其它），radiusNudgePx 按参考比例缩放后加到环绕半径上。
     */
    public static CameraGeometry resolve(final int screenW, final int screenH,
                                         final DisplayCutout cutout, final int caseFit,
                                         final int radiusNudgePx) {
        // Sizes are floored at 1 so the ratios below never divide by zero; findDualCameraCutout
        // still receives the raw ints.
        final float w = Math.max(1f, screenW);
        final float h = Math.max(1f, screenH);

        final boolean bixi = isBixi();
        final Rect best = findDualCameraCutout(cutout, screenW, screenH);
        final float cutL, cutT, cutR, cutB;
        final float cx1, cy1, cx2, cy2;
        final float lensR;
        final float rUnscaled;
        boolean horizontalPair;
        // The rectangle's shape decides the layout: taller than wide (or square) gives a vertical
        // pair, wider gives a side-by-side pair.
        if (best != null) {
            cutL = best.left;
            cutT = best.top;
            cutR = best.right;
            cutB = best.bottom;
            final float cutW = Math.max(1f, cutR - cutL);
            final float cutH = Math.max(1f, cutB - cutT);
            final float cxm = (cutL + cutR) * 0.5f;
            final float cym = (cutT + cutB) * 0.5f;
            if (cutH >= cutW) {
                // True when the cutout centre lies in the top-left quadrant. On the matched device
                // this selects offsets measured from the cutout's left edge; otherwise they are
                // measured from its right edge.
                final boolean topHint = cxm < w * 0.5f && cym < h * 0.5f;
                // Per-axis scale from the reference cutout; e.g. a 199x364 cutout gives fw = fh =
                // 0.5, so the top-hint lenses sit 100.5 px in from the left and 99.625 and 280 px
                // down.
                final float fw = cutW / REF_CUTOUT_W;
                final float fh = cutH / REF_CUTOUT_H;
                if (bixi && topHint) {
                    cx1 = cutL + fw * 201f;
                    cy1 = cutT + fh * 199.25f;
                    cx2 = cutL + fw * 201f;
                    cy2 = cutT + fh * 560f;
                } else if (bixi && !topHint) {
                    cx1 = cutR - fw * 201f;
                    cy1 = cutT + fh * 168f;
                    cx2 = cutR - fw * 201f;
                    cy2 = cutT + fh * 528.75f;
                } else {
                    final float inn = cutH * 0.25f; // 两镜沿长边各内收四分之一
                    cx1 = cxm;
                    cx2 = cx1;
                    // Generic vertical case; e.g. a 398x728 cutout at the origin gives inn = 182,
                    // placing both lenses at x = 199 with y = 182 and 546.
                    cy1 = cutT + inn;
                    cy2 = cutB - inn;
                }
                // Radii scale with the cutout's short side, its width here: 398 wide gives lensR
                // 136 and an unscaled ring of 166.
                lensR = cutW * (REF_OPTICAL_LENS_R / REF_CUTOUT_W);
                rUnscaled = cutW * (REF_BASE_RING_R / REF_CUTOUT_W);
                horizontalPair = false;
            } else {
                // Mirrors the vertical case: lenses sit a quarter of the width in from each end,
                // on the horizontal centre line.
                final float inn = cutW * 0.25f;
                cx1 = cutL + inn;
                cx2 = cutR - inn;
                cy1 = (cutT + cutB) * 0.5f;
                cy2 = cy1;
                horizontalPair = true;
                // The short side is now the height, so it is divided by the reference short side
                // REF_CUTOUT_W, just as the width was in the vertical case.
                lensR = cutH * (REF_OPTICAL_LENS_R / REF_CUTOUT_W);
                rUnscaled = cutH * (REF_BASE_RING_R / REF_CUTOUT_W);
            }
        } else {
            // 未识别到相机切口：按参考图比例兜底。
            final float sx = w / REF_W;
            final float sy = h / REF_H;
            cutL = 0f;
            cutT = 0f;
            cutR = sx * REF_CUTOUT_W;
            cutB = sy * REF_CUTOUT_H;
            // The matched device reuses the same reference lens offsets as its top-hint cutout
            // case.
            if (bixi) {
                cx1 = sx * 201f;
                cy1 = sy * 199.25f;
                cy2 = sy * 560f;
            } else {
                cx1 = sx * 199f;
                cy1 = sy * 182f;
                cy2 = sy * 546f;
            }
            cx2 = cx1;
            // Radii use the smaller of the two axis scales.
            final float s = Math.min(sx, sy);
            lensR = s * REF_OPTICAL_LENS_R;
            rUnscaled = s * REF_BASE_RING_R;
            horizontalPair = false;
        }

        // 环绕圈倍率档位。
        final float scale;
        // Tier 0 shrinks the ring to 94.5% and tier 2 enlarges it to 105.5%; tier 1 or any other
        // value gives 101.5%.
        switch (caseFit) {
            case HaloConfig.CASE_BARE: scale = 0.945f; break;
            case HaloConfig.CASE_THICK: scale = 1.055f; break;
            case HaloConfig.CASE_STEEL:
            default: scale = 1.015f; break;
        }

        // 环绕半径不超过两镜间距一半及离屏边距离，且不小于镜头半径 + 3。
        final float refFit = Math.min(w / REF_W, h / REF_H);
        final float pairDist = (float) (Math.hypot(cx2 - cx1, cy2 - cy1) * 0.5f);
        // dx is lens 1's distance to the nearer side edge; dy is the smaller of lens 1's distance
        // to the top and lens 2's distance to the bottom.
        final float dx = Math.min(cx1, w - cx1);
        final float dy = Math.min(cy1, h - cy2);
        final float rSide = Math.min(dx, dy);
        final float pad = 8f * refFit;
        // Ring before clamping; e.g. an unscaled 166 at tier 1 with no nudge on a reference-sized
        // screen gives 168.49.
        float r = rUnscaled * scale + radiusNudgePx * refFit;
        // Upper bound is half the lens spacing minus padding, unless the edge room is tighter.
        // Continuing the example (centres 182 and 546, edge room 182, pad 8): min(174, max(142,
        // 178)) = 174, so 168.49 is kept.
        final float rHalf = Math.min(pairDist - pad, Math.max(lensR + 6f, rSide - pad * 0.5f));
        r = Math.min(r, Math.max(rHalf, lensR + 3f));
        // Final floor: the ring never drops below lensR + 3, even when tight spacing pushes the
        // upper bound below it.
        r = Math.max(r, lensR + 3f);

        // 象限以两镜中心连线中点为准。
        final float mcx = (cx1 + cx2) * 0.5f;
        final float mcy = (cy1 + cy2) * 0.5f;
        // A midpoint exactly on the screen centre counts as left or top.
        final boolean cameraOnRight = mcx > w * 0.5f;
        final boolean cameraOnBottom = mcy > h * 0.5f;

        return new CameraGeometry(cx1, cy1, cx2, cy2, lensR, r,
                cutL, cutT, cutR, cutB,
                cameraOnRight, cameraOnBottom, horizontalPair);
    }

    /**
     * 按视图尺寸 viewW x viewH 与旋转角度 deg 把几何换算到旋转后的坐标系；
     * 两镜按排布方向重新排序，象限按旋转后中点判定。
     */
    public CameraGeometry rotatedForViewer(final int viewW, final int viewH, final int deg) {
        // Normalises any int angle into 0..359, e.g. -90 becomes 270. Zero returns this same
        // instance, 90 and 180 have their own branches, and every other value takes the last
        // branch.
        final int q = ((deg % 360) + 360) % 360;
        if (q == 0) {
            return this;
        }
        final float nw;
        final float nh;
        final float rcx1;
        final float rcy1;
        final float rcx2;
        final float rcy2;
        final float rcutL;
        final float rcutT;
        final float rcutR;
        final float rcutB;
        // Both axes flip within the same view size; cutout edges swap so the left value stays the
        // smaller x.
        if (q == 180) {
            nw = viewW;
            nh = viewH;
            rcx1 = nw - cx1;
            rcy1 = nh - cy1;
            rcx2 = nw - cx2;
            rcy2 = nh - cy2;
            final float xmin = nw - cutoutRight;
            final float xmax = nw - cutoutLeft;
            final float ymin = nh - cutoutBottom;
            final float ymax = nh - cutoutTop;
            rcutL = xmin;
            rcutR = xmax;
            rcutT = ymin;
            rcutB = ymax;
        } else if (q == 90) {
            nw = viewH;
            nh = viewW;
            rcx1 = cy1;
            rcy1 = nh - cx1;
            rcx2 = cy2;
            rcy2 = nh - cx2;
            final float xmin = cutoutTop;
            final float xmax = cutoutBottom;
            final float ymin = nh - cutoutRight;
            final float ymax = nh - cutoutLeft;
            rcutL = xmin;
            rcutR = xmax;
            rcutT = ymin;
            rcutB = ymax;
        } else {
            nw = viewH;
            nh = viewW;
            rcx1 = nw - cy1;
            rcy1 = cx1;
            rcx2 = nw - cy2;
            rcy2 = cx2;
            final float xmin = nw - cutoutBottom;
            final float xmax = nw - cutoutTop;
            final float ymin = cutoutLeft;
            final float ymax = cutoutRight;
            rcutL = xmin;
            rcutR = xmax;
            rcutT = ymin;
            rcutB = ymax;
        }
        // Orientation is re-derived from the rotated centres, with ties counting as horizontal.
        // Lenses are then ordered left to right or top to bottom, so the 90-degree example keeps
        // (182,1009) first.
        final boolean rotHp = Math.abs(rcx2 - rcx1) >= Math.abs(rcy2 - rcy1);
        final float lx, ly, rx, ry;
        if ((rotHp && rcx1 > rcx2) || (!rotHp && rcy1 > rcy2)) {
            lx = rcx2; ly = rcy2; rx = rcx1; ry = rcy1;
        } else {
            lx = rcx1; ly = rcy1; rx = rcx2; ry = rcy2;
        }
        final boolean cor = (lx + rx) * 0.5f > nw * 0.5f;
        final boolean cob = (ly + ry) * 0.5f > nh * 0.5f;
        // Radii do not change with rotation and are reused; min/max on the cutout edges keep left
        // <= right and top <= bottom whichever branch ran.
        return new CameraGeometry(lx, ly, rx, ry, lensRadius, ringRadius,
                Math.min(rcutL, rcutR), Math.min(rcutT, rcutB),
                Math.max(rcutL, rcutR), Math.max(rcutT, rcutB),
                cor, cob, rotHp);
    }

    /** 取短边 ≥ 屏宽 20%、长边 ≥ 屏高 30% 的切口中面积最大的一个。 */
    private static Rect findDualCameraCutout(final DisplayCutout cutout,
                                             final int screenW, final int screenH) {
        // Returns null when the cutout is missing, has no rectangles or has none that qualify,
        // sending resolve to its reference fallback.
        if (cutout == null) {
            return null;
        }
        final List<Rect> rects = cutout.getBoundingRects();
        if (rects == null || rects.isEmpty()) {
            return null;
        }
        Rect best = null;
        long bestArea = 0L;
        for (final Rect r : rects) {
            if (r == null || r.isEmpty()) {
                continue;
            }
            // Computed in long so very large rectangles cannot overflow int.
            final long area = (long) r.width() * r.height();
            final float cameraW = Math.min(r.width(), r.height());
            final float cameraH = Math.max(r.width(), r.height());
            // The test ignores orientation; e.g. on a 1208x1392 screen the short side needs at
            // least 241.6 px and the long side 417.6 px. On equal areas the earlier rectangle is
            // kept, since the comparison is strict.
            final boolean largeEnough = cameraW >= screenW * 0.2f && cameraH >= screenH * 0.3f;
            if (largeEnough && area > bestArea) {
                bestArea = area;
                best = r;
            }
        }
        return best;
    }
}
