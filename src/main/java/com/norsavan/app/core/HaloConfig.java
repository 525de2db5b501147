/*
 * Holds the halo settings as public mutable fields with defaults, and converts them to and from a
 * single JSON object. fromJson starts from a fresh default instance, clamps the numeric ranges it
 * knows, rewrites listed old pack, position and action ids, and keeps defaults for anything
 * missing. The app side stores that JSON under one key in its private preferences and broadcasts
 * it to the systemui package. The receiving process keeps its own copy in a separate preferences
 * file under the same key. Helpers derive per-package colors and labels, brightness alpha, the
 * night window and the allowlist check from the fields.
 */
package com.norsavan.app.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 光环配置：JSON 序列化、本地持久化并广播同步到 SystemUI。
 */
public final class HaloConfig {

    // ---------- 显示模式 ----------
    public static final int MODE_OFF       = 0;
    public static final int MODE_BOTH      = 1;
    public static final int MODE_HALO_ONLY = 2;
    public static final int MODE_ANIM_ONLY = 3; // 只放动画

    // ---------- 外壳适配（caseFit）----------
    public static final int CASE_BARE  = 0; // 裸机
    /**
     * Clamped to CASE_BARE..CASE_THICK when read from JSON, unlike the mode, shape and style
     * values, which are taken as stored.
     */
    public static final int CASE_STEEL = 1; // 金属边框（默认）
    public static final int CASE_THICK = 2; // 厚壳

    // ---------- 光环动画样式（haloAnimStyle）----------
    public static final int HALO_DUAL_SPIN = 0; // 双弧旋转
    public static final int HALO_FULL_RING = 1; // 整圈
    public static final int HALO_RIPPLE    = 2; // 涟漪

    // ---------- 形状（shape）----------
    public static final int SHAPE_DUAL    = 0;
    public static final int SHAPE_CAPSULE = 1;
    public static final int SHAPE_SINGLE  = 2;

    // ---------- 亮度档 ----------
    public static final int BRIGHT_LOW  = 0;
    /**
     * Clamped to BRIGHT_LOW..BRIGHT_HIGH on read; brightnessAlpha maps any other value to the
     * middle alpha.
     */
    public static final int BRIGHT_MID  = 1; // 默认
    public static final int BRIGHT_HIGH = 2;

    // ---------- PREF ----------
    public static final String PREF_NAME  = "norsavan_prefs";
    /**
     * The same key name is used in both the app preferences and the SysUI cache file.
     */
    private static final String KEY_JSON  = "config_json";
    /** SysUI 本地 config 缓存 pref —— 存最近一次 sync 下来的 config JSON。 */
    public static final String SYSUI_CACHE_PREF = "norsavan_sysui_cache";

    // ---------- 字段 ----------
    public int     mode           = MODE_BOTH;
    public int     brightnessLevel= BRIGHT_MID;
    /**
     * ARGB with full alpha; used for every package when perAppColor is off or the package has no
     * table entry.
     */
    public int     color          = 0xFF00E5FF;
    public boolean perAppColor    = true;       // 按 pkg 色表映射
    /**
     * The 1~3 range is enforced only by fromJson; direct assignment is not checked.
     */
    public int     cycles         = 2;          // 光环重复圈数 1~3
    /** 动画最小冷却期（秒）。0 = 关闭冷却。范围 0-30s。 */
    public int     animCooldownSec = 0;
    public int     shape          = SHAPE_DUAL;
    /** 光环动画样式 —— HALO_DUAL_SPIN / HALO_FULL_RING / HALO_RIPPLE */
    public int     haloAnimStyle  = HALO_DUAL_SPIN;
    /** 外壳适配。默认 CASE_STEEL。 */
    public int     caseFit        = CASE_STEEL;
    /** 半径微调，范围 [-12, 12]。 */
    public int     fineRadiusNudge= 0;

    /**
     * Migrated on read, and written as the default by toJson when null.
     */
    public String  packId         = "gemini_star";
    public String  spawnPosition  = "random";
    public String  actionId       = "random";   // 动作 id
    /** 展示发送者应用图标（false 则隐藏） */
    public boolean showAppIcon    = true;
    /** 流体动画开关，默认 true。 */
    public boolean useFluidAnim   = true;

