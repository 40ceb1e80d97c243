/*
 * Exercises the profile, tester feedback and reading file channels, each of which opens a picker
 * activity for a result. A call first answers "(pending)". The test then calls onActivityResult
 * with the request code it saw and takes the late reply from host.replies, whose entries begin
 * with the channel name. Test images and files are written into the activity's cache directory.
 */
package com.beltadex.beltadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;

/** Jobs 9, 12 and 14: the profile picture, the tester feedback images and the reading file. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    static final String PROFILE = "com.beltadex.beltadex/profile";
    static final String FEEDBACK = "com.beltadex.beltadex/tester_feedback";
    static final String READING = "com.beltadex.beltadex/reading_file";

    private final AppHost host = new AppHost();
    /**
     * Filled in by start after launch, because the cache directory comes from the launched
     * activity.
     */
    private File dir;

    @Before
    public void start() {
        AppHost.restartProcess();
        host.launch();
        dir = host.activity.getCacheDir();
    }

    @Test
    public void aPickedAvatarIsCopiedIntoTheCache() throws IOException {
        File picked = image("picked.png", 40, 30);
        assertEquals("(pending)", host.answer(PROFILE, "pickAvatar", null));
        // The result below must carry this same code 7204 to reach the pending avatar call.
        assertEquals(7204, started().requestCode);
        assertEquals("! picker_busy: The image picker is already open.", host.answer(PROFILE, "pickAvatar", null));
        // -1 is RESULT_OK; the reply is the path of a copy under cache/profile_picker holding
        // exactly the picked bytes.
        host.activity.onActivityResult(7204, -1, new Intent().setData(Uri.fromFile(picked)));
        String path = unquote(host.replies.remove(0));
        assertTrue(path.startsWith(new File(dir, "profile_picker").getPath()));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(path).toPath()));

        host.answer(PROFILE, "pickAvatar", null);
        // 0 is RESULT_CANCELED, answered with null; substring drops the channel name and the space
        // after it.
        host.activity.onActivityResult(7204, 0, null);
        assertEquals("pickAvatar = null", host.replies.remove(0).substring(PROFILE.length() + 1));
    }

    @Test
    public void aCroppedAvatarBecomesA512SquareJpegOfAtMost256KiB() throws IOException {
        File crop = image("crop.png", 800, 600);
        String path = host.answer(PROFILE, "finalizeAvatar", Map.of("path", crop.getPath()));
        // Strips the leading `= "` (three characters) and the closing quote to leave the avatar's
        // path.
        File avatar = new File(path.substring(3, path.length() - 1));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (java.io.FileInputStream input = new java.io.FileInputStream(avatar)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // An 800 by 600 crop comes back as a 512 by 512 JPEG of at most 262144 bytes, which is 256
        // KiB.
        assertEquals(512, bounds.outWidth);
        assertEquals(512, bounds.outHeight);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertTrue(avatar.length() <= 262144);

        File outside = new File(host.activity.getFilesDir(), "crop.png");
        Files.copy(crop.toPath(), outside.toPath());
        // The same image copied into the files directory is refused, so only files inside the
        // cache are finalized.
        assertEquals("! avatar_finalize_failed: Only a cropped image inside the app cache may be finalized.",
                host.answer(PROFILE, "finalizeAvatar", Map.of("path", outside.getPath())));
        assertEquals("! invalid_avatar_path: The cropped profile image path is missing.", host.answer(PROFILE, "finalizeAvatar", Map.of("path", " ")));
    }

    @Test
    public void feedbackImagesComeBackAsPngsUpToTheChosenCount() throws IOException {
        // The pattern leaves the model free and pins platform, sdkInt 35, version name 0.1.0 and
        // version code 1.
        assertTrue(host.answer(FEEDBACK, "deviceFacts", null).matches("= \\{\"platform\":\"android\",\"model\":.*\"sdkInt\":35,\"appVersionName\":\"0.1.0\",\"appVersionCode\":1}"));
        // 6 is one above the allowed 5.
        assertEquals("! invalid_maximum_count: Tester feedback accepts between 1 and 5 selected images.", host.answer(FEEDBACK, "pickImages", Map.of("maximumCount", 6)));

        host.answer(FEEDBACK, "pickImages", Map.of("maximumCount", 3));
        assertEquals(7205, started().requestCode);
        host.activity.onActivityResult(7205, -1, pick(image("a.png", 40, 30), image("b.png", 8, 6)));
        // The reply is checked only after settle, since none has arrived when onActivityResult
        // returns.
        assertTrue("decoded off the main thread, answered later on it", host.replies.isEmpty());
        host.settle();
        String images = host.replies.remove(0);
        // Each image keeps its own size, and the display names are numbered in pick order, ending
        // in 1.png and 2.png.
        assertTrue(images, images.contains("\"byteCount\":") && images.contains("\"width\":40,\"height\":30,\"displayName\":\"\u56fe\u72471.png\"")
                && images.contains("\"width\":8,\"height\":6,\"displayName\":\"\u56fe\u72472.png\""));

        host.answer(FEEDBACK, "pickImages", Map.of("maximumCount", 3));
        File one = image("c.png", 4, 4);
        // The same file picked four times counts as four images, one more than the maximum of 3.
        host.activity.onActivityResult(7205, -1, pick(one, one, one, one));
        assertTrue(host.replies.remove(0).endsWith("! too_many_images: Select at most 3 images."));
    }

    @Test
    public void aReadingFileIsLoadedWithItsNameUpTo30MiB() throws IOException {
        File book = new File(dir, "book.txt");
        Files.writeString(book.toPath(), "Chapter 1");
        assertEquals("(pending)", host.answer(READING, "pickFile", null));
        ShadowActivity.IntentForResult picker = started();
        assertEquals(7206, picker.requestCode);
        // The picker is limited to exactly three MIME types.
        assertEquals(3, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
        assertEquals("! picker_busy: The file picker is already open.", host.answer(READING, "pickFile", null));
        host.activity.onActivityResult(7206, -1, new Intent().setData(Uri.fromFile(book)));
        host.settle();
        // "Chapter 1" is 9 bytes, and the reply shows the file name with the bytes rendered as "<9
        // bytes>".
        assertTrue(host.replies.remove(0).endsWith("= {\"name\":\"book.txt\",\"bytes\":\"<9 bytes>\"}"));

        File large = new File(dir, "large.epub");
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
            // 31457281 is 30 MiB (31457280) plus one byte, the smallest size that must be refused;
            // setLength gives the size without writing content.
            file.setLength(31457281);
        }
        host.answer(READING, "pickFile", null);
        host.activity.onActivityResult(7206, -1, new Intent().setData(Uri.fromFile(large)));
        host.settle();
        assertTrue(host.replies.remove(0).endsWith("! file_too_large: The selected file is larger than 30 MiB."));

        host.answer(READING, "pickFile", null);
        host.activity.onActivityResult(7206, 0, null);
        // A cancelled file pick is answered with null rather than an error.
        assertTrue(host.replies.remove(0).endsWith("= null"));
    }

    private ShadowActivity.IntentForResult started() {
        return shadowOf(host.activity).getNextStartedActivityForResult();
    }

    /**
     * Writes a solid-colour PNG of the given size into the cache directory and returns the file.
     */
    private File image(String name, int width, int height) throws IOException {
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return file;
    }

    /**
     * Builds a result like a multi-select picker's, as ClipData with one URI per file. files[0]
     * seeds the clip, so at least one file is needed.
     */
    private static Intent pick(File... files) {
        ClipData clip = ClipData.newRawUri("images", Uri.fromFile(files[0]));
        for (int index = 1; index < files.length; index++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[index])));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    /**
     * Takes the text between the first `= "` and the last character, which is the closing quote.
     */
    private static String unquote(String reply) {
        return reply.substring(reply.indexOf("= \"") + 3, reply.length() - 1);
    }
}
