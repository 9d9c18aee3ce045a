/*
 * Drives the photo and video method channel end to end under Robolectric. Each test sends a call
 * through `call`, then acts as the camera app or the gallery user and checks the `Reply`. The
 * camera flows reach `TActivity` by reading the intent the plugin started and building that
 * activity. Gallery picks are fed straight to the listeners in the `SelectorConfig` singleton. The
 * two text shadows record every layout drawn into the static `drawn` list, which is emptied before
 * each test and after each `assertDrawn`. `pickerMayOpen` must run before each picker opens.
 */
package io.imgselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;


import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectorConfig;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import selectVideo.SelectMedia;
import selectVideo.SelectMediaType;
import testutil.StartedApp;

/**
 * Applies both recording shadows to every test in this class, so each `draw` of a `Layout` or a
 * `StaticLayout` lands in `ShadowTextLayout.drawn` instead of painting pixels.
 */
@Config(shadows = {FlutterNativeImgPluginTest.ShadowTextLayout.class, FlutterNativeImgPluginTest.ShadowTextStaticLayout.class})
public class FlutterNativeImgPluginTest extends StartedApp {
    // A full-string regex for a stamp of year, month, day, hours, minutes and seconds.
    // `assertDrawn` uses it with `String.matches`, so the whole drawn block must be the stamp and
    // nothing more.
    private static final String TIME = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}";
    private static final String CHANNEL = "com.ehs2.photo_select";
    private static final int BLUE = Color.rgb(0, 0, 200);

    /** The files in the gallery (MediaStore), read. */
    private List<byte[]> gallery() throws Exception {
        List<byte[]> pictures = new ArrayList<>();
        ContentResolver resolver = activity.getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Only the `_ID` column is read; each row's id is appended to the images URI to open that
        // item's bytes.
        try (Cursor cursor = resolver.query(images, new String[]{MediaStore.Images.Media._ID}, null, null, null)) {
            // A null cursor leaves the list empty rather than throwing.
            while (cursor != null && cursor.moveToNext()) {
                try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(images, cursor.getLong(0)))) {
                    pictures.add(in.readAllBytes());
                } catch (FileNotFoundException stillBeingWritten) {
                    // A row whose file cannot be opened yet still counts as an entry, as zero
                    // bytes. `handleWaterMarkDrawsTheLinesAndTheTimeToOutPath` polls until the
                    // first entry is non-empty.
                    pictures.add(new byte[0]);
                }
            }
        }
        return pictures;
    }

    // Pairs alternate arguments into a map, so `args("count", "3")` gives `{count=3}`. A later
    // duplicate key overwrites an earlier one. An odd number of arguments throws on the last
    // index, and a non-String key throws `ClassCastException`.
    private static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** A blue JPEG picture, 600 x 800. */
    private static void writePicture(File file) throws Exception {
        // The tests check that watermarked output keeps exactly these 600 x 800 dimensions.
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    private File picture(String name) throws Exception {
        // Starts the app lazily because the cache directory comes from `activity`. Tests that make
        // a picture before any call rely on this.
        if (activity == null) startApp();
        File file = new File(activity.getCacheDir(), name);
        writePicture(file);
        return file;
    }

    /**
     * The text blocks drawn on a canvas, in drawing order (the watermarks draw from the foot up).
     * Robolectric's default (legacy) graphics keep no drawn text in the pixels, and its native
     * graphics don't run on every platform, so the test reads the text layouts as they are drawn.
     */
    @Implements(Layout.class)
    public static class ShadowTextLayout {
        /**
         * The list is synchronized because the watermark calls answer later and are waited on with
         * `waitFor`, so drawing may happen off the test thread.
         */
        static final List<String> drawn = Collections.synchronizedList(new ArrayList<>());
        /**
         * Robolectric injects the real `Layout` being drawn, which is where its text is read from.
         */
        @RealObject
        Layout layout;

        @Implementation
        protected void draw(android.graphics.Canvas canvas) {
            // Replaces `draw` entirely: nothing reaches the canvas, and only the layout's text is
            // recorded.
            drawn.add(layout.getText().toString());
        }
    }

    /** The watermarks' layouts (their own shadow keeps only old SDKs' line breaking). */
    @Implements(StaticLayout.class)
    public static class ShadowTextStaticLayout extends ShadowTextLayout {
    }

    @Before
    public void forgetDrawnText() {
        // `drawn` is static, so without this, text from an earlier test would count toward the
        // next test's assertions.
        ShadowTextLayout.drawn.clear();
    }

    /** Asserts the drawn text blocks, from the foot up; TIME matches the time stamp. */
    private static void assertDrawn(String... fromTheFoot) {
        List<String> drawn = new ArrayList<>(ShadowTextLayout.drawn);
        // The count must match exactly. The failure message is the whole list, so a mismatch shows
        // every block that was drawn.
        assertEquals(drawn.toString(), fromTheFoot.length, drawn.size());
        for (int i = 0; i < fromTheFoot.length; i++) {
            // Each expected entry is used as a regex, so plain text such as an address must
            // contain no regex metacharacters to match itself.
            assertTrue(drawn.get(i), drawn.get(i).matches(fromTheFoot[i]));
        }
        // Clearing here lets a second `assertDrawn` in the same test see only the draws made since
        // the first.
        ShadowTextLayout.drawn.clear();
    }

    /** A picture of that size at path. */
    private static void assertPicture(String path, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // `decodeFile` gives null for a missing or undecodable file, which fails here with the
        // path in the message.
        assertNotNull("a picture at " + path, bitmap);
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static void waitFor(Reply reply) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about 5 s in all. It idles the main looper each round so
        // answers posted there get delivered.
        for (int i = 0; i < 200 && !reply.answered; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("answered", reply.answered);
    }

    /** PictureSelector ignores a second picker opened within 600 ms of the last (by a static clock). */
    private static void pickerMayOpen() throws Exception {
        Field last = DoubleUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // A time far in the past, so the gap to the SDK's current clock reading is well over the
        // 600 ms window.
        last.setLong(null, -1_000_000L);
    }

    /** The TActivity the plugin started for the call, created from its intent. */
    private TActivity startedTActivity() {
        // Takes the next intent the host activity started for a result. It must name `TActivity`
        // with request code 12030.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(12030, started.requestCode);
        // `setup()` runs create, start and resume, which is where `TActivity` launches the camera
        // or asks for the permission.
        return Robolectric.buildActivity(TActivity.class, started.intent).setup().get();
    }

    @Test
    public void takePhotoAsksTheCameraAppAndAnswersTheWatermarkedPhoto() throws Exception {
        startApp();
        // With the camera permission granted, `TActivity` goes straight to the capture intent
        // instead of asking for it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Reply reply = call(CHANNEL, "takePhoto", args("count", "1", "adress", "北京市朝阳区", "realName", "张三"));
        TActivity picker = startedTActivity();

        // the camera app: writes its photo to the uri it was handed, then returns OK
        ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The URI the plugin handed to the camera; the photo must be written there for the plugin
        // to find it.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = picture("shot.jpg");
        // Writes the JPEG through the content resolver in "w" mode, as a real camera app would.
        try (ParcelFileDescriptor pfd = picker.getContentResolver().openFileDescriptor(output, "w");
             FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
            out.write(Files.readAllBytes(shot.toPath()));
        }
        // Nothing is answered until the camera's result comes back.
        assertFalse(reply.answered);
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);

        List<?> paths = (List<?>) reply.value;
        assertEquals(1, paths.size());
        String path = (String) paths.get(0);
        assertTrue(path.endsWith(".jpg"));
        // Drawn from the foot up: the time stamp first, then the "adress" value, then the
        // "realName" value.
        assertDrawn(TIME, "北京市朝阳区", "张三");
        assertPicture(path, 600, 800);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aRefusedCameraOrACancelledShotAnswersAnEmptyList() throws Exception {
        startApp();
        Reply refused = call(CHANNEL, "takePhoto", args("count", "1", "adress", "a"));
        TActivity picker = startedTActivity();
        // Without the permission, the first thing `TActivity` starts is the system permission
        // request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(picker).getNextStartedActivityForResult().intent.getAction());
        // The grant result -1 is `PERMISSION_DENIED`.
        picker.onRequestPermissionsResult(shadowOf(picker).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        // A refusal answers an empty list rather than an error, and `TActivity` finishes.
        assertEquals(new ArrayList<>(), refused.value);
        assertTrue(picker.isFinishing());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Reply cancelled = call(CHANNEL, "takePhoto", args("count", "1"));
        picker = startedTActivity();
        ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
        // A cancelled shot answers an empty list, just as a refused camera does.
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(new ArrayList<>(), cancelled.value);
    }

    @Test
    public void selectPicOpensTheGalleryForUpToCountPicturesAndAnswersTheirPaths() throws Exception {
        pickerMayOpen();
        Reply reply = call(CHANNEL, "selectPic", args("count", "3", "adress", "a"));
        TActivity picker = startedTActivity();
        SelectorConfig config = SelectorProviders.getInstance().getSelectorConfig();
        // The string "3" from the arguments becomes `maxSelectNum` 3, and the mode is images only.
        assertEquals(SelectMimeType.ofImage(), config.chooseMode);
        assertEquals(3, config.maxSelectNum);

        // the gallery user picks two pictures; the SDK hands them, copied to the sandbox, to the listener
        ArrayList<LocalMedia> picked = new ArrayList<>();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            LocalMedia media = LocalMedia.generateLocalMedia(picker, picture(name).getAbsolutePath());
            media.setSandboxPath(picture("sandbox_" + name).getAbsolutePath());
            picked.add(media);
        }
        // Calls the result listener directly instead of going through the gallery UI; the picks
        // are in the order given.
        config.onResultCallListener.onResult(picked);
        // The answer lists the sandbox copies, in pick order, not the original file paths.
        assertEquals(Arrays.asList(picked.get(0).getSandboxPath(), picked.get(1).getSandboxPath()), reply.value);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void fetchOneVideoAndCoverOpensTheMp4PickerAndAnswersTheVideoAndItsCover() throws Exception {
        pickerMayOpen();
        call(CHANNEL, "fetchOneVideoAndCover", args());
        SelectorConfig config = SelectorProviders.getInstance().getSelectorConfig();
        // With no arguments the limits default to 5*60*1000 = 300000 and 100 MiB = 104857600
        // bytes.
        assertEquals(5 * 60 * 1000, config.filterVideoMaxSecond);
        assertEquals(100L * 1024 * 1024, config.selectMaxFileSize);

        // A second open so soon after the first would otherwise be ignored by the SDK.
        pickerMayOpen();
        Reply reply = call(CHANNEL, "fetchOneVideoAndCover", args("size", "20", "duration", "3"));
        config = SelectorProviders.getInstance().getSelectorConfig();
        assertEquals(SelectMimeType.ofVideo(), config.chooseMode);
        assertEquals(1, config.maxSelectNum);
        // "duration" is in minutes: "3" gives 3*60*1000 = 180000. "size" is in MiB: "20" gives
        // 20971520.
        assertEquals(180 * 1000, config.filterVideoMaxSecond);
        assertEquals(20L * 1024 * 1024, config.selectMaxFileSize);

        // the gallery user: a .mov is filtered out, an mp4 of 15 min 30 s is picked
        File video = new File(activity.getCacheDir(), "clip.mp4");
        // An empty file is enough, because the filter and the cover read only the path and the
        // shadowed retriever.
        new FileOutputStream(video).close();
        LocalMedia mov = LocalMedia.generateLocalMedia(video.getAbsolutePath(), "video/quicktime");
        LocalMedia mp4 = LocalMedia.generateLocalMedia(video.getAbsolutePath(), "video/mp4");
        // 930000 ms is 15 min 30 s, which the answer reports as "00:15:30".
        mp4.setDuration(930000);
        // `true` means the item is filtered out. The .mov is rejected by its MIME type and the mp4
        // is kept.
        assertTrue(config.onSelectFilterListener.onSelectFilter(mov));
        assertFalse(config.onSelectFilterListener.onSelectFilter(mp4));

        // the SDK asks for the cover, then hands the result to the listener
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Gives the shadowed `MediaMetadataRetriever` a frame at time 0 for this path, so
        // extracting a cover succeeds.
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), 0, frame);
        String[] cover = new String[1];
        config.onVideoThumbnailEventListener.onVideoThumbnail(activity, video.getAbsolutePath(), (key, value) -> cover[0] = value);
        // The cover path arrives through the callback after background work, so the loop polls for
        // up to about 5 s.
        for (int i = 0; i < 200 && cover[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(BitmapFactory.decodeFile(cover[0]));
        mp4.setVideoThumbnailPath(cover[0]);
        config.onResultCallListener.onResult(new ArrayList<>(Arrays.asList(mp4)));

        Map<?, ?> answer = (Map<?, ?>) reply.value;
        assertEquals(video.getAbsolutePath(), answer.get("videoUrl"));
        assertEquals(cover[0], answer.get("imgUrl"));
        assertEquals("video/mp4", answer.get("mediaTypeMsg"));
        // The duration in milliseconds is formatted as hours, minutes and seconds: 930000 gives
        // 00:15:30.
        assertEquals("00:15:30", answer.get("videoDuration"));
    }

    @Test
    public void severalPickedVideosAnswerAMapEachWithItsOwnCover() throws Exception {
        startApp();
        pickerMayOpen();
        Reply reply = new Reply();
        // Building `SelectMedia` opens the picker and installs the listeners in the
        // `SelectorConfig` singleton that the next line calls.
        new SelectMedia(reply, activity, SelectMediaType.TYPE_VIDEO, 2, 300, 1024);
        LocalMedia first = LocalMedia.generateLocalMedia("/v/a.mp4", "video/mp4");
        first.setVideoThumbnailPath("/v/a.jpg");
        LocalMedia second = LocalMedia.generateLocalMedia("/v/b.mp4", "video/mp4");
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(new ArrayList<>(Arrays.asList(first, second)));

        // Two picked videos answer a list of maps in pick order, where the single mp4 above
        // answered one map.
        List<?> answer = (List<?>) reply.value;
        assertEquals(2, answer.size());
        assertEquals("/v/a.jpg", ((Map<?, ?>) answer.get(0)).get("imgUrl"));
        assertEquals("/v/b.mp4", ((Map<?, ?>) answer.get(1)).get("videoUrl"));
        // A video with no thumbnail path gets a null "imgUrl" rather than a missing entry.
        assertNull(((Map<?, ?>) answer.get(1)).get("imgUrl"));
    }

    @Test
    public void theCameraRecordsForOnlyVideoAndShootsForOnlyImage() throws Exception {
        startApp();
        pickerMayOpen();
        // `ONLY_VIDEO` configures the selector for video, and `ONLY_IMAGE` below configures it for
        // images.
        new SelectMedia(new Reply(), activity, SelectMediaType.ONLY_VIDEO, 1, 60, 0);
        assertEquals(SelectMimeType.ofVideo(), SelectorProviders.getInstance().getSelectorConfig().chooseMode);
        pickerMayOpen();
        new SelectMedia(new Reply(), activity, SelectMediaType.ONLY_IMAGE, 1, 60, 0);
        assertEquals(SelectMimeType.ofImage(), SelectorProviders.getInstance().getSelectorConfig().chooseMode);
    }

    @Test
    public void leavingTheGalleryOrTheCameraWithoutAPickAnswersAnEmptyMap() throws Exception {
        pickerMayOpen();
        Reply gallery = call(CHANNEL, "fetchOneVideoAndCover", args());
        // Cancelling answers an empty map, which differs from the empty list that the photo calls
        // give.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onCancel();
        assertEquals(new HashMap<>(), gallery.value);

        pickerMayOpen();
        Reply camera = new Reply();
        new SelectMedia(camera, activity, SelectMediaType.ONLY_VIDEO, 1, 60, 0);
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onCancel();
        assertEquals(new HashMap<>(), camera.value);
    }

    @Test
    public void addWatermarkRewritesThePictureWithTimeAndAddressAtItsFoot() throws Exception {
        File site = picture("site.jpg");
        // Setting the timestamp to 0 lets the later `lastModified() > 0` prove that the file was
        // rewritten in place.
        site.setLastModified(0);
        String path = site.getAbsolutePath();
        Reply reply = call(CHANNEL, "addWatermark", args("adress", "北京市朝阳区", "filePath", path));
        // The answer is the same path that was passed in.
        assertEquals(path, reply.value);
        assertDrawn(TIME, "北京市朝阳区");
        assertTrue("rewritten", site.lastModified() > 0);
        assertPicture(path, 600, 800);

        // A path with no file behind it is answered with error code "error".
        Reply notAPicture = call(CHANNEL, "addWatermark", args("adress", "a", "filePath", new File(activity.getCacheDir(), "none.jpg").getPath()));
        assertEquals("error", notAPicture.errorCode);
    }

    @Test
    public void handleWaterMarkDrawsTheLinesAndTheTimeToOutPath() throws Exception {
        String path = picture("in.jpg").getAbsolutePath();
        String outPath = new File(activity.getCacheDir(), "out.jpg").getAbsolutePath();
        // "text" is a JSON array of strings, one drawn block per entry.
        Reply reply = call(CHANNEL, "handleWaterMark", args("path", path, "outPath", outPath, "text", "[\"检查项：消防通道\",\"检查人：张三\"]"));
        waitFor(reply);
        assertEquals(outPath, reply.value);
        // From the foot up: the stamp, then the array's last entry, then its first. The lines are
        // drawn in reverse array order.
        assertDrawn(TIME, "检查人：张三", "检查项：消防通道");
        assertPicture(outPath, 600, 800);
        // a copy goes to the gallery
        List<byte[]> gallery = gallery();
        // Polls for up to about 5 s until the gallery has a first entry whose bytes are readable.
        for (int i = 0; i < 200 && (gallery.isEmpty() || gallery.get(0).length == 0); i++) {
            Thread.sleep(25);
            gallery = gallery();
        }
        assertEquals(1, gallery.size());
        assertNotNull(BitmapFactory.decodeByteArray(gallery.get(0), 0, gallery.get(0).length));

        // an empty array writes nothing; with no outPath the answer is a file in the cache directory
        Reply empty = call(CHANNEL, "handleWaterMark", args("path", path, "text", "[]"));
        waitFor(empty);
        // Nothing is drawn, not even the time stamp.
        assertDrawn();
        File answered = new File((String) empty.value);
        // The answer still names a file in the cache directory, but no file is written there.
        assertEquals(activity.getCacheDir(), answered.getParentFile());
        assertFalse(answered.exists());
    }

    @Test
    public void handleSingInOutWaterMarkWritesOutPathAndTheGalleryOnlyWhenAsked() throws Exception {
        String path = picture("sign.jpg").getAbsolutePath();
        String kept = new File(activity.getCacheDir(), "kept.jpg").getAbsolutePath();
        // `saveToAlbum` false keeps the output out of the gallery.
        Reply reply = call(CHANNEL, "handleSingInOutWaterMark", args("path", path, "outPath", kept, "text", "[\"签到\"]", "saveToAlbum", false));
        waitFor(reply);
        assertEquals(kept, reply.value);
        assertDrawn(TIME, "签到");
        assertPicture(kept, 600, 800);
        assertEquals(0, gallery().size());

        String shared = new File(activity.getCacheDir(), "shared.jpg").getAbsolutePath();
        // With `saveToAlbum` left out, the output also goes to the gallery.
        reply = call(CHANNEL, "handleSingInOutWaterMark", args("path", path, "outPath", shared, "text", "[\"签退\"]"));
        waitFor(reply);
        assertTrue(new File(shared).isFile());
        List<byte[]> gallery = gallery();
        assertEquals(1, gallery.size());
        // The gallery copy is byte for byte the file written at `outPath`.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(shared).toPath()), gallery.get(0)));
    }
}