    // ---- 来电 takeover（默认开启） ----
    /** 来电 takeover 总开关。 */
    public boolean callTakeoverEnabled = true;
    /** 来电角色 id，默认 "gemini"。 */
    public String  callRoleId      = "gemini";
    /** 来电 action id（"random" 或具体 action id）。 */
    public String  callActionId    = "random";
    /** 来电光环颜色。 */
    public int     callColor       = 0xFF22C55E;
    /** 口袋防误触开关，默认开。 */
    public boolean pocketGuard     = true;
    /** 勿扰模式下静默光环，默认开。 */
    public boolean dndSilence      = true;

    // ---- 夜间模式（时间窗静默）----
    /** 是否启用时间窗静默。 */
    public boolean nightModeEnabled   = true;
    /** 夜间模式开始时间（分钟，0-1439），默认 23:00。 */
    public int     nightStartMinutes  = 23*60;
    /** 夜间模式结束时间（分钟，0-1439），默认 07:00。 */
    public int     nightEndMinutes    = 7*60;

    /** 是否跟随系统旋转锁定，默认 true。 */
    public boolean followRotationLock = true;

    /** 白名单过滤总开关。默认 false（全放行）。
     *  true 时仅 {@link #allowedPackages} 内的 pkg 放行。 */
    public boolean filterEnabled = false;
    /** 白名单包名集合（LinkedHashSet 保序）。默认空。 */
    public Set<String> allowedPackages = new LinkedHashSet<>();

    /** 档位亮度 0.45 / 0.78 / 1.0 */
    public float brightnessAlpha() {
        switch (brightnessLevel) {
            case BRIGHT_LOW:  return 0.45f;
            case BRIGHT_HIGH: return 1.00f;
            case BRIGHT_MID:
            // Unknown levels share the middle value.
            default:          return 0.78f;
        }
    }

    // ---------- 预设色 10 档 ----------
    public static final int[] PRESET_COLORS = {
            0xFF00E5FF, 0xFF9B72FF, 0xFF22C55E, 0xFF38BDF8, 0xFFF472B6,
            0xFFFBBF24, 0xFFFF5C5C, 0xFFFFFFFF, 0xFF2DD4BF, 0xFFFF7A30,
    };

    // ---------- per-pkg 色表 ----------
    private static final Map<String, Integer> APP_COLOR_MAP = new HashMap<>();
    static {
        // Package names map to full-alpha ARGB colors; the table is separate from the
        // shortAppLabel list and covers more packages.
        APP_COLOR_MAP.put("com.tencent.mm",             0xFF22C55E); // 微信
        APP_COLOR_MAP.put("com.tencent.mobileqq",       0xFF38BDF8); // QQ
        APP_COLOR_MAP.put("com.tencent.tim",            0xFF38BDF8); // TIM 同 QQ 色
        APP_COLOR_MAP.put("com.alibaba.android.rimet",  0xFF2563EB); // 钉钉
        APP_COLOR_MAP.put("com.ss.android.lark",        0xFF00D6B9); // 飞书
        APP_COLOR_MAP.put("com.tencent.wework",         0xFF2F80ED); // 企微
        APP_COLOR_MAP.put("com.eg.android.AlipayGphone",0xFF1677FF); // 支付宝
        APP_COLOR_MAP.put("com.android.mms",            0xFF00E5FF); // 短信
        APP_COLOR_MAP.put("com.android.incallui",       0xFFFF5C5C); // 电话
        APP_COLOR_MAP.put("com.xingin.xhs",             0xFFFF3B5C); // 小红书
        APP_COLOR_MAP.put("com.ss.android.ugc.aweme",   0xFFEC4899); // 抖音
        APP_COLOR_MAP.put("tv.danmaku.bili",            0xFFFB7299); // B站
        APP_COLOR_MAP.put("org.telegram.messenger",     0xFF2AABEE); // Telegram
    }

    public int resolveColorForPackage(String pkg) {
        // With perAppColor on, a mapped package gets its table color and an unmapped one gets
        // color; with it off, every package gets color.
        if (!perAppColor || pkg == null) return color;
        Integer c = APP_COLOR_MAP.get(pkg);
        return c != null ? c : color;
    }

