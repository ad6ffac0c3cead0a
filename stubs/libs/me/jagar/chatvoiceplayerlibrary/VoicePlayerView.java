// Replacement for the chat voice player view (me.jagar chatvoiceplayerlibrary, app's own variant), for this build:
// a play/pause button, a seek bar, a time label and a loading spinner that play one clip through MediaPlayer.
package me.jagar.chatvoiceplayerlibrary;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class VoicePlayerView extends LinearLayout {

    /** Told the clip's length in seconds once a source is loaded. */
    public interface OnDurationLoadedListener {
        void onDurationLoaded(int seconds, String mediaId);
    }

    private static VoicePlayerView loadedBy; // the live player that holds the loaded clip, its mediaId
    private static int speakerOutSource = 1;

    private final ImageButton playButton;
    private final SeekBar seekBar;
    private final TextView timeText;
    private final ProgressBar loading;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private String mediaId = "";
    private int durationSeconds;
    private OnClickListener playListener;
    private OnDurationLoadedListener durationListener;

    public VoicePlayerView(Context context) {
        this(context, null);
    }

    public VoicePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        playButton = new ImageButton(context);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setContentDescription("Play");
        playButton.setOnClickListener(v -> {
            if (playListener != null) playListener.onClick(v);
            else togglePlay();
        });
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                if (fromUser && player != null) player.seekTo(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        timeText = new TextView(context);
        loading = new ProgressBar(context);
        loading.setVisibility(GONE);
        addView(playButton);
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(timeText);
        addView(loading);
        showTime(0);
    }

    /** Id of the clip held by the live player that last loaded a source; "" once that player is released or its view leaves the screen or shows another clip. */
    public static String getLoadedMediaID() {
        return loadedBy == null ? "" : loadedBy.mediaId;
    }

    /** 0 plays through the earpiece (voice call stream), anything else through the speaker. */
    public static void setSpeakerOutSource(int source) {
        speakerOutSource = source;
    }

    /** Shows a clip by id and known length (seconds) without loading it; "" clears the view. */
    public void setMedia(String id, int seconds) {
        String shown = id == null ? "" : id;
        // the loaded clip is no longer this view's, or another view now shows it without holding it
        if (loadedBy != null && (loadedBy == this) != shown.equals(loadedBy.mediaId)) loadedBy.forgetLoaded();
        mediaId = shown;
        durationSeconds = seconds;
        seekBar.setProgress(0);
        showTime(seconds);
    }

    /** Loads a clip from memory; a later togglePlay plays it. */
    public void setSource(MediaDataSource source, byte[] data) {
        load(p -> p.setDataSource(source));
    }

    /** Loads a clip from a file path. */
    public void setAudio(String path) {
        load(p -> p.setDataSource(path));
    }

    public void togglePlay() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
            playButton.setImageResource(android.R.drawable.ic_media_play);
        } else {
            player.start();
            playButton.setImageResource(android.R.drawable.ic_media_pause);
            handler.post(ticker);
        }
    }

    public void release() {
        forgetLoaded();
        handler.removeCallbacks(ticker);
        if (player != null) {
            player.release();
            player = null;
        }
        playButton.setImageResource(android.R.drawable.ic_media_play);
        seekBar.setProgress(0);
    }

    public void setIsLoading(int visibility) {
        loading.setVisibility(visibility);
        playButton.setEnabled(visibility != VISIBLE);
    }

    /** Length of the loaded clip in seconds. */
    public int getMediaDuration() {
        return durationSeconds;
    }

    public void setPlayListener(OnClickListener listener) {
        playListener = listener;
    }

    public void setOnDurationLoadedListener(OnDurationLoadedListener listener) {
        durationListener = listener;
    }

    private interface SourceSetter {
        void set(MediaPlayer p) throws Exception;
    }

    private void load(SourceSetter setter) {
        release();
        player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(speakerOutSource == 0
                    ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA).build());
            setter.set(player);
            player.prepare();
            player.setOnCompletionListener(p -> {
                playButton.setImageResource(android.R.drawable.ic_media_play);
                seekBar.setProgress(0);
            });
            loadedBy = this;
            seekBar.setMax(player.getDuration());
            durationSeconds = player.getDuration() / 1000;
            showTime(durationSeconds);
            if (durationListener != null) durationListener.onDurationLoaded(durationSeconds, mediaId);
        } catch (Exception e) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        forgetLoaded();
    }

    private void forgetLoaded() {
        if (loadedBy == this) loadedBy = null;
    }

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                seekBar.setProgress(player.getCurrentPosition());
                showTime(player.getCurrentPosition() / 1000);
                handler.postDelayed(this, 200);
            }
        }
    };

    private void showTime(int seconds) {
        timeText.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }
}
