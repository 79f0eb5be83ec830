/*
 * A fragment without a view of its own: the host calls chooseNewPhoto, which offers gallery or
 * camera in a dialog. The camera branch checks the CAMERA permission, creates a file in the cache
 * folder and passes it to the camera app as a FileProvider Uri. onActivityResult starts
 * ProcessPhotoTask with either the picked Uri or the camera file path. The task scales, saves and
 * previews the photo in the background, and deliver hands the result to the current host on the UI
 * thread. cameraPath links startCamera to onActivityResult and is saved in the instance state
 * because the activity may be destroyed while the camera app runs.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.ralnevel.android.eventedge.socialgoodsummit18.R;
import com.ralnevel.android.eventedge.util.ScalingUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a photo from the gallery or the camera, scales it to the destination size, saves it as a
 * JPEG file and hands the host a preview bitmap and the file path. Has no view of its own.
 */
public class ChoosePhotoFragment extends Fragment {

    /**
     * Implemented by the host activity; called on the UI thread once a photo is ready.
     */
    public interface OnPhotoChooseListener {
        void onImageSelect(Bitmap preview, String path);
    }

    /**
     * Argument keys that carry the four sizes from getInstance to onCreate through the fragment's
     * arguments Bundle.
     */
    private static final String ARG_DST_WIDTH = "arg_dst_width";
    private static final String ARG_DST_HEIGHT = "arg_dst_height";
    private static final String ARG_PREVIEW_WIDTH = "arg_preview_width";
    private static final String ARG_PREVIEW_HEIGHT = "arg_preview_height";
    private static final String STATE_CAMERA_PATH = "state_camera_path";

    /**
     * Kept under 256 so the support library accepts them for results and permission requests
     * started from a fragment.
     */
    private static final int REQ_GALLERY = 201, REQ_CAMERA = 202, REQ_CAMERA_PERMISSION = 203;

    /**
     * Folder under the cache dir; it must match res/xml/choose_photo_paths.xml for the camera.
     */
    private static final String PHOTO_DIR = "choose_photo";
    /**
     * JPEG quality passed to Bitmap.compress, on its 0 to 100 scale.
     */
    private static final int JPEG_QUALITY = 90;

    /**
     * Read in onCreate; all stay 0 when the fragment was created without arguments.
     */
    private int dstWidth, dstHeight, previewWidth, previewHeight;

    /**
     * File the camera app writes to; kept across a recreation of the activity.
     */
    private String cameraPath;

    /**
     * Not saved in the instance state, so after a recreation it is null until chooseNewPhoto runs
     * again; deliver falls back to the activity.
     */
    private OnPhotoChooseListener listener;