    /** 常见 pkg 的短名；pkg=null 返回空字符串，未命中返回"新消息"。 */
    public static String shortAppLabel(String pkg) {
        // Compared one by one with equals; any non-null package not listed gets the generic label.
        if (pkg == null) return "";
        if ("com.tencent.mm".equals(pkg))              return "微信";
        if ("com.tencent.mobileqq".equals(pkg))        return "QQ";
        if ("com.alibaba.android.rimet".equals(pkg))   return "钉钉";
        if ("com.ss.android.lark".equals(pkg))         return "飞书";
        if ("com.tencent.wework".equals(pkg))          return "企微";
        if ("com.eg.android.AlipayGphone".equals(pkg)) return "支付宝";
        if ("com.android.mms".equals(pkg))             return "短信";
        if ("tv.danmaku.bili".equals(pkg))             return "B站";
        if ("com.xingin.xhs".equals(pkg))              return "小红书";
        return "新消息";
    }

    // ---------- JSON 序列化 ----------
    public String toJson() {
        // Null string fields are written as their defaults, and null or empty allowlist entries
        // are dropped.
        try {
            JSONObject o = new JSONObject();
            o.put("mode",           mode);
            o.put("cycles",         cycles);
            o.put("animCooldownSec", animCooldownSec);
            o.put("shape",          shape);
            o.put("haloAnimStyle",  haloAnimStyle);
            o.put("caseFit",        caseFit);
            o.put("fineRadiusNudge",fineRadiusNudge);
            o.put("brightnessLevel",brightnessLevel);
            o.put("color",          color);
            o.put("perAppColor",    perAppColor);
            o.put("packId",         packId != null ? packId : "gemini_star");
            o.put("spawnPosition",  spawnPosition != null ? spawnPosition : "random");
            o.put("actionId",       actionId != null ? actionId : "random");
            o.put("showAppIcon",    showAppIcon);
            o.put("useFluidAnim",   useFluidAnim);
            o.put("callTakeoverEnabled", callTakeoverEnabled);
            o.put("callRoleId",     callRoleId != null ? callRoleId : "gemini");
            o.put("callActionId",   callActionId != null ? callActionId : "random");
            o.put("callColor",      callColor);
            o.put("pocketGuard",    pocketGuard);
            o.put("dndSilence",     dndSilence);
            o.put("nightModeEnabled",  nightModeEnabled);
            o.put("nightStartMinutes", nightStartMinutes);
            o.put("nightEndMinutes",   nightEndMinutes);
            o.put("followRotationLock", followRotationLock);
            o.put("filterEnabled",   filterEnabled);
            JSONArray arr = new JSONArray();
            if (allowedPackages != null) {
                for (String p : allowedPackages) {
                    if (p != null && !p.isEmpty()) arr.put(p);
                }
            }
            o.put("allowedPackages", arr);
            return o.toString();
        } catch (Throwable t) {
            // Any failure yields an empty object, which fromJson reads back as a full default
            // config.
            return "{}";
        }
    }

