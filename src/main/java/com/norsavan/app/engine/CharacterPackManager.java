/*
 * Discovers character packs, each a directory holding a pack.json manifest and image assets, and
 * loads their images, drawables and action choices. When the calling context's package is the
 * module's own package, packs and files are read through that context's assets. Under any other
 * package, reads go through resolveModuleAssetBytes's three tiers: the module's AssetManager, then
 * this class's class loader, then the module APK opened as a zip. Static state is shared across
 * threads: the cached APK path, the host context and an optional logger. Setting the host context
 * early lets later lookups and cache writes use it instead of the caller's context.
 */
package com.norsavan.app.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.norsavan.app.core.HaloConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CharacterPackManager {
    private static final String TAG = "NorsaVanPack";

    /**
     * Directory names listed first, in this order, so built-in packs lead every listing ahead of
     * packs found by scanning.
     */
    private static final String[] BUILTIN_PACK_IDS = {
        "gemini_star",
        "gemini_magician",
        "claude",
        "claude_saint",
        "deepseek",
        "deepseek_hoodie",
        "deepseek_knit",
        "deepseek_pajamas",
        "deepseek_winter",
        "gpt",
        "gpt_astra",
        "gpt_onesie",
        "grok",
        "qwen",
        "kimi",
        "doubao",
        "glm"
    };

    /**
     * Cached module APK location, written by setModuleApkPath or by a successful package lookup in
     * resolveModuleApkPath; it can be null.
     */
    private static volatile String sModuleApkPath = null;
    /**
     * Application context used in preference to the caller's context for package lookups and for
     * the cache directory holding decoded files.
     */
    private static volatile Context  sHostAppContext = null;
    /**
     * Optional sink that receives each diagnostic message in addition to the Android log.
     */
    private static volatile PackLogger sLogger = null;
    /**
     * One generator shared by every random pick of actions and positions.
     */
    private static final Random sRand = new Random();

    /**
     * Parsed form of one pack.json plus basePath, the asset directory under which the pack's files
     * are looked up.
     */
    public static final class CharacterPack {
        public String id;
        public String name;
        public String roleId;
        public String roleName;
        public String skinName;
        public String author;
        public String basePath;
        public boolean isChoreoPack;
        public List<ActionSpec> actions = new ArrayList<>();
    }

    /**
     * Skins that share one role, in the order the packs were first met.
     */
    public static final class RoleGroup {
        public final String roleId;
        public final String roleName;
        public final List<CharacterPack> skins = new ArrayList<>();

        public RoleGroup(String roleId, String roleName) {
            this.roleId = roleId;
            this.roleName = roleName;
        }
    }

    /**
     * Groups keep the order of each role's first pack. A pack with an empty roleId or roleName
     * falls back to its id or name, so a pack without a role becomes its own group.
     */
    public static List<RoleGroup> groupPacksByRole(List<CharacterPack> packs) {
        List<RoleGroup> groups = new ArrayList<>();
        Map<String, RoleGroup> byRole = new LinkedHashMap<>();
        if (packs == null) return groups;
        for (CharacterPack pack : packs) {
            // Example: packs deepseek and deepseek_knit both with roleId deepseek form one group
            // with two skins, named after the first pack's roleName.
            String roleId = pack.roleId != null && !pack.roleId.isEmpty() ? pack.roleId : pack.id;
            String roleName = pack.roleName != null && !pack.roleName.isEmpty() ? pack.roleName : pack.name;
            RoleGroup group = byRole.get(roleId);
            if (group == null) {
                group = new RoleGroup(roleId, roleName);
                byRole.put(roleId, group);
                groups.add(group);
            }
            group.skins.add(pack);
        }
        return groups;
    }

    /**
     * Decodes avatar.webp at full size. Any read or decode failure returns null instead of
     * throwing.
     */
    public static Bitmap loadPackAvatar(Context ctx, CharacterPack pack) {
        if (ctx == null || pack == null) return null;
        try {
            byte[] bytes = readPackFileBytes(ctx, pack, "avatar.webp");
            if (bytes != null && bytes.length > 0) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Prefers happy.webp and falls back to update_bg.webp only when the first is missing or empty.
     * The result is decoded at half width and half height.
     */
    public static Bitmap loadPackFullPreview(Context ctx, CharacterPack pack) {
        if (ctx == null || pack == null) return null;
        try {
            byte[] bytes = readPackFileBytes(ctx, pack, "happy.webp");
            if (bytes == null || bytes.length == 0) {
                bytes = readPackFileBytes(ctx, pack, "update_bg.webp");
            }
            if (bytes != null && bytes.length > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 keeps every second pixel per axis, so a 1024x1024 image
                // decodes as 512x512, about a quarter of the memory.
                options.inSampleSize = 2;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * One playable action from pack.json; an empty allowedPositions means the action may play at
     * any position.
     */
    public static final class ActionSpec {
        public String id;
        public String label;
        public String desc;
        public String choreography;
        public String entryAsset;
        public String mainAsset;
        public List<String> allowedPositions = new ArrayList<>();
    }

    /**
     * Outcome of pickPlaybackSelection: the chosen action and the concrete position to play it at.
     */
    public static final class ResolvedPlayback {
        public final String position;
        public final ActionSpec action;

        public ResolvedPlayback(String position, ActionSpec action) {
            this.position = position;
            this.action = action;
        }
    }

    /**
     * Receives the message already prefixed with the log tag.
     */
    public interface PackLogger {
        void log(String message);
    }

    private CharacterPackManager() {}

    /**
     * Null or empty paths are ignored, so an earlier valid value is never cleared.
     */
    public static void setModuleApkPath(String path) {
        if (path != null && !path.isEmpty()) {
            sModuleApkPath = path;
        }
    }

    /**
     * Stores the application context when there is one, so later holders do not keep a
     * shorter-lived context.
     */
    public static void setHostAppContext(Context ctx) {
        if (ctx != null) {
            sHostAppContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    public static void setLogger(PackLogger logger) {
        sLogger = logger;
    }

    /**
     * Exceptions thrown by the custom logger are swallowed so diagnostics can never break the
     * caller.
     */
    public static void logDiag(String msg) {
        Log.i(TAG, msg);
        if (sLogger != null) {
            try { sLogger.log(TAG + ": " + msg); } catch (Throwable ignored) {}
        }
    }

    /**
     * The cached path wins only while the file is still readable; otherwise the module package's
     * sourceDir is looked up again and cached.
     */
    private static String resolveModuleApkPath(Context ctx) {
        if (sModuleApkPath != null && new File(sModuleApkPath).canRead()) return sModuleApkPath;
        Context c = sHostAppContext != null ? sHostAppContext : ctx;
        if (c != null) {
            try {
                ApplicationInfo ai = c.getPackageManager()
                    .getApplicationInfo("io.github.jalmetec.norsavan", 0);
                if (ai != null && ai.sourceDir != null) {
                    sModuleApkPath = ai.sourceDir;
                    return sModuleApkPath;
                }
            } catch (Throwable ignored) {}
        }
        // If the lookup fails, the old cached value is returned even when it was unreadable, so
        // callers must still handle a failed open.
        return sModuleApkPath;
    }

    /**
     * Packs are deduplicated by the id inside pack.json, not by directory name, and the first one
     * seen wins. In the module's own package the asset directory is scanned; elsewhere built-ins
     * are read one by one and the APK zip is then scanned for the rest.
     */
    public static List<CharacterPack> listPacks(Context ctx, HaloConfig config) {
        List<CharacterPack> result = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();

        // The branch chosen here decides whether assets come straight from ctx or through the
        // module lookup tiers.
        boolean isAppContext = ctx != null && "io.github.jalmetec.norsavan".equals(ctx.getPackageName());

        if (isAppContext) {
            try {
                AssetManager am = ctx.getAssets();
                // Built-ins go first so their order is fixed; the later scan of every child of
                // packs then adds the rest, and the seen set drops repeats.
                for (String id : BUILTIN_PACK_IDS) {
                    CharacterPack p = loadPackFromAssets(am, "packs/" + id);
                    if (p != null && seen.add(p.id)) result.add(p);
                }
                // A child without a readable pack.json or without actions yields null and is
                // skipped.
                String[] children = am.list("packs");
                if (children != null) {
                    for (String child : children) {
                        CharacterPack p = loadPackFromAssets(am, "packs/" + child);
                        if (p != null && seen.add(p.id)) result.add(p);
                    }
                }
            } catch (Throwable t) {
                logDiag("listPacks(app) err: " + t);
            }
            return result;
        }

        // Here basePath is set to the directory name, which can differ from the id declared inside
        // the manifest.
        for (String id : BUILTIN_PACK_IDS) {
            // Skips a directory only when an earlier manifest already declared that same id.
            if (seen.contains(id)) continue;
            byte[] json = readModuleAssetBytes(ctx, "packs/" + id + "/pack.json");
            if (json == null) continue;
            CharacterPack p = parsePackJson(new String(json, StandardCharsets.UTF_8));
            if (p != null && seen.add(p.id)) {
                p.basePath = "packs/" + id;
                result.add(p);
            }
        }

        // The zip scan also revisits built-in directories, but their ids are already in seen, so
        // only new packs are added.
        String apk = resolveModuleApkPath(ctx);
        if (apk != null) {
            loadPacksFromApkZip(apk, result, seen);
        }
        return result;
    }

    /**
     * An unknown or null id does not return null: it returns the first listed pack, and null only
     * when no pack exists at all.
     */
    public static CharacterPack findPack(Context ctx, HaloConfig config, String packId) {
        List<CharacterPack> all = listPacks(ctx, config);
        for (CharacterPack p : all) {
            if (p.id.equals(packId)) return p;
        }
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * A pack has a fluid asset for an action when fluid/<actionId>.track.json exists under its
     * basePath and is non-empty.
     */
    public static boolean hasFluidNotifyAsset(Context ctx, CharacterPack pack, String actionId) {
        if (ctx == null || pack == null || actionId == null || actionId.isEmpty()) return false;
        byte[] t = readPackFileBytes(ctx, pack, "fluid/" + actionId + ".track.json");
        return t != null && t.length > 0;
    }

    /**
     * A fixed table replaces the manifest's positions for known action ids. Example: hd_top_drop
     * always maps to top_edge, whatever pack.json lists. Any other id keeps a copy of its manifest
     * list.
     */
    private static List<String> resolveFluidAllowedPositions(ActionSpec spec) {
        String actionId = spec != null && spec.id != null ? spec.id : "";
        if ("hd_camera_lift".equals(actionId)) {
            return Collections.singletonList("camera");
        }
        if ("hd_right_float".equals(actionId) || "hd_side_signature".equals(actionId) || "hd_swim_glide".equals(actionId)) {
            return Collections.singletonList("right_edge");
        }
        if ("hd_top_drop".equals(actionId) || "hd_top_swim_drop".equals(actionId)) {
            return Collections.singletonList("top_edge");
        }
        if ("hd_bottom_search".equals(actionId)) {
            return Collections.singletonList("bottom_edge");
        }
        if ("mini_sprint_carry".equals(actionId) || "mini_hop_catch".equals(actionId) || "cat_pounce".equals(actionId)) {
            return Collections.singletonList("left_edge");
        }
        // A null spec gives an empty list, which later reads as "any position".
        return spec != null ? new ArrayList<>(spec.allowedPositions) : Collections.<String>emptyList();
    }

    /**
     * With fluid animation on, returns copies of each pack holding only the actions that have a
     * track file, with positions from resolveFluidAllowedPositions. The listed packs themselves
     * are left unchanged.
     */
    public static List<CharacterPack> listPacksForCurrentEngine(Context ctx, HaloConfig config) {
        List<CharacterPack> all = listPacks(ctx, config);
        if (config == null || !config.useFluidAnim) return all;
        List<CharacterPack> out = new ArrayList<>();
        for (CharacterPack pack : all) {
            // Each action is copied field by field, so the remapped positions never leak into the
            // unfiltered list returned by listPacks.
            List<ActionSpec> actions = new ArrayList<>();
            for (ActionSpec spec : pack.actions) {
                if (hasFluidNotifyAsset(ctx, pack, spec.id)) {
                    ActionSpec fluidSpec = new ActionSpec();
                    fluidSpec.id = spec.id;
                    fluidSpec.label = spec.label;
                    fluidSpec.desc = spec.desc;
                    fluidSpec.choreography = spec.choreography;
                    fluidSpec.entryAsset = spec.entryAsset;
                    fluidSpec.mainAsset = spec.mainAsset;
                    fluidSpec.allowedPositions.addAll(resolveFluidAllowedPositions(spec));
                    actions.add(fluidSpec);
                }
            }
            if (!actions.isEmpty()) {
                CharacterPack filtered = new CharacterPack();
                filtered.id = pack.id;
                filtered.roleId = pack.roleId;
                filtered.roleName = pack.roleName;
                filtered.skinName = pack.skinName;
                filtered.name = pack.name;
                filtered.author = pack.author;
                filtered.isChoreoPack = pack.isChoreoPack;
                filtered.basePath = pack.basePath;
                filtered.actions.addAll(actions);
                out.add(filtered);
            }
        }
        // If no pack has any fluid asset, the unfiltered list is returned so callers never get an
        // empty result just because of the engine mode.
        return out.isEmpty() ? all : out;
    }

    /**
     * Null, empty or "random" positions accept any pack that has actions.
     */
    public static boolean hasAllowedActionsForPosition(CharacterPack pack, String position) {
        if (pack == null || pack.actions.isEmpty()) return false;
        if (position == null || position.isEmpty() || "random".equals(position)) return true;
        for (ActionSpec spec : pack.actions) {
            // An action with no position list matches every position.
            if (spec.allowedPositions.isEmpty() || spec.allowedPositions.contains(position)) return true;
        }
        return false;
    }

    public static CharacterPack findPackForCurrentEngine(Context ctx, HaloConfig config, String packId) {
        List<CharacterPack> all = listPacksForCurrentEngine(ctx, config);
        for (CharacterPack p : all) {
            if (p.id.equals(packId)) return p;
        }
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Returns a new list the caller may change. When a concrete position matches nothing, the
     * first action is returned alone, so the list is empty only for a null pack or one with no
     * actions.
     */
    public static List<ActionSpec> getAllowedActions(CharacterPack pack, String position) {
        if (pack == null) return Collections.emptyList();
        if (position == null || position.isEmpty() || "random".equals(position)) {
            return new ArrayList<>(pack.actions);
        }
        List<ActionSpec> out = new ArrayList<>();
        for (ActionSpec spec : pack.actions) {
            if (spec.allowedPositions.isEmpty() || spec.allowedPositions.contains(position)) {
                out.add(spec);
            }
        }
        // Because of this fallback, the chosen action may not actually allow the requested
        // position; pickPlaybackSelection corrects the position afterwards.
        if (out.isEmpty() && !pack.actions.isEmpty()) {
            out.add(pack.actions.get(0));
        }
        return out;
    }

    /**
     * Returns the requested action when it is among the allowed ones, and otherwise the first
     * allowed action; a null or "random" request also takes the first.
     */
    public static ActionSpec resolveAction(CharacterPack pack, String position, String requestedActionId) {
        List<ActionSpec> allowed = getAllowedActions(pack, position);
        if (allowed.isEmpty()) return null;
        if (requestedActionId != null && !"random".equals(requestedActionId)) {
            for (ActionSpec spec : allowed) {
                if (spec.id.equals(requestedActionId)) return spec;
            }
        }
        return allowed.get(0);
    }

    /**
     * Picks an action and a concrete position in three steps: honour a requested action id if
     * allowed; otherwise choose randomly, avoiding excludePlayId; then move to one of the action's
     * own positions when needed.
     */
    public static ResolvedPlayback pickPlaybackSelection(CharacterPack pack,
                                                       String position,
                                                       String requestedActionId,
                                                       String excludePlayId) {
        if (pack == null || pack.actions.isEmpty()) return null;
        boolean anyPosition = position == null || position.isEmpty() || "random".equals(position);
        ActionSpec action = null;
        // A request that names an action not allowed here leaves action null, so it falls through
        // to a random pick instead of failing.
        if (requestedActionId != null && !requestedActionId.isEmpty() && !"random".equals(requestedActionId)) {
            List<ActionSpec> allowed = getAllowedActions(pack, position);
            for (ActionSpec spec : allowed) {
                if (spec.id.equals(requestedActionId)) {
                    action = spec;
                    break;
                }
            }
        }
        if (action == null) {
            List<ActionSpec> candidates = getAllowedActions(pack, position);
            // The excluded id is skipped only when at least two candidates exist. A single
            // candidate can repeat, e.g. candidates [wave, jump] with exclude wave leaves [jump].
            if (candidates.size() > 1 && excludePlayId != null && !excludePlayId.isEmpty()) {
                List<ActionSpec> alt = new ArrayList<>();
                for (ActionSpec spec : candidates) {
                    if (!spec.id.equals(excludePlayId)) alt.add(spec);
                }
                if (!alt.isEmpty()) candidates = alt;
            }
            // Candidates are never empty here, because pack.actions is non-empty and
            // getAllowedActions then always returns at least one action.
            action = candidates.get(sRand.nextInt(candidates.size()));
        }
        String resolvedPos = position;
        // Example: position right_edge with an action allowing only top_edge resolves to top_edge.
        // Position random with an action allowing nothing resolves to camera. left_edge with an
        // action allowing nothing stays left_edge.
        if (anyPosition || !action.allowedPositions.isEmpty() && !action.allowedPositions.contains(position)) {
            if (!action.allowedPositions.isEmpty()) {
                resolvedPos = action.allowedPositions.get(sRand.nextInt(action.allowedPositions.size()));
            } else {
                resolvedPos = "camera";
            }
        }
        return new ResolvedPlayback(resolvedPos, action);
    }

    /**
     * Paths are joined as basePath/relativeFile, so basePath must be set, as listPacks does for
     * every pack it returns.
     */
    public static byte[] readPackFileBytes(Context ctx, CharacterPack pack, String relativeFile) {
        if (ctx == null || pack == null || relativeFile == null || relativeFile.isEmpty()) return null;
        String path = pack.basePath + "/" + relativeFile;
        return readRawAssetBytes(ctx, path);
    }

    /**
     * Every failure, including a missing file, becomes null.
     */
    public static byte[] readRawAssetBytes(Context ctx, String relativePath) {
        if (ctx == null || relativePath == null || relativePath.isEmpty()) return null;
        boolean isAppContext = "io.github.jalmetec.norsavan".equals(ctx.getPackageName());
        if (isAppContext) {
            try (InputStream in = ctx.getAssets().open(relativePath)) {
                return readAllBytes(in);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return readModuleAssetBytes(ctx, relativePath);
    }

    /**
     * Outside the module's package the bytes are written to a cache file and decoded from it.
     * Animated images are set to loop forever.
     */
    public static Drawable loadRawAssetDrawable(Context ctx, String relativePath) {
        if (ctx == null || relativePath == null || relativePath.isEmpty()) return null;
        boolean isAppContext = "io.github.jalmetec.norsavan".equals(ctx.getPackageName());
        if (isAppContext) {
            try {
                Drawable d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ctx.getAssets(), relativePath));
                if (d instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) d).setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                }
                return d;
            } catch (Throwable t) {
                return null;
            }
        }
        byte[] bytes = readModuleAssetBytes(ctx, relativePath);
        if (bytes == null || bytes.length == 0) return null;
        Context ec = sHostAppContext != null ? sHostAppContext : ctx;
        try {
            File cacheDir = new File(ec.getCacheDir(), "norsavan_packs");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            // The cache name joins path and byte size with slashes flattened, e.g.
            // packs/gpt/happy.webp of 1200 bytes becomes packs_gpt_happy.webp_1200.
            File tmp = new File(cacheDir, (relativePath + "_" + bytes.length).replace('/', '_'));
            // The file is rewritten only when it is missing or its length differs, so repeated
            // loads of the same bytes reuse it.
            if (!tmp.exists() || tmp.length() != bytes.length) {
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(bytes);
                }
            }
            Drawable d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(tmp));
            if (d instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) d).setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
            }
            return d;
        } catch (Throwable t) {
            logDiag("loadRawAssetDrawable err (" + relativePath + "): " + t);
            return null;
        }
    }

    /**
     * Same as loadRawAssetDrawable but resolved under the pack's basePath. Outside the module's
     * package a failed decode is retried as a still bitmap, so an animated file may come back as a
     * single frame.
     */
    public static Drawable loadAnimatedDrawable(Context ctx, CharacterPack pack, String relativeFile) {
        if (ctx == null || pack == null || relativeFile == null || relativeFile.isEmpty()) return null;
        String path = pack.basePath + "/" + relativeFile;
        boolean isAppContext = "io.github.jalmetec.norsavan".equals(ctx.getPackageName());

        if (isAppContext) {
            try {
                Drawable d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ctx.getAssets(), path));
                if (d instanceof AnimatedImageDrawable) {
                    ((AnimatedImageDrawable) d).setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
                }
                return d;
            } catch (Throwable t) {
                logDiag("app decode err (" + path + "): " + t);
                return null;
            }
        }

        byte[] bytes = readModuleAssetBytes(ctx, path);
        if (bytes == null || bytes.length == 0) {
            logDiag("sysui asset bytes null: " + path);
            return null;
        }

        Context ec = sHostAppContext != null ? sHostAppContext : ctx;
        try {
            File cacheDir = new File(ec.getCacheDir(), "norsavan_packs");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            // This cache name is keyed by pack id plus relative file and size, e.g.
            // gpt_idle.webp_5000, which is a different name from the one loadRawAssetDrawable uses
            // for the same asset.
            File tmp = new File(cacheDir, (pack.id + "_" + relativeFile + "_" + bytes.length).replace('/', '_'));
            if (!tmp.exists() || tmp.length() != bytes.length) {
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(bytes);
                }
            }
            Drawable d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(tmp));
            if (d instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) d).setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE);
            }
            logDiag("loaded anim ok: " + path + " -> " + d.getClass().getSimpleName() +
                    " (" + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() + ")");
            return d;
        } catch (Throwable t) {
            // The bytes are still in memory, so the fallback decodes them directly without
            // touching the cache file.
            logDiag("sysui ImageDecoder(File) err (" + path + "): " + t + ", trying Bitmap fallback");
            try {
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bmp != null) {
                    return new BitmapDrawable(ec.getResources(), bmp);
                }
            } catch (Throwable ignored) {}
            return null;
        }
    }

    /**
     * Tries the module's resources through the package manager first, then a package context
     * created for the module; null if both fail.
     */
    private static AssetManager resolveModuleAssetManager(Context ctx) {
        Context effectiveCtx = sHostAppContext != null ? sHostAppContext : ctx;
        if (effectiveCtx == null) return null;
        try {
            Resources res = effectiveCtx.getPackageManager()
                .getResourcesForApplication("io.github.jalmetec.norsavan");
            return res.getAssets();
        } catch (Throwable t) {
            logDiag("getResourcesForApplication err: " + t);
        }
        // Reached only when the first lookup threw.
        try {
            Context moduleCtx = effectiveCtx.createPackageContext("io.github.jalmetec.norsavan",
                Context.CONTEXT_IGNORE_SECURITY);
            return moduleCtx.getAssets();
        } catch (Throwable t) {
            logDiag("createPackageContext err: " + t);
        }
        return null;
    }

    /**
     * Each tier is tried only if the one before it failed or found nothing, and every failure is
     * logged rather than thrown.
     */
    private static byte[] readModuleAssetBytes(Context ctx, String relativeAssetPath) {
        // Tier 0: the module's own AssetManager
        AssetManager viaApkMgr = resolveModuleAssetManager(ctx);
        if (viaApkMgr != null) {
            try (InputStream in = viaApkMgr.open(relativeAssetPath)) {
                return readAllBytes(in);
            } catch (Throwable t) {
                logDiag("Tier0 AssetManager err (" + relativeAssetPath + "): " + t);
            }
        }

        // Tier 1: resources of this class's loader
        String zipEntryName = "assets/" + relativeAssetPath;
        try {
            ClassLoader cl = CharacterPackManager.class.getClassLoader();
            if (cl != null) {
                try (InputStream in = cl.getResourceAsStream(zipEntryName)) {
                    if (in != null) {
                        return readAllBytes(in);
                    }
                }
            }
        } catch (Throwable t) {
            logDiag("Tier1 ClassLoader err (" + relativeAssetPath + "): " + t);
        }

        // Tier 2: read the entry straight from the module APK
        String apkPath = resolveModuleApkPath(ctx);
        if (apkPath != null) {
            try (ZipFile zf = new ZipFile(apkPath)) {
                ZipEntry entry = zf.getEntry(zipEntryName);
                // A missing zip entry ends the search with null at once.
                if (entry == null) return null;
                try (InputStream in = zf.getInputStream(entry)) {
                    return readAllBytes(in);
                }
            } catch (Throwable t) {
                logDiag("Tier2 ZipFile err (" + relativeAssetPath + ", apk=" + apkPath + "): " + t);
            }
        }
        return null;
    }

    /**
     * Collects pack directories from entry names first, then parses each manifest. The seen set is
     * shared with the caller, so a pack already listed is skipped.
     */
    private static void loadPacksFromApkZip(String apkPath, List<CharacterPack> result, Set<String> seen) {
        try (ZipFile zf = new ZipFile(apkPath)) {
            Set<String> packIds = new LinkedHashSet<>();
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                String name = e.getName();
                if (!name.startsWith("assets/packs/") || !name.endsWith("/pack.json")) continue;
                // Strips the assets/ prefix and the /pack.json suffix, e.g.
                // assets/packs/kimi/pack.json gives packs/kimi, the same form used as basePath.
                String dir = name.substring("assets/".length(), name.length() - "/pack.json".length());
                packIds.add(dir);
            }
            for (String packDir : packIds) {
                ZipEntry je = zf.getEntry("assets/" + packDir + "/pack.json");
                if (je == null) continue;
                try (InputStream in = zf.getInputStream(je)) {
                    String json = new String(readAllBytes(in), StandardCharsets.UTF_8);
                    CharacterPack p = parsePackJson(json);
                    if (p != null && seen.add(p.id)) {
                        p.basePath = packDir;
                        result.add(p);
                    }
                }
            }
        } catch (Throwable t) {
            logDiag("loadPacksFromApkZip err: " + t);
        }
    }

    /**
     * Returns null for a missing, unreadable or rejected manifest, so callers just skip the
     * directory.
     */
    private static CharacterPack loadPackFromAssets(AssetManager am, String dir) {
        try (InputStream in = am.open(dir + "/pack.json")) {
            CharacterPack p = parsePackJson(new String(readAllBytes(in), StandardCharsets.UTF_8));
            if (p != null) p.basePath = dir;
            return p;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A missing top-level id, or any action without an id, throws and rejects the whole pack.
     * Optional fields default to the id, the name or fixed values.
     */
    private static CharacterPack parsePackJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            CharacterPack p = new CharacterPack();
            p.id = o.getString("id");
            p.name = o.optString("name", p.id);
            p.roleId = o.optString("roleId", p.id);
            p.roleName = o.optString("roleName", p.name);
            // roleId defaults to id and roleName to name, so a pack without role data groups alone
            // in groupPacksByRole.
            p.skinName = o.optString("skinName", "原版");
            p.author = o.optString("author", "");
            p.isChoreoPack = o.optBoolean("isChoreoPack", true);
            JSONArray arr = o.optJSONArray("actions");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject a = arr.getJSONObject(i);
                    ActionSpec spec = new ActionSpec();
                    spec.id = a.getString("id");
                    spec.label = a.optString("label", spec.id);
                    spec.desc = a.optString("desc", "");
                    spec.choreography = a.optString("choreography", "HD_CAMERA_LIFT");
                    spec.entryAsset = a.optString("entryAsset", "");
                    spec.mainAsset = a.optString("mainAsset", "");
                    JSONArray positions = a.optJSONArray("allowedPositions");
                    if (positions != null) {
                        for (int j = 0; j < positions.length(); j++) {
                            spec.allowedPositions.add(positions.getString(j));
                        }
                    }
                    p.actions.add(spec);
                }
            }
            // A manifest without any actions is treated as invalid, which guarantees every
            // returned pack has at least one action.
            return p.actions.isEmpty() ? null : p;
        } catch (Throwable t) {
            logDiag("parsePackJson err: " + t);
            return null;
        }
    }

    /**
     * Reads until the stream ends and leaves closing to the caller's try-with-resources.
     */
    private static byte[] readAllBytes(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        // read returns -1 at end of stream; with a non-empty buffer it never returns 0 before
        // then.
        while ((r = in.read(buf)) > 0) {
            bo.write(buf, 0, r);
        }
        return bo.toByteArray();
    }
}
