/*
 * Starts one viewer activity under Robolectric with the same "path" and "name" extras the app
 * sends, then prints what it shows. It prints the action bar title, then either the path handed to
 * the VideoView or the size of the picture's bitmap. The file and the viewer are chosen by system
 * properties, and any viewer value other than "video" opens the image viewer.
 */
package com.calvalio.whatstatus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.VideoView;

import com.calvalio.whatstatus.vieweractivities.ImageViewerActivity;
import com.calvalio.whatstatus.vieweractivities.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: does what a phone does to open a viewer, under Robolectric, and prints what the
 * screen then shows. Run as mvn -q test -Dtest=ViewerLauncher -Dpath=FILE [-Dviewer=video].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerLauncher {

    @Test
    public void start() {
        // The "path" property is required, because new File(null) throws NullPointerException.
        File file = new File(System.getProperty("path"));
        boolean video = "video".equals(System.getProperty("viewer"));
        // The absolute path makes a relative -Dpath resolve against the working directory before
        // the viewer reads it.
        Intent intent = new Intent().putExtra("path", file.getAbsolutePath()).putExtra("name", file.getName());
        Class<? extends AppCompatActivity> viewer = video ? VideoPlayerActivity.class : ImageViewerActivity.class;
        // setup() takes the activity through create, start and resume, so the layout and title are
        // ready to read.
        AppCompatActivity activity = Robolectric.buildActivity(viewer, intent).setup().get();
        System.out.println(activity.getSupportActionBar().getTitle());
        if (video) {
            System.out.println("playing " + shadowOf((VideoView) activity.findViewById(R.id.video_View)).getVideoPath());
        } else {
            // A bitmap drawable whose bitmap is null prints "no picture" instead of a size.
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.photo_view)).getDrawable()).getBitmap();
            System.out.println(bitmap == null ? "no picture" : "picture " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
    }
}