    /**
     * Sizes go into the arguments Bundle rather than fields because the arguments survive the
     * fragment being recreated.
     */
    public static ChoosePhotoFragment getInstance(int dstWidth, int dstHeight, int previewWidth, int previewHeight) {
        Bundle args = new Bundle();
        args.putInt(ARG_DST_WIDTH, dstWidth);
        args.putInt(ARG_DST_HEIGHT, dstHeight);
        args.putInt(ARG_PREVIEW_WIDTH, previewWidth);
        args.putInt(ARG_PREVIEW_HEIGHT, previewHeight);
        ChoosePhotoFragment fragment = new ChoosePhotoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            dstWidth = args.getInt(ARG_DST_WIDTH);
            dstHeight = args.getInt(ARG_DST_HEIGHT);
            previewWidth = args.getInt(ARG_PREVIEW_WIDTH);
            previewHeight = args.getInt(ARG_PREVIEW_HEIGHT);
        }
        if (savedInstanceState != null) {
            cameraPath = savedInstanceState.getString(STATE_CAMERA_PATH);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CAMERA_PATH, cameraPath);
    }

    /**
     * Asks for the source in a small dialog, then starts the gallery or the camera. The result
     * goes to the host, or to the recreated activity when it is itself a listener.
     */
    public void chooseNewPhoto(OnPhotoChooseListener host) {
        this.listener = host;
        // The host is stored even when the fragment is detached, but then no dialog is shown.
        if (getActivity() == null) {
            return;
        }
        String[] items = new String[]{getString(R.string.choose_photo_gallery), getString(R.string.choose_photo_camera)};
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_photo_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the first item, the gallery; any other index starts the
                        // camera.
                        if (which == 0) {
                            startGallery();
                        } else {
                            startCamera();
                        }
                    }
                })
                .setNegativeButton(R.string.choose_photo_cancel, null)
                .show();
    }

    private void startGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream, which
        // copy needs.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, REQ_GALLERY);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.choose_photo_no_app, Toast.LENGTH_SHORT).show();
        }
    }

    private void startCamera() {
        // The app declares the camera permission (QR scanner), so the capture intent needs it
        // granted as well.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The dialog's answer comes back in onRequestPermissionsResult, which calls
            // startCamera again when the permission is granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_PERMISSION);
            return;
        }
        try {
            // The timestamp gives each capture a new file in the cache photo folder.
            File file = new File(getPhotoDir(getActivity()), "camera_" + System.currentTimeMillis() + ".jpg");
            // The authority is the package name plus ".fileprovider" and must match the provider
            // the app declares, or getUriForFile throws and the generic catch below runs.
            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file);
            // Set only after the Uri was built, and cleared again on either failure, so a failed
            // launch leaves no stale path.
            cameraPath = file.getAbsolutePath();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Lets the camera app write the photo through the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQ_CAMERA);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            cameraPath = null;
            Toast.makeText(getActivity(), R.string.choose_photo_no_app, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // e.g. the FileProvider is not registered
            e.printStackTrace();
            cameraPath = null;
            Toast.makeText(getActivity(), R.string.choose_photo_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA_PERMISSION) {
            // The grant array is empty when the permission request was interrupted, which is
            // treated as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(getActivity(), R.string.choose_photo_no_camera_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_GALLERY) {
            // A cancelled pick or a result without a Uri does nothing.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                new ProcessPhotoTask(getActivity(), data.getData(), null).execute();
            }
        } else if (requestCode == REQ_CAMERA) {
            String path = cameraPath;
            // Cleared before use so a later result cannot reuse the same file. On any result other
            // than RESULT_OK, the file created for the camera is deleted.
            cameraPath = null;
            if (path != null) {
                if (resultCode == Activity.RESULT_OK) {
                    new ProcessPhotoTask(getActivity(), null, path).execute();
                } else {
                    new File(path).delete();
                }
            }
        }
    }

    /**
     * Creates the cache subfolder on first use; the camera, the temp copies and the saved photos
     * all share it.
     */
    private static File getPhotoDir(Context context) {
        File dir = new File(context.getCacheDir(), PHOTO_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Delivers on the UI thread. The activity at that moment is preferred, so a result that
     * arrives after a recreation reaches the new instance.
     */
    private void deliver(Bitmap preview, String path) {
        OnPhotoChooseListener host = listener;
        // The current activity wins over the stored listener, so after a recreation the new
        // instance gets the result.
        if (getActivity() instanceof OnPhotoChooseListener) {
            host = (OnPhotoChooseListener) getActivity();
        }
        // When the fragment is no longer added, the result is dropped.
        if (host != null && isAdded()) {
            host.onImageSelect(preview, path);
        }
    }

    /**
     * Copies a content Uri to a temp file when needed, scales the photo to fit the destination
     * size, saves it as JPEG and decodes the preview from the saved file. Either uri or
     * sourcePath is set; a temp or camera file is deleted after use.
     */
    private class ProcessPhotoTask extends AsyncTask<Void, Void, String> {
        private final Context context;
        private final Uri uri;
        private final String sourcePath;
        private Bitmap preview;

        ProcessPhotoTask(Context context, Uri uri, String sourcePath) {
            // The application context keeps the running task from holding the activity, and it
            // reaches the same cache folder and content resolver.
            this.context = context.getApplicationContext();
            this.uri = uri;
            this.sourcePath = sourcePath;
        }

        @Override
        protected String doInBackground(Void... params) {
            File source = null;
            try {
                File dir = getPhotoDir(context);
                if (uri != null) {
                    // A content Uri is first copied to a file because decodeFromFile reads from a
                    // path.
                    source = new File(dir, "source_" + System.currentTimeMillis() + ".tmp");
                    copy(uri, source);
                } else {
                    source = new File(sourcePath);
                }

                Bitmap scaled = ScalingUtilities.decodeFromFile(source.getAbsolutePath(), dstWidth, dstHeight, ScalingUtilities.ScalingLogic.FIT);
                // A photo that cannot be decoded yields null, which makes onPostExecute show the
                // failure toast.
                if (scaled == null) {
                    return null;
                }

                // A new name for each run keeps earlier photos; this output file is not deleted
                // here and stays for the host that gets its path.
                File out = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
                FileOutputStream fos = new FileOutputStream(out);
                try {
                    scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }

                // The preview is decoded from the saved JPEG and cropped to the preview size. If
                // it fails to decode, the path is still returned with a null preview.
                preview = ScalingUtilities.decodeFromFile(out.getAbsolutePath(), previewWidth, previewHeight, ScalingUtilities.ScalingLogic.CROP);
                return out.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs on success and on failure alike, deleting the temp copy or the camera's own
                // file; only the output JPEG remains.
                if (source != null) {
                    source.delete();
                }
            }
        }

        /**
         * A null stream is turned into FileNotFoundException so doInBackground's catch reports it
         * as a failure. The data is copied in 8192-byte chunks.
         */
        private void copy(Uri uri, File target) throws Exception {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new FileNotFoundException(uri.toString());
            }
            OutputStream out = new FileOutputStream(target);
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
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            // The failure toast is shown only while the fragment is attached, since getActivity is
            // null otherwise.
            if (path != null) {
                deliver(preview, path);
            } else if (isAdded()) {
                Toast.makeText(getActivity(), R.string.choose_photo_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
