/*
 * Shows USB music playback from the shared AppState and sends transport, repeat and folder
 * commands through the shared BluetoothController. Unlike the Bluetooth player, it reads the play
 * state from PlayerState.isPlaying on every track refresh, and it keeps the repeat mode in
 * AppState.repeatMode. The host passes incoming music messages to onMessage and sets the sound
 * listener; every update needs the views bound in onCreateView. A long press on previous or next
 * steps between folders instead of tracks.
 */
package app.ui.xover;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zcm.zcm_application.R;

import app.dsp.core.protocol.AppState;
import app.dsp.core.protocol.BluetoothController;
import app.dsp.core.protocol.ChannelMap;
import app.dsp.core.protocol.CommandBuilder;

public class UsbPlayerFragment extends Fragment {

    BluetoothController messageSender = BluetoothController.getInstance();
    AppState playerStore = AppState.getInstance();
    private ImageView diskImage;
    private ImageView needleImage;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton playButton;
    private ImageButton repeatButton;
    private ImageButton soundButton;
    private TextView artistText;
    private TextView songText;
    private TextView albumText;
    private TextView currTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;

    View rootView;

    private ObjectAnimator needleAnimator;
    private ObjectAnimator diskAnimator;
    /**
     * Last rotation reported by the disk animator. It is kept on the fragment, so a restarted
     * spin, even on a recreated view, continues from the angle where it stopped.
     */
    private float diskAngle = 0;

    private SoundToggleListener soundListener;

    /**
     * Splits seconds into zero-padded minutes and seconds, so 65 gives "01:05"; minutes above 99
     * only widen the field.
     */
    private String formatTime(int time) {
        return String.format("%02d", time / 60) + ":" + String.format("%02d", time % 60);
    }

    /**
     * Builds a fresh 300 ms needle animator on each call, swinging the needle to 20 degrees while
     * playing or back to 0, and starts the disk only if it is not already spinning.
     */
    private void updatePlayState() {
        if (playerStore.getPlayerState().isPlaying()) {
            playButton.setImageResource(R.drawable.player_puase);
            needleAnimator = ObjectAnimator.ofFloat(needleImage, "Rotation", 20.0f);
            needleAnimator.setDuration(300).start();
            if (!diskAnimator.isRunning()) {
                // Starting at diskAngle - 360 looks identical to diskAngle; stopped at 200, the
                // disk restarts sweeping from -160 to 200 without a visible jump.
                diskAnimator.setFloatValues(diskAngle - 360, diskAngle);
                diskAnimator.start();
            }
        } else {
            needleAnimator = ObjectAnimator.ofFloat(needleImage, "Rotation", 0);
            needleAnimator.setDuration(300).start();
            if (diskAnimator.isRunning()) {
                // cancel leaves the disk at its current rotation, which the update listener has
                // already stored in diskAngle.
                diskAnimator.cancel();
            }
            playButton.setImageResource(R.drawable.player_play);
        }
    }

    /**
     * Each track-info message redraws the titles, the play state and the repeat icon from AppState
     * in one pass.
     */
    private void updateTrackInfo() {
        AppState.PlayerState state = playerStore.getPlayerState();

        artistText.setText(state.getArtist());
        albumText.setText(state.getAlbum());
        songText.setText(state.getUsbSongName());
        updatePlayState();
        updateRepeatIcon();
    }

    /**
     * The seek bar range is the total in seconds and its position the elapsed seconds; it is
     * disabled in bindViews, so it only displays progress.
     */
    private void updateProgress(AppState.PlayerState state) {
        currTimeText.setText(formatTime(state.getCurrentTime()));
        totalTimeText.setText(formatTime(state.getTotalTime()));
        seekBar.setMax(state.getTotalTime());
        seekBar.setProgress(state.getCurrentTime());
    }

    // repeat mode: 0 = repeat all, otherwise repeat one
    private void updateRepeatIcon() {
        if (AppState.getInstance().repeatMode == 0) {
            repeatButton.setImageResource(R.drawable.player_repeat_all);
        } else {
            repeatButton.setImageResource(R.drawable.player_repeat_one);
        }
    }

    /**
     * Handles only ids in the MSG_MUSIC_0 to MSG_MUSIC_ID3_ALBUM range and the _JL ID3 range. Time
     * messages refresh the progress only; every other id in range refreshes the whole display. All
     * values are read from AppState, so they must be stored before this call.
     */
    public void onMessage(ChannelMap.CommandType cmd, ChannelMap.MessageType2 msgId) {
        int id = msgId.getCode();
        if ((id >= ChannelMap.MessageType2.MSG_MUSIC_0.getCode() &&
                id <= ChannelMap.MessageType2.MSG_MUSIC_ID3_ALBUM.getCode()) ||
                (id >= ChannelMap.MessageType2.MSG_MUSIC_ID3_FILE_NAME_JL.getCode() &&
                        id <= ChannelMap.MessageType2.MSG_MUSIC_ID3_ALBUM_JL.getCode())) {

            AppState.PlayerState state = playerStore.getPlayerState();

            switch (msgId) {
                case MSG_MUSIC_CURR_TIME:
                case MSG_MUSIC_TOTAL_TIME:
                    updateProgress(state);
                    break;
                default:
                    updateTrackInfo();
                    break;
            }
        }
    }