    public static HaloConfig fromJson(String json) {
        HaloConfig c = new HaloConfig();
        // Null or empty input returns defaults without parsing.
        if (json == null || json.isEmpty()) return c;
        try {
            JSONObject o = new JSONObject(json);
            c.mode           = o.optInt("mode",           MODE_BOTH);
            // Out-of-range values are pulled to the nearest bound; for example cycles 5 becomes 3
            // and animCooldownSec -4 becomes 0.
            c.cycles         = clamp(o.optInt("cycles",   2), 1, 3);
            c.animCooldownSec = clamp(o.optInt("animCooldownSec", 0), 0, 30);
            c.shape          = o.optInt("shape",          SHAPE_DUAL);
            c.haloAnimStyle  = o.optInt("haloAnimStyle",  HALO_DUAL_SPIN);
            c.caseFit        = clamp(o.optInt("caseFit", CASE_STEEL), CASE_BARE, CASE_THICK);
            c.fineRadiusNudge= clamp(o.optInt("fineRadiusNudge", 0), -12, 12);
            c.brightnessLevel= clamp(o.optInt("brightnessLevel", BRIGHT_MID), BRIGHT_LOW, BRIGHT_HIGH);
            c.color          = o.optInt("color",          0xFF00E5FF);
            c.perAppColor    = o.optBoolean("perAppColor", true);
            // 旧 packId 迁移到 gemini_star
            String rawPack = o.optString("packId", "gemini_star");
            // The listed old ids are rewritten here, so the rest of the code only sees the values
            // the migrate helpers return.
            c.packId         = migratePackId(rawPack);
            // 老落点枚举迁移到新值
            String rawPos = o.optString("spawnPosition", "random");
            c.spawnPosition  = migratePosition(rawPos);
            // 旧 actionId 迁移
            c.actionId       = migrateActionId(o.optString("actionId", "random"));
            c.showAppIcon    = o.optBoolean("showAppIcon",    true);
            c.useFluidAnim   = o.optBoolean("useFluidAnim",   true);
            c.callTakeoverEnabled = o.optBoolean("callTakeoverEnabled", true);
            // The call role and call action are taken as stored, without the migration applied to
            // the main pack and action.
            c.callRoleId     = o.optString("callRoleId",      "gemini");
            c.callActionId   = o.optString("callActionId",    "random");
            c.callColor      = o.optInt("callColor",          0xFF22C55E);
            c.pocketGuard    = o.optBoolean("pocketGuard",    true);
            c.dndSilence     = o.optBoolean("dndSilence",     true);
            c.nightModeEnabled  = o.optBoolean("nightModeEnabled", true);
            // Minutes are clamped to 0..1439; for example 1500 becomes 1439.
            c.nightStartMinutes = clamp(o.optInt("nightStartMinutes", 23*60), 0, 24*60 - 1);
            c.nightEndMinutes   = clamp(o.optInt("nightEndMinutes",   7*60), 0, 24*60 - 1);
            c.followRotationLock = o.optBoolean("followRotationLock", true);
            c.filterEnabled      = o.optBoolean("filterEnabled",      false);
            // The stored list replaces the default instead of adding to it; LinkedHashSet keeps
            // insertion order and drops duplicates.
            c.allowedPackages    = new LinkedHashSet<>();
            JSONArray aarr = o.optJSONArray("allowedPackages");
            if (aarr != null) {
                for (int i = 0; i < aarr.length(); i++) {
                    String p = aarr.optString(i, null);
                    if (p != null && !p.isEmpty()) c.allowedPackages.add(p);
                }
            }
        } catch (Throwable t) {
            // 解析失败保留已读到的值，其余走默认
        }
        // On a parse error partway through, fields assigned before the failure keep their parsed
        // values and the rest keep defaults; JSON that fails to parse at all yields all defaults.
        return c;
    }

    private static int clamp(int v, int lo, int hi) {
        // Requires lo <= hi; for example clamp(-20, -12, 12) is -12 and clamp(7, -12, 12) stays 7.
        return Math.max(lo, Math.min(hi, v));
    }

    private static String migratePackId(String id) {
        if (id == null || id.isEmpty()) return "gemini_star";
        if ("gemini_mini".equals(id)) return "gemini_star";
        // Matches by prefix, so any id beginning with that string becomes the default pack.
        if (id.startsWith("gemini_teen")) return "gemini_star";
        return id;
    }

    private static String migratePosition(String p) {
        // 迁移规则：旧 bottom_left→left_edge / bottom_right→right_edge /
        // bottom_center→bottom_edge / top_center→top_edge，空值→random。
        if (p == null || p.isEmpty()) return "random";
        if ("bottom_left".equals(p))   return "left_edge";
        if ("bottom_right".equals(p))  return "right_edge";
        if ("bottom_center".equals(p)) return "bottom_edge";
        if ("top_center".equals(p))    return "top_edge";
        // Unknown non-empty positions pass through unchanged.
        return p;
    }

    private static String migrateActionId(String aid) {
        if (aid == null || aid.isEmpty()) return "random";
        // These four listed actions fall back to random; other ids pass through.
        if ("run_hug_present".equals(aid))   return "random";
        if ("camera_peek_hug".equals(aid))   return "random";
        if ("pop_hug_present".equals(aid))   return "random";
        if ("top_drop_present".equals(aid))  return "random";
        return aid;
    }

