package co.ralvovel.ralvovel.ui.caption;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import app.cache.MediaCache2;
import app.data.MediaMessage;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView;

public class AudioPreviewActivity extends RalvoVelBaseActivity {
    /*
     * The player view which contains the UI for playing audio.
     */
    protected VoicePlayerView voicePlayer;

    /*
     *  Load the message into the player if it is not loaded yet, then hand over to the player.
     */
    private void togglePlayback( MediaMessage msg, View view) {
        // The source is handed to the player only when the player's loaded media ID differs from
        // this message's label, so tapping play again on the same message skips the reload.
        if (!VoicePlayerView.getLoadedMediaID().equals(msg.label)) {
            voicePlayer.setSource(msg.toMediaDataSource(),msg.getBytes());
        }

        voicePlayer.togglePlay();
    }

    /*
     * Create an Intent to start this Activity
     * @param context
     * @param audioPath
     * @return the intent
     */
    public static Intent createIntent(Context context, String audioPath)
    {
        Intent intent= new Intent(context, AudioPreviewActivity.class );
        // The key "fileName" must match the one read back in setupPlayer; both are plain strings
        // with no shared constant.
        intent.putExtra( "fileName", audioPath );
        return intent;
    }

    /*
     * Load the media from bytes and file name.
     * @param msg
     */
    protected void loadMedia(MediaMessage msg)
    {
        voicePlayer.setMedia(msg.label,msg.kind);
        voicePlayer.setPlayListener(view -> togglePlayback(msg, view));
    }

    /*
     * Setup the view's UI
     */
    protected void setupPlayer()
    {
        voicePlayer = findViewById(R.id.audioView);

        String audioPath = this.getIntent().getStringExtra("fileName");

        //Load the raw audio bytes from the cache
        byte [] bytes =  MediaCache2.loadAudioBytes(audioPath);
        MediaMessage msg = new MediaMessage(audioPath,bytes,audioPath,0,0 );
        loadMedia(msg);
      }

    /*
     * Create this activity
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_preview);

        // setupPlayer looks up the player view, so the layout must already be set; otherwise
        // findViewById returns null.
        setupPlayer();

        if ( getSupportActionBar() != null)
            getSupportActionBar().hide();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setNavigationBarColor(Color.BLACK);
    }

    /*
     * Cleanup
     */
    @Override
    protected void onDestroy() {
        // voicePlayer stays null if onCreate never reached setupPlayer, so the release call is
        // guarded.
        if ( voicePlayer != null ) {
            voicePlayer.release();
        }
        super.onDestroy();
    }
}
