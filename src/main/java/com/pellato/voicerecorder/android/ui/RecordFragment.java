package com.pellato.voicerecorder.android.ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pellato.voicerecorder.android.R;
import com.pellato.voicerecorder.android.utility.ValueChecker;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Records from the mic into the app's Audio folder and registers each file in MediaStore, where
 * PlaylistFragment finds it.
 */
public class RecordFragment extends Fragment {

    private TextView txt_countTime,txt_helper;
    private ImageButton btn_record;
    private MediaRecorder myAudioRecorder;
    private CountDownTimer countDownTimer;
    private Context context;
    private boolean isRecorderIdle;
    public static final int PERMISSION_REQUEST_CODE = 11;
    private String AudioFilePath,ts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_record, container, false);
        context=getActivity();
        // Idle, so the next tap starts a recording.
        isRecorderIdle=true;
        txt_countTime=view.findViewById(R.id.textView_countTime);
        txt_helper=view.findViewById(R.id.textView_helper);
        btn_record=view.findViewById(R.id.button_record);


        // Request the needed permissions at run time
        permissionDialogueForAudio();
        // Current time in milli seconds converted to second and seconds pass as a Unique name of a recording file
        // ts is fixed for the life of this view, so all recordings made in it share the same
        // prefix and only the random suffix tells them apart.
        ts = Long.toString(System.currentTimeMillis()/1000);

        //CountDownTimer class used to display the duration of a recording in time formate as 00:00:00
        countDownTimer = new CountDownTimer(86000000L,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long second = (millisUntilFinished+999)/1000; // seconds left, rounded up
                // Elapsed time is 86,000 minus the seconds left. For example, 85,875 s left gives
                // 125 s, shown as 00:02:05.
                second=86000-second;
                long hr =TimeUnit.SECONDS.toHours(second) % 24;
                long min =TimeUnit.SECONDS.toMinutes(second) % 60;
                long sec =second % 60;
                txt_countTime.setText(String.format("%02d:%02d:%02d", hr,min,sec));
            }

            @Override
            public void onFinish() {
                stopAudioRecording();
                txt_countTime.setText("00:00:00");

            }
        };
        btn_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isRecorderIdle) {

                    startAudioRecording();

                } else {
                    stopAudioRecording();

                }

            }
        });

        return view;
    }

    // Handles the result of the run-time permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Folders are created and the playlist's first load is triggered only when the
                // first requested permission, RECORD_AUDIO, is granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createAudioFolders();
                     // This fires PlaylistFragment's change listener, which loads the list.
                     ValueChecker.getInstance().setValue(true);

                }
                break;
        }

    }

    // Shows the run-time permission dialogue for recording and storage
    private void permissionDialogueForAudio() {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    private void StartAudioRecordingAndInitializeMediaRecorder() {
        try {
            // The flag flips before prepare, so the next tap goes to stopAudioRecording.
            isRecorderIdle=false;

            //Naming of the file: VR- +current time in second + random number below 10000 + format of the recording
            AudioFilePath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Acme/VoiceRecorder/Audio/VR-"+ts+new Random().nextInt(10000)+".M4A";


            // for each new recording creates a new instance of MediaRecorder class
            myAudioRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start. Any other order throws IllegalStateException, which is caught below.
            myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            myAudioRecorder.setOutputFile(AudioFilePath);
            myAudioRecorder.prepare();
            myAudioRecorder.start();

            Toast.makeText(context, "Audio recording started", Toast.LENGTH_SHORT).show();
            // The timer and the stop icon change only after start() succeeded.
            countDownTimer.start();
            btn_record.setImageResource(R.drawable.ic_stop);
            txt_helper.setText("Tap on stop to stop recording");

        } catch (IllegalStateException ise) {
            Toast.makeText(context, ise.getMessage() + " ", Toast.LENGTH_LONG).show();
            // Back to idle, so the next tap starts again.
            isRecorderIdle=true;
            myAudioRecorder.release();
            myAudioRecorder = null;
        } catch (IOException ioe) {
            Toast.makeText(context, ioe.getMessage() + " ", Toast.LENGTH_LONG).show();
            isRecorderIdle=true;
            myAudioRecorder.release();
            myAudioRecorder = null;
        }
    }

    private void startAudioRecording() {

        // for API level >=23 permission is asked at run-time manually
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                // Permission is granted
                StartAudioRecordingAndInitializeMediaRecorder();

            } else {


                if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                    // Show an explanation to the user.
                    permissionDialogueForAudio();

                } else {
                    // Permission has not been granted yet. Request it directly
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);

                }
            }
        } else { // Permission is automatically granted on sdk<23 upon installation
            StartAudioRecordingAndInitializeMediaRecorder();
        }
    }

    private void stopAudioRecording() {

        try {
            // The flag is reset first, so the next tap starts a new recording.
            isRecorderIdle=true;
            myAudioRecorder.stop();
            Toast.makeText(context, "Audio recording finished ", Toast.LENGTH_SHORT).show();

            countDownTimer.cancel();
            txt_countTime.setText("00:00:00");
            txt_helper.setText("Tap on mic to start recording");
            btn_record.setImageResource(R.drawable.ic_mic);
            myAudioRecorder.release();
            // Nulled after release so onDestroy does not release it a second time.
            myAudioRecorder = null;

            //Save the location ot audio in the audio and media database
            ContentValues values =new ContentValues(5);
            long current = System.currentTimeMillis();
            values.put(MediaStore.Audio.Media.TITLE, "audio file");
            values.put(MediaStore.Audio.Media.ALBUM,"VR-Audio");
            // DATE_ADDED is in seconds, and the playlist sorts on it, newest first.
            values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (current / 1000));
            // Matches the THREE_GPP container set in setOutputFormat.
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/3gpp");
            values.put(MediaStore.Audio.Media.DATA, AudioFilePath);
            ContentResolver contentResolver = context.getContentResolver();
            Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            contentResolver.insert(base, values);
            // Makes PlaylistFragment clear its list and reload it.
            ValueChecker.getInstance().setNewEntry(true);
        } catch (RuntimeException stopException) {
            // stop() throws when no valid audio was recorded; nothing is saved and the panel returns to idle.
            Toast.makeText(context, stopException.getMessage() + " ", Toast.LENGTH_LONG).show();
            countDownTimer.cancel();
            txt_countTime.setText("00:00:00");
            txt_helper.setText("Tap on mic to start recording");
            btn_record.setImageResource(R.drawable.ic_mic);
            if (myAudioRecorder != null) {
                myAudioRecorder.release();
                myAudioRecorder = null;
            }
        }
    }


    /**
     * mkdir creates only one level, so each parent is made before its child. Folders that already
     * exist just return false, which is ignored.
     */
    private void createAudioFolders() {
        File sdcard = Environment.getExternalStorageDirectory();
        File dirMain = new File(sdcard.getAbsolutePath() + "/Acme");
        dirMain.mkdir();
        File dir = new File(sdcard.getAbsolutePath() + "/Acme/VoiceRecorder/");
        dir.mkdir();
        File dirAudio = new File(sdcard.getAbsolutePath() + "/Acme/VoiceRecorder/Audio");
        dirAudio.mkdir();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases a recorder that is still held when the fragment is destroyed mid-recording.
        if (myAudioRecorder != null) {
            myAudioRecorder.release();
            myAudioRecorder = null;
        }

    }
}
