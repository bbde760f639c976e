/*
 * Checks the editor's save path. done() after an edit must write a JPEG into a folder ending in
 * Util.ALBUM. It must also record the file's path in a content resolver insert and start
 * SaveActivity with that file as its data. When both album folders are blocked, it must show a
 * toast and start nothing. Async work runs inline, so every check sees the finished save.
 */
package com.norrilin.nameart.filter.effect;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;

import com.norrilin.nameart.filter.effect.other.Util;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Done saves the photo area as a JPEG and shows it. */
public class SaveTest extends EditorCase {

    @Before
    public void allowStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runnable::run makes each AsyncTask body run on the calling thread, so done() returns
        // only after the file is written and the next activity is queued.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Compares red, green and blue only, each within 23, because JPEG shifts colours: #F4D03F
     * (244, 208, 63) matches a pixel of (250, 200, 70).
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }

    @Test
    public void doneWritesTheFrameTextAndStickersAsAJpegAndShowsIt() {
        add(R.id.icsticker);
        drag(width / 2f, width / 2f, width / 4f, width / 4f);
        click(R.id.ictext);
        ((EditText) activity.findViewById(R.id.edtext)).setText("Anna");
        // The first done() ends the text edit; the second one below is the save.
        done();

        done();
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), shown.getComponent().getClassName());
        File saved = new File(shown.getData().getPath());
        assertTrue(saved.getParentFile().getPath().endsWith(File.separator + Util.ALBUM));
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(width, picture.getWidth());
        assertTrue(near(Color.parseColor("#F4D03F"), picture.getPixel(width / 40, width * 3 / 4)));
        // The sticker was dragged from the centre to (width/4, width/4), so its colour must show
        // at that point of the saved image.
        assertTrue(near(Color.parseColor("#E74C3C"), picture.getPixel(width / 4, width / 4)));
        int white = 0;
        for (int x = width / 2; x < width; x++) {
            white += near(Color.WHITE, picture.getPixel(x, width / 2)) ? 1 : 0;
        }
        assertTrue(white > 5);
        // _data is the MediaStore column that holds a file path, so the first insert must name the
        // saved file.
        assertEquals(saved.getPath(), shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString("_data"));

        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, shown).setup().get();
        ImageView ivsaved = (ImageView) save.findViewById(R.id.ivsaved);
        assertEquals(width, ((BitmapDrawable) ivsaved.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aFailedWriteShowsTheToastAndOpensNothing() throws Exception {
        // A plain file is created at each album path, one in shared Pictures and one in the app's
        // files folder, so neither path can become a directory and the write must fail.
        File[] albums = {new File(Environment.getExternalStorageDirectory(), "Pictures/" + Util.ALBUM),
                new File(activity.getFilesDir(), Util.ALBUM)};
        for (File album : albums) {
            album.getParentFile().mkdirs();
            album.createNewFile();
        }
        done();
        assertEquals("Couldn't save photo, error", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
