/*
 * Frame access to an MP4 for FluidAnimClip, through the platform's MediaMetadataRetriever over
 * the bytes in memory. Size, duration and frame count come from the file, else from the hints.
 * create returns null when the platform cannot read the file, so the caller takes its WebP path.
 * A notify clip plays once and keeps only the frame last decoded; a call clip (cacheFrames) keeps
 * every decoded frame, since its loop repeats for as long as the phone rings.
 */
package com.norsavan.app.engine;

import android.graphics.Bitmap;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;

public final class Mp4FrameDecoder {

    public final int width;
    public final int height;
    public final long totalDurationMs;

    private final MediaMetadataRetriever retriever;
    private final int frameCount;
    private final Bitmap[] cache;
    private int lastIndex = -1;
    private Bitmap lastFrame;

    private Mp4FrameDecoder(MediaMetadataRetriever retriever, int width, int height,
                            long totalDurationMs, int frameCount, boolean cacheFrames) {
        this.retriever = retriever;
        this.width = width;
        this.height = height;
        this.totalDurationMs = totalDurationMs;
        this.frameCount = frameCount;
        this.cache = cacheFrames ? new Bitmap[frameCount] : null;
    }

    public static Mp4FrameDecoder create(byte[] bytes, int frameCountHint, long durationMsHint) {
        return create(bytes, frameCountHint, durationMsHint, false);
    }

    public static Mp4FrameDecoder create(byte[] bytes, int frameCountHint, long durationMsHint,
                                         boolean cacheFrames) {
        if (bytes == null || bytes.length == 0) return null;
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(new MediaDataSource() {
                @Override public int readAt(long position, byte[] buffer, int offset, int size) {
                    if (position >= bytes.length) return -1;
                    int n = (int) Math.min(size, bytes.length - position);
                    System.arraycopy(bytes, (int) position, buffer, offset, n);
                    return n;
                }
                @Override public long getSize() { return bytes.length; }
                @Override public void close() {}
            });
            int w = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), 0);
            int h = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), 0);
            if (w <= 0 || h <= 0) {
                r.release();
                return null;
            }
            long duration = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0);
            if (duration <= 0) duration = durationMsHint;
            int frames = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT), 0);
            if (frames <= 0) frames = frameCountHint;
            // Neither the file nor the caller knows the count: assume 30 frames a second.
            if (frames <= 0) frames = (int) Math.max(1, duration * 30 / 1000);
            return new Mp4FrameDecoder(r, w, h, Math.max(1, duration), frames, cacheFrames);
        } catch (Throwable t) {
            try { r.release(); } catch (Throwable ignored) {}
            return null;
        }
    }

    /** Frames are spread evenly over the duration; ms is clamped to the clip. */
    public int findFrameIndexAt(long ms) {
        long idx = Math.max(0, ms) * frameCount / totalDurationMs;
        return (int) Math.min(frameCount - 1, idx);
    }

    public Bitmap getFrameBitmap(int index) {
        index = Math.max(0, Math.min(frameCount - 1, index));
        if (cache != null && cache[index] != null) return cache[index];
        if (index == lastIndex && lastFrame != null) return lastFrame;
        Bitmap frame;
        try {
            long timeUs = index * totalDurationMs * 1000L / frameCount;
            frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (Throwable t) {
            return lastFrame;
        }
        if (frame == null) return lastFrame;
        if (cache != null) {
            cache[index] = frame;
        } else if (lastFrame != null) {
            lastFrame.recycle();
        }
        lastFrame = frame;
        lastIndex = index;
        return frame;
    }

    public void reset() {
        lastIndex = -1;
    }

    public void release() {
        if (cache != null) {
            for (int i = 0; i < cache.length; i++) {
                if (cache[i] != null) cache[i].recycle();
                cache[i] = null;
            }
        } else if (lastFrame != null) {
            lastFrame.recycle();
        }
        lastFrame = null;
        lastIndex = -1;
        try { retriever.release(); } catch (Throwable ignored) {}
    }

    private static int parse(String s, int fallback) {
        try {
            return s != null ? Integer.parseInt(s.trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
