/*
 * Classifies a status-bar notification from a fixed set of telephony packages as no call, a
 * ringing incoming call, or an ended/active call, reading only the notification's fields and
 * extras. inspect is the single entry point. It filters by package and collects call signals. It
 * reads answer and decline intents from structured extras on API 31+, then from action titles. It
 * lowercases the text fields into one string for keyword checks and returns a DetectionResult.
 * Only the ringing outcome carries a CallInfo with display text, avatar and the original
 * PendingIntents; every other outcome has a null info. All members are static and keep no state,
 * so calls need no order.
 */
package com.norsavan.app.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 识别系统拨号类来电通知。
 *
 * <p>仅处理包名命中 {@link #SYSTEM_PHONE_PKGS} 的通知，再按以下任一信号视作来电/通话通知：
 * <ol>
 *   <li>{@link Notification#CATEGORY_CALL}；</li>
 *   <li>持有 fullScreenIntent / FLAG_INSISTENT / showChronometer（通话计时）/ ongoing；</li>
 *   <li>存在接听或挂断意图（API31+ 结构化键，或按 action 标题识别）。</li>
 * </ol>
 * 判定后再区分「响铃(RINGING)」与「接通/结束(ENDED_OR_ACTIVE)」。
 */
public final class CallTakeoverDetector {

    /**
     * Values stored in DetectionResult.kind; KIND_NONE is also what null input, other packages and
     * notifications with no call signal produce.
     */
    public static final int KIND_NONE             = 0;
    public static final int KIND_INCOMING_RINGING = 1;
    public static final int KIND_CALL_ENDED_OR_ACTIVE = 2;

    /** 来电类型：系统拨号通知。 */
    public static final int TYPE_SYSTEM_PHONE = 1;

    /**
     * Exact, case-sensitive package names; only these literal strings pass isSystemPhonePackage.
     */
    private static final Set<String> SYSTEM_PHONE_PKGS = new HashSet<>(Arrays.asList(
            "com.android.incallui",
            "com.android.dialer",
            "com.android.server.telecom"
    ));

    /** 该包名是否为系统拨号/电话进程。 */
    public static boolean isSystemPhonePackage(String packageName) {
        return packageName != null && SYSTEM_PHONE_PKGS.contains(packageName);
    }

    /**
     * 结构化来电信息。
     * 接听/拒接走 {@link #acceptIntent}/{@link #declineIntent}。
     */
    public static final class CallInfo {
        /**
         * Key of the source notification, as returned by StatusBarNotification.getKey().
         */
        public final String sbnKey;
        public final String packageName;
        /** 来电类型，如 {@link #TYPE_SYSTEM_PHONE}。 */
        public final int callType;
        /** 来源标签，如「系统来电」「视频来电」。 */
        public final String sourceLabel;
        /** 主叫名（人名优先，回退标题/未知来电）。 */
        public final String callerName;
        /** 副标题（通知正文，为空时为「正在来电...」）。 */
        public final String subtitle;
        public final int accentColor;
        public final boolean isVideo;

        /**
         * Either intent may be null, because a notification can reach the ringing outcome through
         * other signals such as category, full-screen intent or ongoing.
         */
        public final PendingIntent acceptIntent;
        public final PendingIntent declineIntent;
        /** 原通知的 contentIntent。 */
        public final PendingIntent contentIntent;
        /** 原通知的 fullScreenIntent。 */
        public final PendingIntent fullScreenIntent;
        /** 主叫头像（原始拨号通知里的 person 图标或大图标）。 */
        public final Icon largeIcon;

        public CallInfo(final String sbnKey, final String packageName, final int callType,
                        final String sourceLabel, final String callerName, final String subtitle,
                        final int accentColor, final boolean isVideo,
                        final PendingIntent acceptIntent, final PendingIntent declineIntent,
                        final PendingIntent contentIntent, final PendingIntent fullScreenIntent,
                        final Icon largeIcon) {
            this.sbnKey = sbnKey;
            this.packageName = packageName;
            this.callType = callType;
            this.sourceLabel = sourceLabel;
            this.callerName = callerName;
            this.subtitle = subtitle;
            this.accentColor = accentColor;
            this.isVideo = isVideo;
            this.acceptIntent = acceptIntent;
            this.declineIntent = declineIntent;
            this.contentIntent = contentIntent;
            this.fullScreenIntent = fullScreenIntent;
            this.largeIcon = largeIcon;
        }
    }

    /** 一次来电识别的结果：分类 + 来电信息。 */
    public static final class DetectionResult {
        /**
         * One of the KIND_ constants.
         */
        public final int kind;
        /** 响铃时的来电信息；其它分类时为 null。 */
        public final CallInfo info;
        /** 诊断摘要。 */
        public final String diagSummary;

        public DetectionResult(final int kind, final CallInfo info, final String diagSummary) {
            this.kind = kind;
            this.info = info;
            this.diagSummary = diagSummary;
        }
    }

    /**
     * 计算通知的来电分类与展示数据。
     * 纯函数：不接触 Context。
     */
    public static DetectionResult inspect(final StatusBarNotification sbn) {
        // The three early exits return KIND_NONE with a null diagnostic, so filtered notifications
        // carry no summary.
        if (sbn == null) return new DetectionResult(KIND_NONE, null, null);

        final String pkg = sbn.getPackageName();
        if (!isSystemPhonePackage(pkg)) return new DetectionResult(KIND_NONE, null, null);

        final Notification n = sbn.getNotification();
        if (n == null) return new DetectionResult(KIND_NONE, null, null);
        // Missing extras are replaced by the shared empty Bundle, so every following get call
        // returns its default instead of dereferencing null.
        final Bundle ex = n.extras != null ? n.extras : Bundle.EMPTY;

        String title = safeStr(ex.getCharSequence(Notification.EXTRA_TITLE));
        String text = safeStr(ex.getCharSequence(Notification.EXTRA_TEXT));
        String bigText = safeStr(ex.getCharSequence(Notification.EXTRA_BIG_TEXT));

        // Joined and lowercased once so the English keywords below match in any case; e.g. a title
        // of "Video Call" becomes "video call" and later sets isVideo.
        String blob = (title + " " + text + " " + bigText).toLowerCase();

        final boolean isCallCategory = Notification.CATEGORY_CALL.equals(n.category);
        final boolean hasFullScreenIntent = n.fullScreenIntent != null;
        final boolean isInsistent = (n.flags & Notification.FLAG_INSISTENT) != 0;
        final boolean showChronometer = ex.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER, false);

        // ===== 提取接听/挂断意图与主叫（API31+ 结构化键 + 标准 action 兜底）=====
        PendingIntent answerIntent = null;
        PendingIntent declineIntent = null;
        String personName = "";
        Icon personIcon = null;
        // Structured intents and the call person are read only on API 31+. Any exception while
        // unparcelling is swallowed, which keeps whatever was already set and leaves the
        // action-title scan below to fill the gaps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // API 31
            try {
                PendingIntent a = ex.getParcelable("android.answerIntent");
                if (a != null) answerIntent = a;
                PendingIntent d = ex.getParcelable("android.declineIntent");
                if (d != null) declineIntent = d;
                Person p = ex.getParcelable(Notification.EXTRA_CALL_PERSON);
                if (p != null) {
                    CharSequence pn = p.getName();
                    if (pn != null) personName = pn.toString().trim();
                    personIcon = p.getIcon();
                }
            } catch (Throwable ignored) {}
        }

        // Every non-null action title is comma-joined for the diagnostic string, whether or not it
        // matched a keyword.
        StringBuilder actLabels = new StringBuilder();
        if (n.actions != null) {
            for (Notification.Action a : n.actions) {
                if (a == null) continue;
                String actTitle = safeStr(a.title);
                if (actLabels.length() > 0) actLabels.append(",");
                actLabels.append(actTitle);
                String t = actTitle.toLowerCase();
                // Accept is tested first and the branches are exclusive, so a title matching both
                // keyword sets fills only the answer slot. Intents already found in extras are
                // never overwritten, and the first matching action wins.
                if (answerIntent == null && a.actionIntent != null && isAcceptActionTitle(t)) {
                    answerIntent = a.actionIntent;
                } else if (declineIntent == null && a.actionIntent != null && isDeclineActionTitle(t)) {
                    declineIntent = a.actionIntent;
                }
            }
        }

        // Any single signal is enough. Because sbn.isOngoing() is included, every ongoing
        // notification from a listed package passes this gate even without call category or
        // intents.
        final boolean signalCallVisual = isCallCategory
                || hasFullScreenIntent
                || isInsistent
                || (answerIntent != null || declineIntent != null)
                || showChronometer
                || sbn.isOngoing();

        if (!signalCallVisual) return new DetectionResult(KIND_NONE, null, null);

        final String sbnKey = sbn.getKey();
        final int sbnId = sbn.getId();
        final String cat = String.valueOf(n.category);
        final String flagsHex = Integer.toHexString(n.flags);
        final boolean isOngoing = sbn.isOngoing();
        // Built before classification so both non-NONE outcomes share the same header.
        final String diagHeader = "pkg=" + pkg + " id=" + sbnId
                + " cat=" + cat
                + " flags=0x" + flagsHex
                + " ongoing=" + isOngoing
                + " fsi=" + hasFullScreenIntent
                + " chrono=" + showChronometer
                + " actions=[" + actLabels + "]"
                + " accept=" + (answerIntent != null)
                + " decline=" + (declineIntent != null)
                + " title=" + title
                + " text=" + text;

        // ===== 状态分类 =====
        boolean endedHint = blob.contains("通话中") || blob.contains("正在通话")
                || blob.contains("正在拨号") || blob.contains("拨号中")
                || blob.contains("呼叫中") || blob.contains("未接")
                || blob.contains("已取消") || blob.contains("已拒绝")
                || blob.contains("通话结束") || blob.contains("已挂断")
                || blob.contains("dialing") || blob.contains("ongoing call")
                || blob.contains("missed call");

        // A chronometer or any in-call, dialing, missed, cancelled or ended keyword beats every
        // ringing signal, even an answer intent; this outcome carries no CallInfo.
        if (showChronometer || endedHint) {
            return new DetectionResult(KIND_CALL_ENDED_OR_ACTIVE, null,
                    diagHeader + " -> ENDED_OR_ACTIVE");
        }

        // ===== 来源 / 主叫解析 =====
        boolean isVideo = blob.contains("视频") || blob.contains("video");
        // Video is inferred only from the word appearing in title, text or big text, in Chinese or
        // English.
        String sourceLabel = isVideo ? "视频来电" : "系统来电";

        // Caller falls back in order: call person name, then notification title, then the fixed
        // unknown-caller label; e.g. no person and an empty title yield that label.
        String callerName = !personName.isEmpty() ? personName
                : title.isEmpty() ? "未知来电" : title;

        String subtitle = text.isEmpty() ? "正在来电..." : text;

        PendingIntent contentIntent = n.contentIntent;
        PendingIntent fullScreenIntent = n.fullScreenIntent;
        // Fixed fully opaque ARGB accent, identical for every detected system call.
        int accent = 0xFF22C55E;

        // Prefers the call person's icon; otherwise the notification's large icon, which may
        // itself be null.
        Icon avatarIcon = personIcon != null ? personIcon : n.getLargeIcon();
        CallInfo info = new CallInfo(sbnKey, pkg, TYPE_SYSTEM_PHONE, sourceLabel, callerName,
                subtitle, accent, isVideo, answerIntent, declineIntent, contentIntent,
                fullScreenIntent, avatarIcon);

        return new DetectionResult(KIND_INCOMING_RINGING, info,
                diagHeader + " -> RINGING(" + sourceLabel + ")");
    }

    /**
     * Expects an already lowercased title; the Chinese keywords are unaffected by case, the
     * English ones depend on it.
     */
    private static boolean isAcceptActionTitle(String t) {
        return t.contains("接听") || t.contains("同意") || t.contains("接受")
                || t.contains("answer") || t.contains("accept");
    }

    /**
     * Substring match, so any title containing "hang" or "dismiss" anywhere counts as decline.
     */
    private static boolean isDeclineActionTitle(String t) {
        return t.contains("挂断") || t.contains("拒接") || t.contains("拒绝")
                || t.contains("decline") || t.contains("reject") || t.contains("hang")
                || t.contains("dismiss");
    }

    /**
     * Null becomes the empty string and everything else is trimmed, so callers can test isEmpty()
     * without null checks.
     */
    private static String safeStr(CharSequence c) {
        return c == null ? "" : c.toString().trim();
    }
}
