/*
 * Lists recordings from the shared audio store, plays one at a time and deletes a row with a left
 * swipe. onCreateView sets up the list and registers two ValueChecker listeners, and each reloads
 * when its flag is true, clearing the list first because loadAudios appends. loadAudios builds a
 * new AudioAdapter over the fragment's own list, so the swipe handler and the adapter index the
 * same entries. Playback state lives in mediaPlayer, isPlayerIdle and playingButton, and each
 * play-button tap toggles it.
 */
package com.pellato.voicerecorder.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pellato.voicerecorder.android.R;
import com.pellato.voicerecorder.android.adapter.AudioAdapter;
import com.pellato.voicerecorder.android.model.AudioInfo;
import com.pellato.voicerecorder.android.utility.RecyclerItemTouchHelper;
import com.pellato.voicerecorder.android.utility.RecyclerItemTouchHelperListener;
import com.pellato.voicerecorder.android.utility.ValueChecker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends Fragment implements RecyclerItemTouchHelperListener {

    /**
     * Passed by reference to the adapter, so a row removed there is also gone here; onSwiped
     * relies on the two staying in step.
     */
    private List<AudioInfo> audioInfos = new ArrayList<>();
    private RecyclerView recyclerView;
    private Context context;
    private MediaPlayer mediaPlayer;
    // The play button of the row that is playing, set back to play when another tap stops it.
    private ImageButton playingButton;
    /**
     * Becomes false only in onPrepared, so a tap while a player is still preparing takes the start
     * branch again.
     */
    private boolean isPlayerIdle;
    private AudioAdapter audioAdapter;
    private RelativeLayout relativeLayout;
    private int oldPosition;
    private boolean myValue;
    private String stringValueRecieved ;
    private boolean valueRecieved;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_playlist, container, false);
        relativeLayout = view.findViewById(R.id.playlistFragment);
        recyclerView=view.findViewById(R.id.recyclerView);
        context=getActivity();
        isPlayerIdle=true;
        myValue=false;

        // Vertical list with a divider drawn between rows in the same orientation as the layout
        // manager.
        LinearLayoutManager layoutManager=new LinearLayoutManager(context);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                                                      layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);

        ValueChecker.getInstance().setListener(new ValueChecker.changeListener() {
            @Override
            public void onChange() {
                if(ValueChecker.getInstance().isValue()){
                    // A later grant loads again, so the list is cleared first here too.
                    audioInfos.clear();
                    loadAudios();
                }

            }
        });

        // Fires after a new recording is saved; the list is cleared so the reload does not add
        // every old entry a second time.
        ValueChecker.getInstance().setNewEntryListener(new ValueChecker.newEntryListener(){
            @Override
            public void newEntry() {
                if(ValueChecker.getInstance().isNewEntry()){
                    audioInfos.clear();
                    loadAudios();
                }
            }
        });



        return view;
    }
    private void loadAudios() {

        // SQL LIKE pattern where the percent signs match any text before and after. SQLite's LIKE
        // ignores ASCII case, so it also matches the mixed-case folder the recorder writes to.
        final String audioFolderPattern = "%/acme/voicerecorder/audio%";
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.DATA +  " Like? ";
        // Asks for all columns of rows whose file path matches the pattern, newest first by
        // DATE_ADDED, so the top row is the latest recording.
        Cursor cursor = context.getContentResolver().query(uri, null,selection, new String[] {audioFolderPattern}, MediaStore.Audio.Media.DATE_ADDED+" DESC");
        // On a null cursor nothing below runs, so no adapter or swipe handler is set.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {

                    String name=cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    String album=cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    String sourceLocation=cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    int duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                    AudioInfo audioInfo = new AudioInfo(name,album,sourceLocation,duration);
                    audioInfos.add(audioInfo);


                } while (cursor.moveToNext());
            }
            cursor.close();

            // A fresh adapter is made on each load and given the same list, which already holds
            // the rows just read.
            audioAdapter =new AudioAdapter(context);
            audioAdapter.addAudios(audioInfos);

            recyclerView.setAdapter(audioAdapter);
            // Only left swipes are enabled, and each one is routed to this fragment's onSwiped.
            ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT , this);
            new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);




            audioAdapter.setOnItemClickListener(new AudioAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(ImageButton button, View view, final AudioInfo obj, final int position) {
                    try {
                        oldPosition=position;
                        // true starts a new player, false stops the current one.
                        if(isPlayerIdle){
                            // A new player is made for each play, because resetMediaplayer
                            // releases the old one and a released MediaPlayer cannot be used
                            // again. A player still preparing from an earlier tap is released
                            // first, so only one plays.
                            if (mediaPlayer != null) mediaPlayer.release();
                            mediaPlayer=new MediaPlayer();
                            playingButton=button;
                            // setDataSource throws IOException for a path that cannot be opened,
                            // which lands in the catch below with the player unprepared.
                            mediaPlayer.setDataSource(obj.getSourceLocation());
                            // Preparation runs in the background, and playback starts in
                            // onPrepared, not here.
                            mediaPlayer.prepareAsync();
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    if(!mp.isPlaying()){
                                        mp.start();
                                        button.setImageResource(R.drawable.ic_stop);
                                        isPlayerIdle=false;
                                        myValue=false;
                                    }
                                    // The completion listener is set only once the player is
                                    // prepared. When the track ends it restores the play icon and
                                    // frees that player, leaving the next tap to build a new one.
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            button.setImageResource(R.drawable.ic_play);
                                            resetMediaplayer(mp);
                                            isPlayerIdle=true;

                                        }
                                    });
                                }
                            });
                        }else {
                            // playingButton is the button from the tap that started the player,
                            // which may be in a different row from the one just tapped.
                            playingButton.setImageResource(R.drawable.ic_play);
                            resetMediaplayer(mediaPlayer);
                            isPlayerIdle=true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The failed player is released and isPlayerIdle stays true, so the next
                        // tap tries a fresh one.
                        mediaPlayer.release();
                        Toast.makeText(context, e.getMessage() + " ", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

    }



    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int positon) {
        if (viewHolder instanceof AudioAdapter.AudioViewHolder) {
            // get the removed item name to display it in snack bar
            String name = audioInfos.get(viewHolder.getAdapterPosition()).getName();

            File sdcard = Environment.getExternalStorageDirectory();
            // Rebuilt from the storage root and the display name, the same folder the recorder
            // writes to.
            File audioFile = new File(sdcard.getAbsolutePath() + "/Acme/VoiceRecorder/Audio/"+name);
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String selection = MediaStore.Audio.Media.DATA +  " Like? ";
            // The pattern has no percent signs, so it matches this one path rather than a whole
            // folder in the media store.
            context.getContentResolver().delete(uri, selection, new String[]{audioFile.getAbsolutePath()});

            // Removes the row from the shared list and deletes the file itself.
            audioAdapter.deleteAudioItem(viewHolder.getAdapterPosition(),audioFile.getAbsolutePath());
            Snackbar snackbar = Snackbar.make(relativeLayout, name + " removed from playlist!", Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    private void resetMediaplayer(MediaPlayer mp) {
        // Runs stop, reset and release in that order; after release this player cannot be used
        // again, so starting playback needs a new MediaPlayer.
        mp.stop();
        mp.reset();
        mp.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops and frees a player that is still playing when the fragment is destroyed.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
