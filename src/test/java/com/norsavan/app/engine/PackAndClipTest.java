/*
 * Robolectric tests for character packs, fluid clips and pet drawing, using the SystemUI context
 * that ModuleStart.startModule returns before each test, so packs come from the built module APK.
 * They cover pack listing, grouping and action choice, tolerance of broken pack files, WebP, MP4
 * and call clip loading, choreography drawing, and the classic pack's effect on halo brightness.
 * One test points CharacterPackManager at a temporary APK through its static module path.
 */
package com.norsavan.app.engine;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.norsavan.app.core.CameraGeometry;
import com.norsavan.app.core.HaloConfig;
import com.norsavan.app.xposed.ModuleStart;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Packs, clips and drawing, read from the built module APK from SystemUI as the module does. */
@RunWith(RobolectricTestRunner.class)
public class PackAndClipTest {

    /**
     * Each choreography named here must load its assets and draw something in
     * everyChoreographyFindsItsSpritesAndDraws.
     */
    private static final String[] CHOREOGRAPHIES = {"HD_CAMERA_LIFT", "HD_RIGHT_FLOAT", "HD_SIDE_SIGNATURE",
            "HD_SWIM_GLIDE", "HD_BOTTOM_SEARCH", "HD_TOP_DROP", "HD_TOP_SWIM_DROP", "MINI_SPRINT_CARRY",
            "CAT_POUNCE", "MINI_HOP_CATCH"};

    private Context sysui;

    @Before
    public void start() throws Throwable {
        sysui = ModuleStart.startModule();
    }

    /**
     * findPack can hand back a different pack than asked for, as the broken-pack test shows, so
     * the id is checked before use.
     */
    private CharacterPackManager.CharacterPack pack(String id) {
        CharacterPackManager.CharacterPack p = CharacterPackManager.findPack(sysui, null, id);
        assertEquals(id, p.id);
        return p;
    }

    @Test
    public void packsFromModuleApkGroupByRoleAndPickActions() {
        // Groups come back with gemini first, holding two skins, and classic second.
        List<CharacterPackManager.RoleGroup> groups =
                CharacterPackManager.groupPacksByRole(CharacterPackManager.listPacks(sysui, null));
        assertEquals("gemini", groups.get(0).roleId);
        assertEquals(2, groups.get(0).skins.size());
        assertEquals("classic", groups.get(1).roleId);

        CharacterPackManager.CharacterPack star = pack("gemini_star");
        // Asking for hd_top_drop at top_edge yields hd_top_swim_drop while the position is kept as
        // asked.
        CharacterPackManager.ResolvedPlayback pick =
                CharacterPackManager.pickPlaybackSelection(star, "top_edge", null, "hd_top_drop");
        assertEquals("hd_top_swim_drop", pick.action.id);
        assertEquals("top_edge", pick.position);
        // With fluid clips on, every action of the default pack has its clip.
        assertEquals(10, CharacterPackManager.findPackForCurrentEngine(sysui, new HaloConfig(), "gemini_star")
                .actions.size());
    }

