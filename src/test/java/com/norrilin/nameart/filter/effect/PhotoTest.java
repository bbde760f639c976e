/*
 * Drives the photo panel end to end under Robolectric. A test grants storage, opens the gallery or
 * the camera and answers the returned intent with a red 600x400 PNG. It then plays the crop screen
 * by writing the crop to its output URI and reads the sticker that the crop result adds, tagged
 * isimage. The rationale test leaves the permission unset instead, to walk the dialog and request
 * path of BaseActivity.
 */
package com.norrilin.nameart.filter.effect;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.norrilin.nameart.filter.effect.other.StickerView;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** An own photo from the gallery or the camera, cropped, becomes a sticker. */
public class PhotoTest extends EditorCase {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private static void writePhoto(OutputStream out) throws Exception {
        // A solid red landscape image, so a rendered sticker shows red where the photo is and
        // white in its border.
        Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private IntentForResult openPhotoPanel(int buttonId) {
        // Granting the permission first skips the request, so the button starts its activity at
        // once.
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        click(R.id.icadmore);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlcamera).getVisibility());
        click(buttonId);
        // The intent started for result, or null if none was started.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Plays uCrop's screen: checks what it was given, writes the crop and returns it. */
    private StickerView crop(File expectedInput) throws Exception {
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        Uri input = crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        // A null argument skips the input check, as the gallery path doesn't assert its crop
        // input.
        if (expectedInput != null) {
            assertEquals(expectedInput.getCanonicalPath(), new File(input.getPath()).getCanonicalPath());
        }
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        writePhoto(new FileOutputStream(output.getPath()));
        // The result carries the output URI, as uCrop's own result does.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        idle();
        StickerView sticker = stickers().get(stickers().size() - 1);
        assertEquals("isimage", sticker.getTag());
        return sticker;
    }

    @Test
    public void aGalleryPhotoIsCroppedAndAddedWithAWhiteBorder() throws Exception {
        IntentForResult pick = openPhotoPanel(R.id.ivgallery);
        // Choosing a source hides the panel.
        assertEquals(View.GONE, activity.findViewById(R.id.rlcamera).getVisibility());
        assertEquals("image/*", pick.intent.getType());
        // The picked image lives in the app's files directory and comes back as the result's data
        // URI.
        File picked = new File(activity.getFilesDir(), "picked.png");
        writePhoto(new FileOutputStream(picked));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();

        StickerView sticker = crop(null);
        RectF rect = sticker.getContentRect();
        // A 600x400 image is wider than tall, so its width is the half-screen side.
        assertEquals(width / 2f, rect.width(), 0.5f);
        Bitmap pixels = render(sticker);
        // Three pixels in from the left edge falls inside the white border, while the centre is
        // the photo.
        assertEquals(Color.WHITE, pixels.getPixel((int) rect.left + 3, (int) rect.centerY()));
        assertEquals(Color.RED, pixels.getPixel((int) rect.centerX(), (int) rect.centerY()));
    }

    @Test
    public void aCameraPhotoWrittenWhereThePickerAskedIsCroppedAndAdded() throws Exception {
        IntentForResult capture = openPhotoPanel(R.id.ivcamera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The target URI that the capture intent hands to the camera.
        Uri target = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes through the provider that the manifest declares.
        Robolectric.buildContentProvider(FileProvider.class)
                .create(activity.getPackageManager().resolveContentProvider(target.getAuthority(), PackageManager.GET_META_DATA));
        writePhoto(activity.getContentResolver().openOutputStream(target));
        // A capture returns no data, because the photo exists only at the target URI.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();
        // The crop input must be the file the camera wrote, named by the URI's last segment inside
        // a cache subfolder.
        crop(new File(new File(activity.getCacheDir(), "EasyImage"), target.getLastPathSegment()));
    }

    @Test
    public void aPickedImageThatCannotBeReadAddsNothing() {
        IntentForResult pick = openPhotoPanel(R.id.ivgallery);
        Uri missing = Uri.fromFile(new File(activity.getFilesDir(), "missing.png"));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(missing));
        idle();
        // No crop screen starts, and only the starting text sticker remains.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(1, stickers().size());
    }

    @Test
    public void theStoragePermissionIsAskedWithItsRationaleAndTheGalleryFollows() {
        // With the rationale flag set, the gallery button shows the dialog instead of starting the
        // picker.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        click(R.id.icadmore);
        click(R.id.ivgallery);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_write_storage_rationale),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) rationale).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // The request made from the dialog's OK must carry this code, which the result below
        // reuses.
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED, and the granted result then opens the gallery
        // picker.
        activity.onRequestPermissionsResult(102, new String[]{STORAGE}, new int[]{0});
        assertEquals("image/*", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
    }
}
