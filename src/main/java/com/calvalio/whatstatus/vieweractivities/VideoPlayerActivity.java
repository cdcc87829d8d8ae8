/*
 * Plays a video file, given by "path" and "name" intent extras, in a VideoView with a
 * MediaController, and routes a floating menu to delete, copy and share actions. Saving copies the
 * bytes into a WhatsAppStatuses folder at the external storage root under the original name.
 * Sharing hands out a FileProvider content Uri, and deletion asks for confirmation and then opens
 * VideoActivity. Storage actions check the write permission first and fail the current attempt
 * while it is being requested. After a successful save and on leaving the screen, the "adshow"
 * counter shared with the image viewer rises and is committed at once.
 */
package com.calvalio.whatstatus.vieweractivities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.calvalio.whatstatus.GlobalApp;
import com.calvalio.whatstatus.R;
import com.calvalio.whatstatus.VideoActivity;
import com.calvalio.whatstatus.utils.DialogUtils;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoPlayerActivity extends AppCompatActivity implements View.OnClickListener{

    VideoView videoView;
    /**
     * path is the source file; file_name becomes the name of the saved copy.
     */
    String path,file_name;

    /**
     * Request code used for the storage permission request and matched when the result arrives.
     */
    public final int EXTERNAL_STORAGE_PERMISSION = 102;
    private FloatingActionMenu mFabMenu;

    int adCount;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        init();
        playVideo();

    }

    private void init(){
        Intent intent=getIntent();
        path=intent.getExtras().getString("path");
        file_name=intent.getExtras().getString("name");

        prefs = getSharedPreferences("whatstatus", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // Same preferences file and key as the image viewer, so counted actions on both screens
        // add up to one running total.
        adCount = prefs.getInt("adshow",1);
        editor.putInt("adshow",adCount);
        editor.commit();

        mFabMenu = findViewById(R.id.fab);
        findViewById(R.id.delete).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.download).setOnClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Video Viewer");
        actionBar.setDisplayHomeAsUpEnabled(true);


    }

    private void playVideo(){

        final MediaController videoController = new MediaController(this);
        videoController.setEnabled(true);
        videoController.setAnchorView(videoView);

        // The path is set and playback starts as soon as the activity is created, with no wait for
        // user input.
        videoView=findViewById(R.id.video_View);
        videoView.setVideoPath(path);
        videoView.setMediaController(videoController);
        videoView.start();

    }

    /**
     * Holds the destination folder of the last save; the delete handler uses its own local File
     * instead.
     */
    File file;

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.delete:
                deleteVideo();
                break;
            case R.id.download:
                saveVideo();
                break;
            case R.id.share:
                shareVideo();
                break;
        }
    }

    private void saveVideo(){
        checkForPermission();
        if(checkForPermission()){
            String folderPath = Environment.getExternalStorageDirectory()+ File.separator+"WhatsAppStatuses";
            file = new File(folderPath);
            // The result of mkdirs is not checked; if the folder cannot be created, opening the
            // output stream throws and the catch reports it.
            file.mkdirs();
            // An existing copy with the same name is truncated and overwritten.
            File outputFile = new File(file, file_name);
            // try-with-resources closes both streams even when a read or write throws.
            try(FileOutputStream fos = new FileOutputStream(outputFile);
                FileInputStream fis = new FileInputStream(path)){
                byte[] buffer = new byte[1024];
                int len1;
                // read returns -1 at end of file, which ends the loop; a 2500-byte file is written
                // as 1024, 1024 and 452 bytes.
                while ((len1 = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len1);
                }
                fos.flush();
                fos.close();
                fis.close();
                Toast.makeText(this, "Video downloaded", Toast.LENGTH_SHORT).show();
                // An interstitial is shown on every fifth counted action
                adCount++;
                editor.putInt("adshow",adCount);
                editor.commit();
                if(adCount%5==0){
                    ((GlobalApp) getApplication()).showInterstitial();
                }
            }
            catch (IOException io){
                // The exception's toString is shown to the user as the message.
                Toast.makeText(this, ""+io, Toast.LENGTH_SHORT).show();
            }
        }else{
            Toast.makeText(this, "Write Permission Denied", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareVideo(){
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The stream shared is the file's content Uri from the app's FileProvider, which the
        // receiver is granted to read. The probe below only logs a failure, and the chooser opens
        // regardless.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path));
        try {
            getContentResolver().openInputStream(uri).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The MIME type is always video/mp4, whatever the file's actual format.
        shareIntent.setType("video/mp4");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
        startActivity(Intent.createChooser(shareIntent, "Share Video using"));
    }

    private void deleteVideo(){
        checkForPermission();
        if(checkForPermission()){
            DialogUtils.showOkCancelDialog(this, "Confirm Deleting Video", "Are you sure to delete the video?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    File file = new File(path);
                    if (file.exists()) {
                        // After deleting, VideoActivity is started without finishing this
                        // activity, so this screen stays on the back stack.
                        if (file.delete()) {
                            Toast.makeText(VideoPlayerActivity.this, "Video Is deleted", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(VideoPlayerActivity.this, VideoActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(VideoPlayerActivity.this, "Unable to delete", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
            }, null);
        }else{
            Toast.makeText(this, "Write Permission Denied", Toast.LENGTH_SHORT).show();
        }
    }

    // Requests the permission if it is missing, and reports whether it is granted already
    private boolean checkForPermission(){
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
            // finish only schedules the close, so the counting below still runs in this call.
            finish();
            adCount++;
            editor.putInt("adshow",adCount);
            editor.commit();
            if(adCount%5==0){
                ((GlobalApp) getApplication()).showInterstitial();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The activity is closed first, then the back press is counted like the home button.
        super.onBackPressed();
        adCount++;
        editor.putInt("adshow",adCount);
        editor.commit();
        if(adCount%5==0){
            ((GlobalApp) getApplication()).showInterstitial();
        }
    }
}
