/*
 * Shows an image handed over through the static sharedBitmap field and collects a caption for it,
 * returning the trimmed text to the caller as the activity result. Callers build the start Intent
 * with createIntent or createIntentWithKeyboard, set sharedBitmap, then start the activity.
 * onCreate and onResume both end the screen when the bitmap is null, and onBackPressed clears it.
 */
package co.ralvovel.ralvovel.ui.caption;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import app.cache.UiUtils;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

   /*
    * Simple activity to write a caption for an image.
    */
public class ImageCaptionActivity extends RalvoVelBaseActivity {
    
   /**
    * Set by the caller before launch; because it is static it outlives this activity, and this
    * class clears it only on back press.
    */
   public static Bitmap sharedBitmap = null;

   private EditText captionInput;
   /**
    * Read from the isFirstQuestion extra, which defaults to true, so a caption is required unless
    * the caller passes false.
    */
   private boolean firstQuestion;

    /*
     * Get the send button click listener.
     * @return send click listener
     */
    private View.OnClickListener createSendClickListener() {
        return v -> submitCaption(v);
    }

    /*
     *  Submit the caption
     */
    private void submitCaption(View v)
    {
        String captionInputString = captionInput.getText().toString().trim();
        // An empty or all-whitespace caption is rejected only on the first question; the dialog
        // leaves this screen open for another try.
        if (firstQuestion && captionInputString.isEmpty()) {
            String title = "Caption Required";
            String message = "Caption is required for this question. Tell us more about this photo.";
            UiUtils.showInfoDialog(ImageCaptionActivity.this, title, message);
        }else {
            if(getIntent().getBooleanExtra("dismisKeyboard", false)) {
                UiUtils.hideKeyboard(ImageCaptionActivity.this);
            }
            // The caption becomes the action string of the result Intent, so the caller reads it
            // with getAction().
            setResult(RESULT_OK,new Intent(captionInputString));
            finish();
        }
    }
        
    /*
     * Return an intent for this. The caption and firstQuestion extras are set.
     */
    public static Intent createIntent( Context context, boolean firstQuestion , String caption)
    {
        Intent n= new Intent(context,ImageCaptionActivity.class );
        n.putExtra( "isFirstQuestion", firstQuestion );
        n.putExtra( "caption", caption );
        return n;
    }

    public static Intent createIntentWithKeyboard(Context context, boolean firstQuestion , String caption,  boolean dismisKeyboard)
    {
        Intent n= createIntent(context,firstQuestion,caption);
        // Read back in submitCaption, which hides the keyboard before finishing only when this is
        // true.
        n.putExtra( "dismisKeyboard", dismisKeyboard );
        return n;
    }

    /*
     * Clear the shared bitmap and return to the previous activity.
     */
    @Override
    public void onBackPressed() {
        sharedBitmap = null;
        super.onBackPressed();
    }

    /*
     *  Activity's create handler
     */
   @Override
   protected void onCreate( Bundle bundle)
    {
        super.onCreate( bundle );

        setContentView( R.layout.activity_image_caption_input );

        firstQuestion = getIntent().getBooleanExtra("isFirstQuestion",true);

        // Without a bitmap there is nothing to caption, so the screen closes before any view is
        // wired up, and the early return keeps the null bitmap from reaching setImageBitmap.
        if (sharedBitmap == null ) {
            UiUtils.showToast(getApplicationContext(),"Failed to select image, please choose another.", Toast.LENGTH_SHORT );
            finish();
            return;
        }

        ImageView imageView = findViewById(R.id.image_imageCaptionView);


        imageView.setImageBitmap(sharedBitmap);

        findViewById(R.id.btnSend).setOnClickListener(createSendClickListener());

        captionInput = findViewById(R.id.image_inputText);

        if(firstQuestion) {
            captionInput.setHint(getString(R.string.enterrequiredcaptionhint));
        } else{
            captionInput.setHint(getString(R.string.enteroptionalcaptionhint));
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setNavigationBarColor(Color.BLACK);

        Intent intent = getIntent();
        String caption = intent.getStringExtra("caption");
        // Prefills the field with the caption passed to createIntent; without it the hint chosen
        // above stays visible.
        if(caption != null){
            captionInput.setText(caption);
        }
    }


    /*
     * If there is no longer a bitmap cancel this dialog
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Covers a return to this screen after sharedBitmap was cleared, reporting cancellation
        // instead of a caption.
        if (sharedBitmap == null ) {
            setResult(RESULT_CANCELED);
           finish();
        }
    }

}
