/*
 * Builds a snapshot folder holding two PNG images, two JPG images and one text file, then opens
 * the album from the live view. It checks that only the four images appear, as square tiles three
 * to a row, and that each is listed with its path and size. Tapping a tile must open a preview of
 * the same bitmap, and the back controls must finish both screens. Once the folder is deleted, a
 * reopened album must show no tiles.
 */
package com.normelor.receive;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.maiheng.rearcamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The album, opened from the live view. */
@RunWith(RobolectricTestRunner.class)
public class BrowserPicActivityTest {

    @Test
    public void albumShowsSnapshots() throws Exception {
        File folder = new File(NewMainActivity.SNAPSHOT_PATH);
        folder.mkdirs();
        // The text file shares the folder with the images, so the album must filter by type to
        // reach the count of 4 checked below.
        new File(folder, "note.txt").createNewFile();
        for (int i = 0; i < 4; i++) {
            // Indexes 0 and 1 give 0.png and 1.png, and 2 and 3 give 2.JPG and 3.JPG, so the
            // listing must accept an upper-case extension too.
            try (FileOutputStream out = new FileOutputStream(new File(folder, i + (i < 2 ? ".png" : ".JPG")))) {
                // Widths 40 to 43 give each file different content.
                Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888)
                        .compress(i < 2 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        ActivityController<NewMainActivity> main = Robolectric.buildActivity(NewMainActivity.class).setup();

        Activity album = openAlbum(main.get());
        // The order of tiles returned by pictures is the order the positions in at are compared
        // in.
        List<View> pics = pictures(album.findViewById(R.id.rc_list));
        assertEquals(4, pics.size());
        int[][] at = new int[4][2];
        for (int i = 0; i < 4; i++) {
            assertEquals(pics.get(i).getWidth(), pics.get(i).getHeight());
            pics.get(i).getLocationInWindow(at[i]);
        }
        // each image listed with its path and its size in KB
        for (BrowserPicViewModel item : ((BrowserPicAdapter) field(album, "browserPicAdapter")).getData()) {
            File f = new File(item.getPicPath());
            assertEquals(folder, f.getParentFile());
            // Expected size text is kilobytes rounded to two places: a 2048-byte file gives 2048 /
            // 10.24 = 200, rounded 200, divided by 100.0 is 2.0, so "2.0kb".
            assertEquals(Math.round(f.length() / 10.24) / 100.0 + "kb", field(item, "picSize"));
        }
        // three to a row
        assertTrue(at[0][0] < at[2][0] && at[0][1] == at[2][1] && at[3][0] == at[0][0] && at[3][1] > at[0][1]);

        ((View) pics.get(1).getParent()).performClick();
        // Robolectric only records the start, so the preview is built by hand from the intent the
        // album sent.
        Activity preview = Robolectric.buildActivity(PreviewPhotoActivity.class,
                shadowOf(album).getNextStartedActivity()).setup().get();
        View photo = preview.findViewById(R.id.iv_preview_photo);
        // sameAs compares pixels, so the preview must show the tapped picture, not merely one of
        // the same size.
        assertTrue(bitmap(photo).sameAs(bitmap(pics.get(1))));
        photo.performClick();
        assertTrue(preview.isFinishing());
        album.findViewById(R.id.lin_back).performClick();
        assertTrue(album.isFinishing());

        // The album screens stay open, so deleting the files and then the folder tests that a
        // missing folder yields an empty album rather than a failure.
        for (File f : folder.listFiles()) {
            f.delete();
        }
        folder.delete();
        assertEquals(0, pictures(openAlbum(main.get()).findViewById(R.id.rc_list)).size());
        // The live view was only set up, so it is taken down in lifecycle order here.
        main.pause().stop().destroy();
    }

    /**
     * The button click records an intent, and building from it runs the album with the extras the
     * live view supplies.
     */
    private static Activity openAlbum(Activity main) {
        main.findViewById(R.id.btn_album).performClick();
        return Robolectric.buildActivity(BrowserPicActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * getDeclaredField searches only the object's own class, so name must be declared there and
     * not in a superclass.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static Bitmap bitmap(View view) {
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    /**
     * Depth-first walk in child order, so tiles come back in the order they sit in the list.
     */
    private static List<View> pictures(View view) {
        List<View> found = new ArrayList<>();
        if (view instanceof SquareImageView) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(pictures(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }
}
