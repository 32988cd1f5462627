// Stands in for EasyImage (pl.aprilapps.easyphotopicker): opens the gallery or the camera from a
// fragment and hands the chosen image back as a file of the app, with the type the caller gave.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {

    public enum ImageSource {
        GALLERY, CAMERA
    }

    private static final int REQ_PICK_PICTURE_FROM_GALLERY = 7458;
    private static final int REQ_TAKE_PICTURE = 7459;
    private static final String KEY_TYPE = "type";
    private static final String KEY_PHOTO_PATH = "photo_path";

    public static void openGallery(Fragment fragment, int type) {
        storeType(fragment.getContext(), type);
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        fragment.startActivityForResult(intent, REQ_PICK_PICTURE_FROM_GALLERY);
    }

    public static void openCamera(Fragment fragment, int type) {
        Context context = fragment.getContext();
        storeType(context, type);
        File photo = new File(picturesDir(context), "camera_" + System.currentTimeMillis() + ".jpg");
        preferences(context).edit().putString(KEY_PHOTO_PATH, photo.getPath()).commit();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        fragment.startActivityForResult(intent, REQ_TAKE_PICTURE);
    }

    /**
     * Results of other request codes are left alone.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callbacks) {
        if (requestCode != REQ_PICK_PICTURE_FROM_GALLERY && requestCode != REQ_TAKE_PICTURE) {
            return;
        }
        ImageSource source = requestCode == REQ_TAKE_PICTURE ? ImageSource.CAMERA : ImageSource.GALLERY;
        int type = preferences(activity).getInt(KEY_TYPE, 0);
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(source, type);
            return;
        }
        try {
            File file;
            if (source == ImageSource.CAMERA) {
                file = new File(preferences(activity).getString(KEY_PHOTO_PATH, ""));
                if (!file.exists()) {
                    throw new IOException("No picture at " + file);
                }
            } else {
                file = copyToPicturesDir(activity, data.getData());
            }
            callbacks.onImagePicked(file, source, type);
        } catch (Exception e) {
            callbacks.onImagePickerError(e, source, type);
        }
    }

    private static File copyToPicturesDir(Context context, Uri uri) throws IOException {
        File file = new File(picturesDir(context), "gallery_" + System.currentTimeMillis() + ".jpg");
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot read " + uri);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    private static File picturesDir(Context context) {
        File root = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File dir = new File(root, "EasyImage");
        dir.mkdirs();
        return dir;
    }

    private static void storeType(Context context, int type) {
        preferences(context).edit().putInt(KEY_TYPE, type).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("easyimage", Context.MODE_PRIVATE);
    }
}
