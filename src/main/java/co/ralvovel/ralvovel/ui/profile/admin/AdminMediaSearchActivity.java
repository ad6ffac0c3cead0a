/*
 * Lets an admin type a media key, fetch the matching image or audio for one of five screen types,
 * and open a preview of it. Each button calls searchMedia with its own ScreenType, and searchMedia
 * chooses image or audio from the input text and runs the work on a new thread. The cacheAndShow
 * methods check MediaCache2 first, download and store on a miss, and then start the preview
 * activity with the same key.
 */
package co.ralvovel.ralvovel.ui.profile.admin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.cache.MediaCache2;
import app.model.ImageFormat;
import app.model.ScreenType;
import app.network.AudioDownloader;
import app.network.ImageFetcher;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.caption.AudioPreviewActivity;
import co.ralvovel.ralvovel.ui.caption.ImagePreviewActivity;

public class AdminMediaSearchActivity extends RalvoVelBaseActivity
{
	/**
	 * Trimmed so leading or trailing spaces do not become part of the media key.
	 */
	private String getInputText() {return ((EditText) findViewById(R.id.input)).getText().toString().trim();}

	private void cacheAndShowImage(String input, ScreenType type)
	{
		// A cache hit skips the network; on a miss the fetch below runs on the worker thread that
		// searchMedia started, never on the main thread.
		Bitmap fileBytes = MediaCache2.loadCachedBitmap(input, ImageFormat.PNG);
		if(fileBytes == null)
		{
			ImageFetcher fetcher = new ImageFetcher(input, ImageFormat.PNG, type);
			Bitmap bmp = fetcher.loadBitmap();
			MediaCache2.saveBitmap(input+".png", bmp);
		}

		// The preview gets only the key, not the bitmap, and is started straight from the worker
		// thread.
		startActivity(ImagePreviewActivity.createIntent(AdminMediaSearchActivity.this, input, true));
	}

	private void cacheAndShowAudio(String input, ScreenType type)
	{
		byte[] fileBytes = MediaCache2.loadAudioBytes(input);
		if(fileBytes == null)
		{
			AudioDownloader fetcher = new AudioDownloader(input, type);
			// fileBytes is reassigned so the downloaded bytes are what gets saved under the input
			// key.
			fileBytes = fetcher.fetchAudio();
			MediaCache2.saveAudioBytes(input, fileBytes);
		}

		startActivity(AudioPreviewActivity.createIntent(AdminMediaSearchActivity.this, input));
	}

	// inputs containing "?" are images, inputs containing "~" are audio
	private void searchMedia(ScreenType type)
	{
		final String input = getInputText();
		final ScreenType tp = type;

		// "?" is tested first, so input holding both characters is treated as an image; input with
		// neither starts no thread and does nothing visible.
		if(input.contains("?"))
			new Thread(() -> cacheAndShowImage(input,tp)).start();
		else if(input.contains("~"))
			new Thread(() -> cacheAndShowAudio(input,tp)).start();
	}

	private void onConvoClicked(View view)
	{
		searchMedia(ScreenType.Convo);
	}

	private void onPulseClicked(View view)
	{
		searchMedia(ScreenType.Pulse);
	}

	private void onTipsClicked(View view)
	{
		searchMedia(ScreenType.ParadiseTips);
	}

	private void onPonderClicked(View view)
	{
		searchMedia(ScreenType.Ponder);
	}

	private void onProfileClicked(View view)
	{
		searchMedia(ScreenType.Profile);
	}

	public static Intent createIntent(Context context)
	{
		return new Intent(context, AdminMediaSearchActivity.class);
	}

	/**
	 * Wires the five buttons of activity_admin_media_search to handlers that differ only in the
	 * ScreenType they pass.
	 */
	private void bindButtons()
	{
		AdminMediaSearchActivity l = this;
		findViewById(R.id.getConvo).setOnClickListener(v -> l.onConvoClicked(v));
		findViewById(R.id.getPulse).setOnClickListener(v -> l.onPulseClicked(v));
		findViewById(R.id.getTips).setOnClickListener(v -> l.onTipsClicked(v));
		findViewById(R.id.getPonder).setOnClickListener(v -> l.onPonderClicked(v));
		findViewById(R.id.getProfile).setOnClickListener(v -> l.onProfileClicked(v));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_media_search);
		bindButtons();

		// Focus goes to the input so the admin can type a key at once.
		EditText input = findViewById(R.id.input);
		input.requestFocus();
	}
}