    // ---------- 读写 & 广播 sync ----------
    public static SharedPreferences openAppPrefs(Context ctx) {
        // Private mode; every app-side load and save here goes through this file.
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static HaloConfig load(Context ctx) {
        SharedPreferences sp = openAppPrefs(ctx);
        // A missing key gives null, which fromJson turns into defaults, so load does not return
        // null.
        String json = sp.getString(KEY_JSON, null);
        return fromJson(json);
    }

    /** 持久化本地 + 广播到 com.android.systemui。 */
    public void saveAndSync(Context ctx) {
        String json = toJson();
        // apply writes asynchronously, so the broadcast below can reach the receiver before the
        // disk write finishes; the broadcast carries the JSON itself, so the receiver does not
        // depend on the file.
        openAppPrefs(ctx).edit().putString(KEY_JSON, json).apply();
        try {
            Intent i = new Intent("com.norsavan.ACTION_SYNC_CONFIG");
            // Limits delivery to that one package.
            i.setPackage("com.android.systemui");
            i.putExtra("config_json", json);
            // A broadcast failure is swallowed, and the local save still stands.
            ctx.sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    /** SysUI 进程侧用：读最近一次 sync 下来的 config 缓存；无缓存或出错时返回 null。 */
    public static HaloConfig loadSysUiCache(Context ctx) {
        try {
            String json = ctx.getSharedPreferences(SYSUI_CACHE_PREF, Context.MODE_PRIVATE)
                    .getString(KEY_JSON, null);
            // Returns null rather than defaults so callers can tell an empty cache from a stored
            // default config.
            if (json == null || json.isEmpty()) return null;
            return fromJson(json);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 把 sync 下来的 config JSON 写入 SysUI 本地缓存。 */
    public static void saveSysUiCache(Context ctx, String json) {
        // Empty input is ignored so an existing cache is not overwritten with nothing.
        if (json == null || json.isEmpty()) return;
        try {
            ctx.getSharedPreferences(SYSUI_CACHE_PREF, Context.MODE_PRIVATE)
                    .edit().putString(KEY_JSON, json).apply();
        } catch (Throwable ignored) {}
    }

    /** 把 minute-of-day 渲染为 "HH:mm" */
    public static String formatMinutes(int minutes) {
        // The double modulo wraps any int into one day: -30 becomes 1410 and prints "23:30", and
        // 1500 becomes 60 and prints "01:00".
        int m = ((minutes % (24*60)) + 24*60) % (24*60);
        return String.format(Locale.US, "%02d:%02d", m / 60, m % 60);
    }

    /** 白名单过滤判定：返回 true 表示该 pkg 放行。
     *  filterEnabled=false → 恒 true。
     *  filterEnabled=true → 仅 pkg 在 allowedPackages 内才 true。pkg=null → false。 */
    public boolean isPackageAllowed(String pkg) {
        if (!filterEnabled) return true;
        // A null allowlist also blocks every package while filtering is on.
        if (pkg == null || allowedPackages == null) return false;
        return allowedPackages.contains(pkg);
    }

    /** 判定当前分钟数是否落在夜间窗内（start <= m < end，支持跨午夜）。start==end 视为空窗口（false）。 */
    public boolean isInNightWindow(int minuteOfDay) {
        if (!nightModeEnabled) return false;
        // Clamped again because the fields can be set directly without going through fromJson.
        int s = clamp(nightStartMinutes, 0, 24*60 - 1);
        int e = clamp(nightEndMinutes,   0, 24*60 - 1);
        if (s == e) return false;
        // Uses the same wrap as formatMinutes, so out-of-range inputs still land in 0..1439.
        int m = ((minuteOfDay % (24*60)) + 24*60) % (24*60);
        // Same-day window: with start 60 and end 120, minute 90 is inside and 120 is outside.
        if (s < e) return m >= s && m < e;
        // Wrapping window: with the defaults 1380 and 420, minute 60 is inside because m < e, 1400
        // is inside because m >= s, and 720 is outside.
        return m >= s || m < e;
    }
}
