/*
 * Displays one image file, whose path and name arrive as intent extras, by decoding it into a
 * bitmap once in onCreate, and routes four floating-menu buttons to delete, save, share and set-as
 * actions. Save and set-as both go through doSaveImage, which inserts the decoded bitmap into the
 * media store and keeps the returned content Uri in URI for the set-as intent. Storage actions
 * first check the write permission; if it is missing they request it and fail the current attempt,
 * so the user has to tap again after granting. An "adshow" counter in the "whatstatus" preferences
 * rises after a successful save or delete and on leaving the screen, and is committed at once.
 */
package com.calvalio.whatstatus.vieweractivities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.calvalio.whatstatus.GlobalApp;
import com.calvalio.whatstatus.R;
import com.calvalio.whatstatus.utils.DialogUtils;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.io.IOException;

public class ImageViewerActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Decoded once in loadImage and reused by every later save, so a save stores the pixels as
     * first loaded rather than re-reading the file.
     */
    Bitmap bitmap;
    String ImagePath;
    /**
     * Set only when doSaveImage succeeds, and read by setAsImage straight after that call.
     */
    Uri URI;
    ImageView img;
String path;

    private String mFileName;
    private FloatingActionMenu mFab;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public final int EXTERNAL_STORAGE_PERMISSION = 102;

    int adCount;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        init();
        loadImage();

    }

    private void init(){
        Intent intent = getIntent();
        // The launching intent must carry extras with "path" and "name"; getExtras() is
        // dereferenced without a check.
        path = intent.getExtras().getString("path");
        mFileName = intent.getExtras().getString("name");

        prefs = getSharedPreferences("whatstatus", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // Defaults to 1 when the key is absent, and writing it back means the key exists from then
        // on.
        adCount = prefs.getInt("adshow",1);
        editor.putInt("adshow",adCount);
        editor.commit();

        findViewById(R.id.delete_image).setOnClickListener(this);
        findViewById(R.id.download_image).setOnClickListener(this);
        findViewById(R.id.share_image).setOnClickListener(this);
        findViewById(R.id.set_as).setOnClickListener(this);
        mFab = findViewById(R.id.fab);

        img=findViewById(R.id.photo_view);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Image Viewer");
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    private void loadImage(){
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, in which case the
        // view is left without an image.
        bitmap = BitmapFactory.decodeFile(path);
        img.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.delete_image:
                // The menu is closed with animation before each action runs.
                mFab.close(true);
                deleteImage();
                break;
            case R.id.download_image:
                mFab.close(true);
                saveImage();
                break;
            case R.id.share_image:
                mFab.close(true);
                shareImage();
                break;
            case R.id.set_as:
                mFab.close(true);
                setAsImage();
                break;

        }
    }

    private void saveImage(){
        // The same failure toast appears whether the permission was missing or the media store
        // insert returned null.
        if(doSaveImage()){
            // An interstitial is shown on every fifth counted action
            adCount++;
            editor.putInt("adshow",adCount);
            editor.commit();
            // Starting from the default 1, the fourth counted action makes it 5 and shows the ad,
            // then again at 10, 15 and so on.
            if(adCount%5==0){
                ((GlobalApp) getApplication()).showInterstitial();
            }
            Toast.makeText(this, "Image Is Saved", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(this, "Write Permission failed", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean doSaveImage(){
        if(checkForPermission()){
            // The file name is used as both title and description; insertImage returns the new
            // entry's Uri as a string, or null on failure.
            ImagePath = MediaStore.Images.Media.insertImage(getContentResolver(),
                    bitmap,mFileName,mFileName );
            if(ImagePath == null){
                return false;
            }
            URI = Uri.parse(ImagePath);
            return true;
        }else{
            return false;
        }
    }

    private void shareImage(){
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The stream shared is the file's content Uri from the app's FileProvider, which the
        // receiver is granted to read. The openInputStream probe only logs a failure, and the
        // chooser opens either way.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path));
        try {
            getContentResolver().openInputStream(uri).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        shareIntent.setType("image/jpeg");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
        startActivity(Intent.createChooser(shareIntent, "Share Image using"));
    }

    private void deleteImage(){
        if(checkForPermission()){
            // The file is removed only when the user confirms; a null cancel listener means
            // cancelling just closes the dialog.
            DialogUtils.showOkCancelDialog(this, "Confirm Deleting Image", "Are you sure to delete the image?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    File file = new File(path);
                    // If the file is already gone, nothing happens: no toast, and the activity
                    // stays open.
                    if (file.exists()) {
                        if (file.delete()) {
                            Toast.makeText(ImageViewerActivity.this, "Image Is deleted", Toast.LENGTH_SHORT).show();
                            adCount++;
                            editor.putInt("adshow",adCount);
                            editor.commit();
                            if(adCount%5==0){
                                ((GlobalApp) getApplication()).showInterstitial();
                            }
                            // The activity closes because the file it was showing no longer
                            // exists.
                            finish();
                        } else {
                            Toast.makeText(ImageViewerActivity.this, "Unable to delete", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
            }, null);
        }else{
            Toast.makeText(this, "Write Permission Failed", Toast.LENGTH_SHORT).show();
        }
    }

    private void setAsImage(){
        if(doSaveImage()){
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            // Points at the copy just inserted into the media store, not at the original path.
            intent.setDataAndType(URI, "image/jpg");
            intent.putExtra("mimeType", "image/jpg");
            startActivityForResult(Intent.createChooser(intent, "Set As"), 200);
        }else{
            Toast.makeText(this, "Problem doing this action. Please try again later.", Toast.LENGTH_SHORT).show();
        }
    }

    // Requests the permission if it is missing, and reports whether it is granted already
    private boolean checkForPermission(){
        // Requesting is asynchronous, so the first attempt returns false even if the user then
        // grants the permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_PERMISSION);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults  ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION:
                if (grantResults.length > 0) {
                    int requestResult = grantResults[0];
                }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home button goes through the same count as back before closing.
            adCount++;
            editor.putInt("adshow",adCount);
            editor.commit();
            if(adCount%5==0){
                ((GlobalApp) getApplication()).showInterstitial();
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first; the counter update and possible ad
        // still run afterwards.
        super.onBackPressed();
        adCount++;
        editor.putInt("adshow",adCount);
        editor.commit();
        if(adCount%5==0){
            ((GlobalApp) getApplication()).showInterstitial();
        }
    }
}
