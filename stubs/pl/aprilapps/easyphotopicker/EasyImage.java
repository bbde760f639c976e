// Small working replacement for the EasyImage photo picker, which no registry here serves: it
// asks Android's gallery, document picker or camera for an image and hands back a file.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class EasyImage {

    public enum ImageSource { GALLERY, DOCUMENTS, CAMERA }

    private static final int REQUEST_GALLERY = 0x3401;
    private static final int REQUEST_DOCUMENTS = 0x3402;
    private static final int REQUEST_CAMERA = 0x3403;
    // The camera writes where it is told; the path and the caller's type outlive the process.
    private static final String PREFERENCES = "easyphotopicker";
    private static final String KEY_PHOTO = "camera_photo";
    private static final String KEY_TYPE = "type";

    public static boolean canDeviceHandleGallery(Context context) {
        return galleryIntent().resolveActivity(context.getPackageManager()) != null;
    }

    public static void openGallery(Activity activity, int type) {
        start(activity, galleryIntent(), REQUEST_GALLERY, type);
    }

    public static void openDocuments(Activity activity, int type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        start(activity, intent, REQUEST_DOCUMENTS, type);
    }

    public static void openCamera(Activity activity, int type) {
        File photo = new File(folder(activity), "camera_" + System.currentTimeMillis() + ".jpg");
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".easyphotopicker.fileprovider", photo);
        preferences(activity).edit().putString(KEY_PHOTO, photo.getPath()).apply();
        start(activity, new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri), REQUEST_CAMERA, type);
    }

    /** The photo the camera was last asked to write, or null. */
    public static File lastlyTakenButCanceledPhoto(Context context) {
        String path = preferences(context).getString(KEY_PHOTO, null);
        return path == null ? null : new File(path);
    }

    /** Hands a result of one of the requests above to the callbacks; other results are left alone. */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callbacks) {
        ImageSource source;
        if (requestCode == REQUEST_GALLERY) {
            source = ImageSource.GALLERY;
        } else if (requestCode == REQUEST_DOCUMENTS) {
            source = ImageSource.DOCUMENTS;
        } else if (requestCode == REQUEST_CAMERA) {
            source = ImageSource.CAMERA;
        } else {
            return;
        }
        int type = preferences(activity).getInt(KEY_TYPE, 0);
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(source, type);
            return;
        }
        try {
            File image;
            if (source == ImageSource.CAMERA) {
                image = lastlyTakenButCanceledPhoto(activity);
                if (image == null || !image.isFile()) {
                    throw new FileNotFoundException("the camera wrote no photo");
                }
            } else {
                image = copy(activity, data.getData());
            }
            callbacks.onImagesPicked(Collections.singletonList(image), source, type);
        } catch (Exception e) {
            callbacks.onImagePickerError(e, source, type);
        }
    }

    private static Intent galleryIntent() {
        return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*");
    }

    private static void start(Activity activity, Intent intent, int requestCode, int type) {
        preferences(activity).edit().putInt(KEY_TYPE, type).apply();
        activity.startActivityForResult(intent, requestCode);
    }

    private static File copy(Context context, Uri uri) throws IOException {
        File file = new File(folder(context), "picked_" + System.currentTimeMillis());
        InputStream in = context.getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    private static File folder(Context context) {
        File folder = new File(context.getCacheDir(), "EasyImage");
        folder.mkdirs();
        return folder;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
