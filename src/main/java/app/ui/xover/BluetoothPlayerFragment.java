/*
 * Shows Bluetooth audio playback from the shared AppState singleton and sends play/pause, next and
 * previous commands through the shared BluetoothController. The host must call
 * updateConnectionState to set the play flag and enable the buttons, pass incoming music messages
 * to onMessage, and call setSoundListener before the sound button is used. A looping disk rotation
 * and a swinging needle mirror the play state, and the disk resumes from its last recorded angle.
 * All public update methods touch views bound in onCreateView, so they need a live view.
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

public class BluetoothPlayerFragment extends Fragment {

    /**
     * Set only from btAudioState in updateConnectionState; updateTrackInfo reuses it to redraw the
     * play icon and the animation.
     */
    private boolean playing = false;
    BluetoothController messageSender = BluetoothController.getInstance();
    AppState playerStore = AppState.getInstance();
    private ImageView diskImage;
    private ImageView needleImage;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton playButton;
    private ImageButton soundButton;
    private TextView btStatusText;
    private TextView artistText;
    private TextView songText;
    private TextView albumText;
    private TextView currTimeText;
    private TextView totalTimeText;
    private SeekBar timeSeekBar;

    View rootView;

    private ObjectAnimator needleAnimator;
    private ObjectAnimator diskAnimator;
    /**
     * Last rotation reported by the disk animator. It is kept on the fragment rather than the
     * view, so a restarted spin, even on a recreated view, continues from the angle where it
     * stopped.
     */
    private float diskAngle = 0;

    private SoundToggleListener soundListener;

    public BluetoothPlayerFragment() {
    }

    /**
     * Splits seconds into zero-padded minutes and seconds, so 125 gives "02:05"; %02d is only a
     * minimum width, so 6000 gives "100:00".
     */
    private String formatTime(int time) {
        return String.format("%02d", time / 60) + ":" + String.format("%02d", time % 60);
    }

    /**
     * Each call builds a fresh 300 ms needle animator from the needle's current angle, swinging it
     * to 20 degrees for play or back to 0 for pause.
     */
    private void setPlaying(boolean playOn) {
        if (playOn) {
            playButton.setImageResource(R.drawable.player_puase);
            needleAnimator = ObjectAnimator.ofFloat(needleImage, "Rotation", 20.0f);
            needleAnimator.setDuration(300).start();
            if (!diskAnimator.isRunning()) {
                // A rotation of diskAngle - 360 looks the same as diskAngle, so the disk resumes
                // without a jump; stopped at 90, it restarts sweeping from -270 to 90.
                diskAnimator.setFloatValues(diskAngle - 360, diskAngle);
                diskAnimator.start();
            }
        } else {
            needleAnimator = ObjectAnimator.ofFloat(needleImage, "Rotation", 0);
            needleAnimator.setDuration(300).start();
            if (diskAnimator.isRunning()) {
                // cancel leaves the disk at its current rotation, and diskAngle already holds that
                // angle for the next start.
                diskAnimator.cancel();
            }
            playButton.setImageResource(R.drawable.player_play);
        }
    }

    /**
     * Reapplies the last play flag set by updateConnectionState; the message that triggered the
     * refresh does not change it.
     */
    private void updateTrackInfo() {
        AppState.PlayerState state = playerStore.getPlayerState();
        artistText.setText(state.getArtist());
        albumText.setText(state.getAlbum());
        songText.setText(state.getBtSongName());
        setPlaying(playing);
    }

    /**
     * The seek bar range is the total in seconds and its position the elapsed seconds; bindViews
     * disables it, so it only displays progress.
     */
    private void updateProgress(AppState.PlayerState state) {
        currTimeText.setText(formatTime(state.getCurrentTime()));
        totalTimeText.setText(formatTime(state.getTotalTime()));
        timeSeekBar.setMax(state.getTotalTime());
        timeSeekBar.setProgress(state.getCurrentTime());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_bt, container, false);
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
        timeSeekBar = (SeekBar) v.findViewById(R.id.sb_time);
        timeSeekBar.setEnabled(false);
        prevButton = (ImageButton) v.findViewById(R.id.btn_prev);
        nextButton = (ImageButton) v.findViewById(R.id.btn_next);
        playButton = (ImageButton) v.findViewById(R.id.btn_play);
        soundButton = (ImageButton) v.findViewById(R.id.btn_sound);
        prevButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        soundButton.setOnClickListener(clickListener);
        btStatusText = (TextView) v.findViewById(R.id.tv_bt_status);
        // One full turn per 20 seconds with linear timing, repeated without end, gives a steady 18
        // degrees per second.
        diskAnimator = ObjectAnimator.ofFloat(diskImage, "Rotation", diskAngle - 360, diskAngle);
        LinearInterpolator lin = new LinearInterpolator();
        diskAnimator.setInterpolator(lin);
        diskAnimator.setDuration(20000);
        diskAnimator.setRepeatCount(ValueAnimator.INFINITE);
        diskAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Records every frame's angle, so setPlaying can restart the sweep from the frame
                // where cancel stopped it.
                diskAngle = (float) animation.getAnimatedValue();
            }
        });
    }

    public void setSoundListener(SoundToggleListener listener) {
        soundListener = listener;
    }

    // Bluetooth audio state: 0 = disconnected, 1 = connected and paused, 2 = playing
    public void updateConnectionState() {
        // State 0 disables the transport buttons and leaves the play icon and the animation as
        // they were.
        if (AppState.getInstance().btAudioState == 0) {
            playButton.setEnabled(false);
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
            btStatusText.setText(getResources().getString(R.string.bt_audio_disconnected));
        } else {
            if (AppState.getInstance().btAudioState == 1) {
                playing = false;
            } else if (AppState.getInstance().btAudioState == 2) {
                playing = true;
            } else {
                // Any state other than 0, 1 or 2 leaves the buttons, the animation and the status
                // text untouched.
                return;
            }
            playButton.setEnabled(true);
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
            setPlaying(playing);
            btStatusText.setText(getResources().getString(R.string.bt_audio_connected));
        }
    }

    /**
     * Handles only ids in two code ranges, from MSG_MUSIC_0 to MSG_MUSIC_ID3_ALBUM and the _JL ID3
     * block, and ignores all others. Time messages refresh only the progress; any other id in
     * range refreshes the whole track display. The values are read from AppState, so they must be
     * stored there before this call.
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

    /**
     * One listener serves all four buttons and dispatches on view id. The transport buttons only
     * send commands; the icon and the disk animation change only when updateConnectionState or
     * onMessage runs.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_next:
                    sendMessage(CommandBuilder.build(ChannelMap.MessageType2.MSG_BT_NEXT_FILE, null));
                    break;
                case R.id.btn_play:
                    sendMessage(CommandBuilder.build(ChannelMap.MessageType2.MSG_BT_PLAY_PAUSE, null));
                    break;
                case R.id.btn_prev:
                    sendMessage(CommandBuilder.build(ChannelMap.MessageType2.MSG_BT_PREV_FILE, null));
                    break;
                case R.id.btn_sound:
                    // Relies on setSoundListener having been called; onDestroyView clears the listener.
                    soundListener.onSoundToggle();
                    break;
                default:
                    break;
            }
        }
    };
}
