/*
 * Drives the app from the Wi-Fi list into the main screen and its file browser popup, over a fake
 * camera card held in a temporary folder named by the realcam.sdcard property. One test browses
 * folders and files, checks icons and failure toasts, shows a photo and closes the popup. The
 * other plays the two readable videos in turn, pausing, jumping forward and waiting for the
 * end-of-list dialog. Activities opened through open are kept in opened and destroyed in reverse
 * after each test. await polls while running the main looper, since listing and playback finish on
 * other threads.
 */
package com.normelor.receive;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.maiheng.rearcamera.R;
import com.normelor.RealCam;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** From the app's start: the camera's card browsed, its videos played, its photo shown. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFilesTest {
    /**
     * A new card folder is made for each test and removed after it.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    /**
     * Held in start order so cleanUp can destroy the most recent first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private Activity main;
    private File jpg;

    @Before
    public void makeCard() throws Exception {
        // 100MEDIA: 0 unreadable video, 1 video of 12 s, 2 photo, 3 video of 2 s (the last), 4 text
        File a = card.newFolder("100MEDIA");
        // Left empty, so the top-level listing has two folders.
        card.newFolder("200MEDIA");
        // A zero-length file serves as the unreadable video at position 0.
        new File(a, "CAM0000.MP4").createNewFile();
        byte[] clip = Files.readAllBytes(new File("stubs/card/100MEDIA/CAM0001.MP4").toPath());
        // The same clip appended four times, back to back, makes the 12 s video.
        for (int i = 0; i < 4; i++) {
            Files.write(new File(a, "CAM0001.MP4").toPath(), clip, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        jpg = new File(a, "CAM0002.JPG");
        // Stub names differ from card names: the stub photo becomes CAM0002.JPG, and the 200MEDIA
        // stub video becomes CAM0003.MP4.
        Files.copy(new File("stubs/card/100MEDIA/CAM0003.JPG").toPath(), jpg.toPath());
        Files.copy(new File("stubs/card/200MEDIA/CAM0004.MP4").toPath(), new File(a, "CAM0003.MP4").toPath());
        Files.write(new File(a, "NOTE.TXT").toPath(), "note".getBytes());
        // The app reads this property for the card root; cleanUp clears it, so it does not leak
        // into other tests.
        System.setProperty("realcam.sdcard", card.getRoot().getPath());
    }

    @After
    public void cleanUp() {
        // Reverse order destroys the playback or viewer screens before the main screen and the
        // list that started them.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        // The native library is released even if a test failed partway.
        RealCam.libUninit();
        System.clearProperty("realcam.sdcard");
    }

    @Test
    public void browseCardAndShowPhoto() throws Exception {
        GridView grid = openFileBrowser();
        // Positions 0 and 1 are 100MEDIA and 200MEDIA.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("200MEDIA", nameAndIcon(grid, 1, R.drawable.ic_menu_folder_w));
        // Position 2 lies past the two folders, which must give the switch-failure toast.
        grid.performItemClick(null, 2, 2);
        awaitToast(R.string.Switch_file_folder_fail);

        // Entering 100MEDIA lists it in the background, so the count of 5 is awaited.
        grid.performItemClick(null, 0, 0);
        await(10000, "files listed", () -> grid.getAdapter().getCount() == 5);
        assertEquals("CAM0001.MP4", nameAndIcon(grid, 1, R.drawable.def_video_img));
        assertEquals("CAM0002.JPG", nameAndIcon(grid, 2, R.drawable.def_photo_img));
        // The text file is shown with the folder icon.
        assertEquals("NOTE.TXT", nameAndIcon(grid, 4, R.drawable.ic_menu_folder_w));
        // Tapping the text file starts nothing; then the empty video must fail with a toast, open
        // no player and set the static library-closed flag.
        grid.performItemClick(null, 4, 4);
        grid.performItemClick(null, 0, 0);
        awaitToast(R.string.Start_play_device_false);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(NewMainActivity.mIsCloseJNILibrary);

        // Position 2 is the photo, which must start ImageActivity.
        grid.performItemClick(null, 2, 2);
        ActivityController<ImageActivity> photo =
                Robolectric.buildActivity(ImageActivity.class, awaitStarted(ImageActivity.class)).setup();
        ImageView view = photo.get().findViewById(R.id.iv_photo);
        await(10000, "photo shown", () -> view.getDrawable() instanceof BitmapDrawable);
        byte[] shot = Files.readAllBytes(jpg.toPath());
        // The viewer must show exactly what decoding the file's bytes gives.
        assertTrue(((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeByteArray(shot, 0, shot.length)));
        photo.pause().stop().destroy();
        // With the viewer gone, a pause command must return false, meaning no playback is left
        // running.
        assertFalse("play stopped", RealCam.devicePlayControl(RealCam.UI_TXPLY_JMPPAUSE, 0));

        // The grid's parent is the popup's content, which holds the title buttons.
        View popup = (View) grid.getParent();
        // The left title button goes back up to the two-folder listing.
        popup.findViewById(R.id.ivTitleLeft).performClick();
        await(10000, "back to folders", () -> grid.getAdapter().getCount() == 2);
        popup.findViewById(R.id.ivTitleRight).performClick();
        idle();
        // Idling first lets the dismissal queued by the right title button run.
        assertFalse(popup.isAttachedToWindow());
    }

    @Test
    public void playVideosToTheEnd() throws Exception {
        GridView grid = openFileBrowser();
        grid.performItemClick(null, 0, 0);
        await(10000, "files listed", () -> grid.getAdapter().getCount() == 5);
        // Position 1 is the 12 s video; this first player is destroyed at once to check that
        // closing it stops playback.
        grid.performItemClick(null, 1, 1);
        openVideo();
        opened.remove(opened.size() - 1).pause().stop().destroy();
        assertFalse("play stopped", RealCam.devicePlayControl(RealCam.UI_TXPLY_JMPPAUSE, 0));

        grid.performItemClick(null, 1, 1);
        PlaybackActivity video = openVideo();
        TextView total = video.findViewById(R.id.total_time);
        TextView now = video.findViewById(R.id.now_time);
        SeekBar seek = video.findViewById(R.id.seek);
        ImageView play = video.findViewById(R.id.play_btn);
        assertEquals("00:00:12", total.getText().toString());
        // The seek bar counts whole seconds, so a 12 s video gives a maximum of 12.
        assertEquals(12, seek.getMax());
        await(10000, "position follows", () -> seek.getProgress() >= 1);
        // Pausing swaps the button to the play icon.
        play.performClick();
        assertEquals(R.drawable.ic_play, shadowOf(play.getBackground()).getCreatedFromResId());
        // The sleep and idle let any position update already queued land before the paused value
        // is taken.
        Thread.sleep(100);
        idle();
        int at = seek.getProgress();
        // The current time carries a trailing slash: at 3 this reads "00:00:03/".
        assertEquals(String.format("00:00:%02d/", at), now.getText().toString());
        // For 1.2 s of running the looper, a paused player must not move the seek bar.
        long end = System.currentTimeMillis() + 1200;
        while (System.currentTimeMillis() < end) {
            idle();
            assertEquals("paused", at, seek.getProgress());
        }
        // Resuming swaps the button back to the stop icon.
        play.performClick();
        assertEquals(R.drawable.ic_stop, shadowOf(play.getBackground()).getCreatedFromResId());
        View forward = video.findViewById(R.id.iv_forward);
        forward.performClick();
        forward.performClick();
        // 10 s forward ends the 12 s video; without the jump it would play 10 s more
        await(5000, "jump, then next video", () -> "00:00:02".equals(total.getText().toString()));
        // The next video is the 2 s CAM0003.MP4, and the all-played dialog must not appear before
        // it ends.
        assertEquals(2, seek.getMax());
        assertFalse(video.isAlertDialogShowing());
        await(10000, "all played", video::isAlertDialogShowing);
        assertEquals(video.getString(R.string.All_videos_are_played),
                shadowOf(video.mAlertDialog).getMessage().toString());
        // Progress stops at the second video's end, 2 of 2.
        assertEquals(2, seek.getProgress());
    }

    /**
     * Granting the location and storage permissions up front keeps permission prompts out of the
     * flow.
     */
    private GridView openFileBrowser() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // One saved network with a password, so the list has a single row that goes straight to
        // the main screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("NormeLorSetting", 0).edit()
                .putString("SSID_LIST", "[{\"NAME\":\"MH_CAM\",\"PWD\":\"12345678\"}]").commit();
        Activity list = open(Robolectric.buildActivity(WiFiListActivity.class));
        ListView rows = list.findViewById(R.id.lv_wifi);
        // getView builds a row view for position 0 to pass to the click.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        main = open(Robolectric.buildActivity(NewMainActivity.class, shadowOf(list).getNextStartedActivity()));
        main.findViewById(R.id.btn_file).performClick();
        idle();
        // The popup is held in a private field of the main screen, so it is read by reflection.
        Field field = NewMainActivity.class.getDeclaredField("mFileFolderPopWindow");
        field.setAccessible(true);
        FileFolderPopWindow popup = (FileFolderPopWindow) field.get(main);
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(R.id.gv_file_list);
    }

    private PlaybackActivity openVideo() throws Exception {
        return open(Robolectric.buildActivity(PlaybackActivity.class, awaitStarted(PlaybackActivity.class)));
    }

    private <T extends Activity> T open(ActivityController<T> controller) {
        opened.add(controller.setup());
        return controller.get();
    }

    private String nameAndIcon(GridView grid, int position, int icon) {
        View row = grid.getAdapter().getView(position, null, grid);
        ImageView image = row.findViewById(R.id.img_phone_file);
        assertEquals(icon, shadowOf(image.getBackground()).getCreatedFromResId());
        return ((TextView) row.findViewById(R.id.txt_file_name)).getText().toString();
    }

    /**
     * The one-element array lets the lambda keep the intent it took, since getNextStartedActivity
     * removes it from the queue.
     */
    private Intent awaitStarted(Class<?> cls) throws Exception {
        Intent[] started = new Intent[1];
        await(10000, cls.getSimpleName() + " started",
                () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        // While a player or viewer is starting, the library must not be marked closed.
        assertFalse(NewMainActivity.mIsCloseJNILibrary);
        return started[0];
    }

    private void awaitToast(int text) throws Exception {
        String expected = main.getString(text);
        await(10000, expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The deadline is checked only while the condition is false, so a condition met late still
     * passes; otherwise the test fails with what after ms milliseconds.
     */
    private static void await(long ms, String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, where results posted by background threads
        // arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