    public void sendMessage(byte buff[]) {
        messageSender.send(buff);
    }

    public UsbPlayerFragment() {
    }

    /**
     * Dispatches on view id. Play and the track buttons only send commands, while repeat also
     * updates AppState and its icon at once.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_next:
                    sendMessage(CommandBuilder.build(ChannelMap.MessageType2.MSG_MUSIC_NEXT_FILE, null));
                    break;
                case R.id.btn_play:
                    sendMessage(CommandBuilder.build(ChannelMap.MessageType2.MSG_MUSIC_PP, null));
                    break;
                case R.id.btn_prev:
                    sendMessage(CommandBuilder.build(ChannelMap.MessageType2.MSG_MUSIC_PREV_FILE, null));
                    break;
                case R.id.btn_sound:
                    // Relies on setSoundListener having been called; onDestroyView clears the listener.
                    soundListener.onSoundToggle();
                    break;
                case R.id.btn_repeat:
                    // Maps 0 to 1 and any other value to 0, so a stored 2 would also become 0.
                    AppState.getInstance().repeatMode = AppState.getInstance().repeatMode == 0 ? 1 : 0;
                    // Sends the new mode as the command value, and the icon changes straight away
                    // without waiting for a reply.
                    sendMessage(CommandBuilder.build(ChannelMap.MessageType2.MSG_MUSIC_RPT, AppState.getInstance().repeatMode));
                    updateRepeatIcon();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registered only on the previous and next buttons, where a long press sends the folder
     * commands MSG_MUSIC_SUB_DIR and MSG_MUSIC_ADD_DIR.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.btn_next:
                    sendMessage(CommandBuilder.build(ChannelMap.MessageType2.MSG_MUSIC_ADD_DIR, null));
                    break;
                case R.id.btn_prev:
                    sendMessage(CommandBuilder.build(ChannelMap.MessageType2.MSG_MUSIC_SUB_DIR, null));
                    break;
                default:
                    break;
            }
            // Returning true consumes the long press, so the button does not also deliver a click
            // that would skip a track.
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_usb, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        soundListener = null;
        // The endless disk spin goes with its view; a new view builds a new animator.
        diskAnimator.cancel();
        super.onDestroyView();
    }

    public void bindViews(View v) {
        diskImage = (ImageView) v.findViewById(R.id.iv_disk);
        needleImage = (ImageView) v.findViewById(R.id.iv_needle);
        // With the pivot at the needle's top-left corner, rotation swings it about that end
        // instead of spinning it about its centre.
        needleImage.setPivotX(0);
        needleImage.setPivotY(0);
        artistText = (TextView) v.findViewById(R.id.tv_artist);
        songText = (TextView) v.findViewById(R.id.tv_song);
        albumText = (TextView) v.findViewById(R.id.tv_album);
        currTimeText = (TextView) v.findViewById(R.id.tv_curr_time);
        totalTimeText = (TextView) v.findViewById(R.id.tv_all_time);
        seekBar = (SeekBar) v.findViewById(R.id.sb_time);
        seekBar.setEnabled(false);
        prevButton = (ImageButton) v.findViewById(R.id.btn_prev);
        nextButton = (ImageButton) v.findViewById(R.id.btn_next);
        playButton = (ImageButton) v.findViewById(R.id.btn_play);
        repeatButton = (ImageButton) v.findViewById(R.id.btn_repeat);
        soundButton = (ImageButton) v.findViewById(R.id.btn_sound);

        prevButton.setOnClickListener(clickListener);
        prevButton.setOnLongClickListener(longClickListener);
        nextButton.setOnClickListener(clickListener);
        nextButton.setOnLongClickListener(longClickListener);
        playButton.setOnClickListener(clickListener);
        repeatButton.setOnClickListener(clickListener);
        soundButton.setOnClickListener(clickListener);

        // One full turn every 20 seconds with linear timing, repeated without end, gives a steady
        // 18 degrees per second.
        diskAnimator = ObjectAnimator.ofFloat(diskImage, "Rotation", diskAngle - 360, diskAngle);
        LinearInterpolator lin = new LinearInterpolator();
        diskAnimator.setInterpolator(lin);
        diskAnimator.setDuration(20000);
        diskAnimator.setRepeatCount(ValueAnimator.INFINITE);
        diskAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Stores each frame's angle so updatePlayState can restart the sweep where cancel
                // stopped it.
                diskAngle = (float) animation.getAnimatedValue();
            }
        });
    }

    public void reset() {
    }

    public void setSoundListener(SoundToggleListener listener) {
        soundListener = listener;
    }
}
