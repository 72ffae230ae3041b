/*
 * Shows a list of AudioInfo entries as rows of the playlist layout, each with a name, a second
 * text and a play button. The list comes in through addAudios and is held by reference, so the
 * caller and the adapter see the same entries. The play button hands its row back to a single
 * registered OnItemClickListener, and deleteAudioItem removes a row and its file together.
 */
package com.pellato.voicerecorder.android.adapter;

import android.content.ClipData;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellato.voicerecorder.android.R;
import com.pellato.voicerecorder.android.model.AudioInfo;

import java.io.File;
import java.util.List;

public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.AudioViewHolder>{

    /**
     * Null until addAudios runs, so addAudios must come before the adapter is attached, because
     * getItemCount reads this list.
     */
    private List<AudioInfo> audioInfos;
    private Context context;
    private int mPostion;
    private OnItemClickListener onItemClickListener;

    /**
     * Removes the entry first, then deletes the file at myFilePath without checking the result.
     * notifyDataSetChanged redraws every row, so later positions shift down by one.
     */
    public void deleteAudioItem(int adapterPosition, String myFilePath) {
        audioInfos.remove(adapterPosition);
        File file = new File(myFilePath);
        file.delete();
        notifyDataSetChanged();
    }
    public void restoreItem(ClipData.Item item, int postion) {

    }

    public interface OnItemClickListener {
        void onItemClick(ImageButton button ,View view,AudioInfo obj ,int position);

    }


    /**
     * Only one listener is held, and a later call replaces it.
     */
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
       this.onItemClickListener = mItemClickListener;
    }
    public AudioAdapter(Context context) {
       this.context = context;
    }

    public class AudioViewHolder extends RecyclerView.ViewHolder {

        private TextView audio_name,audio_duration;
        private ImageButton audio_play;
        public RelativeLayout viewBackground, viewForeground;

        public AudioViewHolder(View itemView) {
            super(itemView);
            audio_name=itemView.findViewById(R.id.textView_audioName);
            audio_duration=itemView.findViewById(R.id.textView_audioDuration);
            audio_play=itemView.findViewById(R.id.imageButton_audioPlay);
            viewBackground = itemView.findViewById(R.id.view_Background);
            viewForeground = itemView.findViewById(R.id.view_Foreground);

        }


        public void bindAudio(final AudioInfo audioInfo) {
            audio_name.setText(audioInfo.getName());
            audio_duration.setText(audioInfo.getAlbum());
            audio_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null ) {
                        // getAdapterPosition is read at tap time rather than using the bind
                        // position, so after a removal the row reports its current index.
                        onItemClickListener.onItemClick(audio_play, v, audioInfo, getAdapterPosition());
                    }

                }
            });
        }
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.playlist_item,parent,false);
        return new AudioViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AudioViewHolder holder, final int position) {
        mPostion = position;
        holder.bindAudio(audioInfos.get(position));

    }

    @Override
    public int getItemCount() {
        return audioInfos.size();
    }

    public void addAudios(List<AudioInfo> audios) {
        // Stores the caller's list itself, not a copy, so later removals here also change the
        // caller's list.
        this.audioInfos = audios;
        notifyDataSetChanged();
    }
}
