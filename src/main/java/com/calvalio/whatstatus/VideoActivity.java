package com.calvalio.whatstatus;

import android.support.v7.app.AppCompatActivity;

/**
 * Opened by the video player after a confirmed deletion.
 */
public class VideoActivity extends AppCompatActivity {
}