    @Test
    public void brokenOrMissingPackJsonDropsOnlyThatPack() throws Exception {
        // The temporary APK is a zip with each pack at assets/packs/<id>/pack.json, except the
        // .webp entry stored as is: broken JSON, an avatar with no pack.json, an action without an
        // id, an empty action list, and one valid pack.
        File apk = File.createTempFile("module", ".apk");
        apk.deleteOnExit();
        String ok = "{\"id\":\"ok\",\"actions\":[{\"id\":\"hd_camera_lift\"}]}";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            String[][] files = {{"gemini_star", "{broken"}, {"gemini_magician/avatar.webp", ""},
                    {"no_action_id", "{\"id\":\"no_action_id\",\"actions\":[{}]}"},
                    {"no_actions", "{\"id\":\"no_actions\",\"actions\":[]}"}, {"ok", ok}};
            for (String[] f : files) {
                zip.putNextEntry(new ZipEntry("assets/packs/" + f[0]
                        + (f[0].endsWith(".webp") ? "" : "/pack.json")));
                zip.write(f[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        CharacterPackManager.setModuleApkPath(apk.getPath());
        List<CharacterPackManager.CharacterPack> packs = CharacterPackManager.listPacks(sysui, null);
        // Only the valid pack survives, and a lookup for the missing default pack falls back to
        // it.
        assertEquals(1, packs.size());
        assertEquals("ok", CharacterPackManager.findPack(sysui, null, "gemini_star").id);
    }

    @Test
    public void notifyClipFollowsItsWebpFrames() {
        // This clip decodes from WebP, so it has no MP4 decoder; the boundaries 599 to 0, 600 to 1
        // and 1000 to 2 mean frame 0 shows for 600 ms and frame 1 ends by 1000 ms of the 2000 ms
        // clip.
        FluidAnimClip clip = FluidAnimClip.loadNotify(sysui, pack("gemini_star"), "hd_camera_lift");
        assertNotNull(clip);
        assertNull(clip.mp4Decoder);
        assertEquals(2000, clip.totalMs);
        assertEquals(0, clip.findFrameIndexAt(599));
        assertEquals(1, clip.findFrameIndexAt(600));
        assertEquals(2, clip.findFrameIndexAt(1000));
        // Each pixel is read into an int at once, because the WebP decoder reuses one canvas
        // bitmap across calls; going back to frame 0 must erase and recompose it to match the
        // first read.
        int first = clip.getFrameBitmap(0).getPixel(30, 48);
        int last = clip.getFrameBitmap(2).getPixel(30, 48);
        assertNotEquals(first, last);
        assertEquals(first, clip.getFrameBitmap(0).getPixel(30, 48));
        assertEquals(48f, clip.findIconAtFrame(1).x, 0f);
        clip.release();
    }

    @Test
    public void missingTrackOrUnreadableClipGivesNoClip() {
        CharacterPackManager.CharacterPack star = pack("gemini_star");
        assertNull(FluidAnimClip.loadNotify(sysui, star, "no_such_action"));
        // One hundred bytes without a RIFF tag fail the WebP header check, and the MP4 decoder
        // returns null through its failure path or its zero width and height check.
        assertNull(WebpFrameDecoder.create(new byte[100]));
        assertNull(Mp4FrameDecoder.create(new byte[100], 3, 1000L));
    }

    @Test
    public void callClipLoadsForEachCallAction() {
        // Each call action must give an intro and a loop drawable with a 900 ms intro; an unknown
        // action gives no bundle.
        for (String action : new String[] {"call_peek", "call_handset", "call_dance"}) {
            FluidAnimClip.CallAnimBundle b = FluidAnimClip.loadCall(sysui, "gemini", action);
            assertNotNull(action, b);
            assertNotNull(action, b.introDrawable);
            assertNotNull(action, b.loopDrawable);
            assertEquals(900, b.introMs);
        }
        assertNull(FluidAnimClip.loadCall(sysui, "gemini", "call_missing"));
    }

    @Test
    public void everyChoreographyFindsItsSpritesAndDraws() {
        CharacterPackManager.CharacterPack star = pack("gemini_star");
        HaloConfig cfg = new HaloConfig();
        CameraGeometry geo = CameraGeometry.resolve(1080, 1200, null, 0, 0);
        PetChoreographyRenderer renderer = new PetChoreographyRenderer();
        for (String choreo : CHOREOGRAPHIES) {
            PetChoreographyRenderer.ChoreoAssets assets =
                    PetChoreographyRenderer.loadForChoreography(sysui, star, choreo);
            assertNotNull(choreo, assets);
            // The shared renderer has already drawn each earlier choreography, while the
            // comparison uses a fresh renderer.
            Bitmap frame = frame(renderer, assets, cfg, geo, choreo);
            assertTrue(choreo, drawn(frame));
            // A frame looks the same whatever the renderer drew before it.
            assertTrue(choreo, frame.sameAs(frame(new PetChoreographyRenderer(), assets, cfg, geo, choreo)));
        }
    }

    @Test
    public void classicPackLeavesTheHaloAsBright() {
        // The second view gets a copy made through a JSON round trip with mode 2, so the two views
        // do not share one config object.
        HaloConfig cfg = HaloConfig.fromJson("{\"packId\":\"classic\",\"actionId\":\"top_drop\",\"useFluidAnim\":false}");
        HaloRenderView withPet = previewView(cfg);
        cfg = HaloConfig.fromJson(cfg.toJson());
        cfg.mode = 2;
        HaloRenderView haloOnly = previewView(cfg);
        // Both views advance the same 1000 ms, so their frames are taken at the same point of the
        // animation.
        ModuleStart.advance(1_000);
        // The top of the first ring, away from the classic pet and its rope.
        CameraGeometry geo = CameraGeometry.resolve(540, 600, null, cfg.caseFit, cfg.fineRadiusNudge);
        // The sampled point is rounded from the ring centre minus its radius, at the ring's top
        // edge in the 540 by 600 preview.
        int x = Math.round(geo.cx1), y = Math.round(geo.cy1 - geo.ringRadius);
        assertEquals(previewFrame(haloOnly).getPixel(x, y), previewFrame(withPet).getPixel(x, y));
    }

    /**
     * The view is laid out at the same 540 by 600 size the bitmaps and geometry use.
     */
    private HaloRenderView previewView(HaloConfig cfg) {
        HaloRenderView view = new HaloRenderView(sysui);
        view.setConfig(cfg);
        view.layout(0, 0, 540, 600);
        view.setMiniPreviewMode(true);
        return view;
    }

    private static Bitmap previewFrame(HaloRenderView view) {
        Bitmap frame = Bitmap.createBitmap(540, 600, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(frame));
        return frame;
    }

    private static Bitmap frame(PetChoreographyRenderer renderer, PetChoreographyRenderer.ChoreoAssets assets,
                                HaloConfig cfg, CameraGeometry geo, String choreo) {
        Bitmap frame = Bitmap.createBitmap(540, 600, Bitmap.Config.ARGB_8888);
        renderer.draw(new Canvas(frame), assets, cfg, geo, "camera", choreo, 540, 600, 0.5f, 0.5f,
                0xFF22C55E, null, false);
        return frame;
    }

    /**
     * Samples every second pixel on both axes; any non-zero pixel counts as drawn, since a fresh
     * ARGB_8888 bitmap starts at zero.
     */
    static boolean drawn(Bitmap b) {
        for (int y = 0; y < b.getHeight(); y += 2) {
            for (int x = 0; x < b.getWidth(); x += 2) {
                if (b.getPixel(x, y) != 0) return true;
            }
        }
        return false;
    }
}
