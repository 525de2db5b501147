/*
 * Frame access to a WebP for FluidAnimClip. It reads the RIFF container itself: the VP8X canvas
 * size and each ANMF frame's offset, size, duration, blend and dispose flags. Every frame's image
 * is wrapped as a WebP of its own and decoded with BitmapFactory, then composed onto the canvas
 * as its flags say. Frames are composed in order, so going back restarts from the first frame.
 * A still WebP is one frame.
 */
package com.norsavan.app.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class WebpFrameDecoder {

    /** One ANMF frame: where it goes, how long it shows, and the bytes of its image. */
    private static final class Frame {
        int x, y, w, h;
        long startMs, durationMs;
        boolean blend, dispose;
        byte[] image;
    }

    public final int canvasWidth;
    public final int canvasHeight;
    public final long totalDurationMs;

    private final List<Frame> frames;
    private Bitmap canvasBitmap;
    private int composedIndex = -1;
    private final Paint blendPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint copyPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint clearPaint = new Paint();

    private WebpFrameDecoder(int w, int h, List<Frame> frames) {
        this.canvasWidth = w;
        this.canvasHeight = h;
        this.frames = frames;
        Frame last = frames.get(frames.size() - 1);
        this.totalDurationMs = last.startMs + last.durationMs;
        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /** Null when the bytes are not a WebP that can be decoded. */
    public static WebpFrameDecoder create(byte[] bytes) {
        if (bytes == null || bytes.length < 20 || !fourCc(bytes, 0, "RIFF") || !fourCc(bytes, 8, "WEBP")) {
            return null;
        }
        try {
            int end = Math.min(bytes.length, 8 + (int) u32(bytes, 4));
            int canvasW = 0;
            int canvasH = 0;
            boolean animated = false;
            List<Frame> frames = new ArrayList<>();
            long t = 0;
            for (int pos = 12; pos + 8 <= end; ) {
                int size = (int) u32(bytes, pos + 4);
                int body = pos + 8;
                if (size < 0 || body + size > end) break;
                if (fourCc(bytes, pos, "VP8X")) {
                    animated = (bytes[body] & 0x02) != 0;
                    canvasW = u24(bytes, body + 4) + 1;
                    canvasH = u24(bytes, body + 7) + 1;
                } else if (fourCc(bytes, pos, "ANMF")) {
                    Frame f = new Frame();
                    f.x = u24(bytes, body) * 2;
                    f.y = u24(bytes, body + 3) * 2;
                    f.w = u24(bytes, body + 6) + 1;
                    f.h = u24(bytes, body + 9) + 1;
                    f.durationMs = u24(bytes, body + 12);
                    int flags = bytes[body + 15];
                    f.blend = (flags & 0x02) == 0;
                    f.dispose = (flags & 0x01) != 0;
                    f.startMs = t;
                    t += f.durationMs;
                    f.image = wrapFrame(bytes, body + 16, body + size, f.w, f.h);
                    frames.add(f);
                }
                pos = body + size + (size & 1);
            }
            if (!animated) {
                Bitmap still = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (still == null) return null;
                Frame f = new Frame();
                f.w = still.getWidth();
                f.h = still.getHeight();
                f.blend = true;
                f.image = bytes;
                frames.clear();
                frames.add(f);
                still.recycle();
                canvasW = f.w;
                canvasH = f.h;
            }
            if (frames.isEmpty() || canvasW <= 0 || canvasH <= 0) return null;
            return new WebpFrameDecoder(canvasW, canvasH, frames);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The frame showing at ms, clamped to the first and last frame. */
    public int findFrameIndexAt(long ms) {
        for (int i = 0; i < frames.size(); i++) {
            Frame f = frames.get(i);
            if (ms < f.startMs + f.durationMs) return i;
        }
        return frames.size() - 1;
    }

    /** The canvas with frames up to index composed; it is reused for the next call. */
    public Bitmap getFrameBitmap(int index) {
        index = Math.max(0, Math.min(frames.size() - 1, index));
        if (canvasBitmap == null || canvasBitmap.isRecycled()) {
            canvasBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            composedIndex = -1;
        }
        Canvas canvas = new Canvas(canvasBitmap);
        if (index < composedIndex) {
            canvasBitmap.eraseColor(Color.TRANSPARENT);
            composedIndex = -1;
        }
        while (composedIndex < index) {
            if (composedIndex >= 0) {
                Frame prev = frames.get(composedIndex);
                if (prev.dispose) {
                    canvas.drawRect(prev.x, prev.y, prev.x + prev.w, prev.y + prev.h, clearPaint);
                }
            }
            composedIndex++;
            Frame f = frames.get(composedIndex);
            Bitmap img = BitmapFactory.decodeByteArray(f.image, 0, f.image.length);
            if (img != null) {
                canvas.drawBitmap(img, null, new Rect(f.x, f.y, f.x + f.w, f.y + f.h),
                        f.blend ? blendPaint : copyPaint);
                img.recycle();
            }
        }
        return canvasBitmap;
    }

    public void reset() {
        composedIndex = -1;
        if (canvasBitmap != null && !canvasBitmap.isRecycled()) canvasBitmap.eraseColor(Color.TRANSPARENT);
    }

    public void release() {
        if (canvasBitmap != null) canvasBitmap.recycle();
        canvasBitmap = null;
        composedIndex = -1;
    }

    /**
     * A frame's image chunks (ALPH + VP8, or VP8L) as a WebP file of their own; with an ALPH chunk
     * a VP8X header carrying the alpha flag and the frame size goes first.
     */
    private static byte[] wrapFrame(byte[] b, int from, int to, int w, int h) {
        boolean hasAlph = to - from >= 8 && fourCc(b, from, "ALPH");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int riffSize = 4 + (to - from) + (hasAlph ? 18 : 0);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(le(riffSize, 4));
        out.writeBytes("WEBP".getBytes(StandardCharsets.US_ASCII));
        if (hasAlph) {
            out.writeBytes("VP8X".getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(le(10, 4));
            out.writeBytes(new byte[] {0x10, 0, 0, 0});
            out.writeBytes(le(w - 1, 3));
            out.writeBytes(le(h - 1, 3));
        }
        out.write(b, from, to - from);
        return out.toByteArray();
    }

    private static byte[] le(int v, int n) {
        byte[] r = new byte[n];
        for (int i = 0; i < n; i++) r[i] = (byte) (v >>> (8 * i));
        return r;
    }

    private static boolean fourCc(byte[] b, int off, String tag) {
        return off + 4 <= b.length && tag.equals(new String(b, off, 4, StandardCharsets.US_ASCII));
    }

    private static int u24(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16;
    }

    private static long u32(byte[] b, int off) {
        return u24(b, off) | (long) (b[off + 3] & 0xFF) << 24;
    }
}
