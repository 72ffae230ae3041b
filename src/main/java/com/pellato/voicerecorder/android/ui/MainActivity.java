/*
 * Inflates activity_main as the content view and does nothing more; everything the screen shows
 * comes from that layout.
 */
package com.pellato.voicerecorder.android.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pellato.voicerecorder.android.R;

/**
 * The launcher activity: RecordFragment and PlaylistFragment share one screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppCompatActivity must finish its own setup before setContentView is called.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
