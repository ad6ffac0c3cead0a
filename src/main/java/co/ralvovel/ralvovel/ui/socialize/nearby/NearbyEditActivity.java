/*
 * Lets the user edit their nearby marker (category image, a name capped at 15 characters, a
 * description and an on/off switch) and send it with UpdateNearby. onCreate fills the fields from
 * the restored bundle, or on first launch from the intent and UserSettings. It also snapshots the
 * stored coordinates into savedLatitude/savedLongitude. NearbyEditDialog returns edited text
 * through onDetailsChanged, and ListenerHub pushes locations into update, which geocodes them on a
 * worker thread and posts the address back to the UI thread. saveChanges either finishes when
 * nothing differs from settings or sends an update whose success callback refreshes the snapshot.
 * onDestroy restores the snapshot into settings when the stored latitude no longer matches it.
 */
package co.ralvovel.ralvovel.ui.socialize.nearby;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import maps.GeocodeHelper;

import app.cache.ContactCache;
import app.cache.ListenerHub;
import app.cache.MediaCache2;
import app.cache.UiUtils;

import app.settings.UserPrefs;
import app.settings.UserSettings;

import app.network.UpdateNearby;

import app.core.AppContext;

public class NearbyEditActivity extends RalvoVelBaseActivity implements ListenerHub.LocationListener2, NearbyEditDialog.OnDetailsChangedListener {

    /**
     * Shared settings cache: read for the initial values and the unchanged check in saveChanges,
     * and written back in onDestroy.
     */
    private UserSettings settings;

    /**
     * Category index 0 to 5, mapped to a drawable in bindNearbyCard and set in onCategorySelected;
     * any value outside 1 to 5 shows the thought icon.
     */
    private int nearbyImage;
    private String nearbyName;
    private String nearbyDescription;
    private boolean nearbyEnabled;
    /**
     * Coordinates stored in settings when the screen first opened, kept across recreation through
     * the bundle, and updated only after a successful save.
     */
    private float savedLatitude, savedLongitude;

    /**
     * Built on first use in showImagePicker and reused afterwards.
     */
    private PopupWindow imagePopup;
    /**
     * Assigned in onCreateOptionsMenu; the edit handlers call setEnabled on it, so they rely on
     * the menu already being created.
     */
    private MenuItem saveItem;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_edit);

        settings = UserPrefs.getInstance().cache;
        // On recreation the snapshot comes from the bundle rather than settings, so it still holds
        // the coordinates from the first launch even if settings changed meanwhile.
        savedLatitude = savedInstanceState != null ? savedInstanceState.getFloat("savedLatitude") : settings.getLatitude();
        savedLongitude = savedInstanceState != null ? savedInstanceState.getFloat("savedLongitude") : settings.getLongitude();

        if (savedInstanceState != null) {
            nearbyEnabled = savedInstanceState.getBoolean(
                    "isNearbyEnabled", settings.isNearbyEnabled()
            );
            nearbyImage = savedInstanceState.getInt(
                    "nearbyImage", settings.getNearbyImage()
            );
            // An empty stored name falls back to the current contact's display name, both here and
            // on first launch.
            nearbyName = savedInstanceState.getString(
                    "nearbyName", settings.getNearbyName().isEmpty()
                            ? ContactCache.getInstance().getCurrentContact().displayName : settings.getNearbyName()
            );
            nearbyDescription = savedInstanceState.getString(
                    "nearbyDescription", settings.getNearbyDescription()
            );
        } else {
            // On first launch the enabled flag comes from the intent extra written by
            // createIntent, with the stored setting as default.
            nearbyEnabled = getIntent().getBooleanExtra(
                    "isNearbyEnabled", settings.isNearbyEnabled()
            );
            nearbyImage = settings.getNearbyImage();
            nearbyName = settings.getNearbyName().isEmpty()
                    ? ContactCache.getInstance().getCurrentContact().displayName : settings.getNearbyName();
            nearbyDescription = settings.getNearbyDescription();
        }

        // The marker name is limited to 15 characters
        nearbyName = nearbyName.substring(0, Math.min(15, nearbyName.length()));

        setupSwitch();
        bindNearbyCard();
        setupCurrentPin();

        // Registers this activity as the receiver of location updates; onDestroy clears it again.
        ListenerHub.setLocationListener(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_nearby_edit, menu);
        saveItem = menu.findItem(R.id.menu_save);
        // Save starts enabled only when createIntent was called with forSocialize true; any later
        // edit enables it.
        saveItem.setEnabled(getIntent().getBooleanExtra("isSaveEnabled", false));
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        // Undoes a coordinate change that was never saved successfully, unless the screen is only
        // being recreated.
        if (!isChangingConfigurations() && savedLatitude != settings.getLatitude()) {
            settings.setLatitude(savedLatitude);
            settings.setLongitude(savedLongitude);
        }
        ListenerHub.setLocationListener(null);
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button also goes through saveChanges, so leaving this way either finishes
        // unchanged or sends the edits.
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.menu_save:
                saveChanges();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys match those read back in onCreate.
        outState.putInt("nearbyImage", nearbyImage);
        outState.putString("nearbyName", nearbyName);
        outState.putString("nearbyDescription", nearbyDescription);
        outState.putBoolean("isNearbyEnabled", nearbyEnabled);
        outState.putFloat("savedLatitude", savedLatitude);
        outState.putFloat("savedLongitude", savedLongitude);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onDetailsChanged(String name, String description) {
        // Same 15-character cap as in onCreate: a 20-character name keeps only its first 15
        // characters.
        nearbyName = name.substring(0, Math.min(15, name.length()));
        nearbyDescription = description;
        ((TextView) findViewById(R.id.nearbyName)).setText(nearbyName);
        ((TextView) findViewById(R.id.nearbyDescription)).setText(nearbyDescription);
        saveItem.setEnabled(true);
    }


    @Override
    public void update(Location l) {
        // Hides the loading dialog that onResetClicked leaves showing for other status values.
        progressDialog.finishProgress();
        TextView nearbyLocationBox = (TextView) findViewById(R.id.locationname);
        if (l != null) {
            // Geocoding runs off the main thread; updateAddressText posts the result back with
            // runOnUiThread.
            new Thread(() -> updateAddressText(l, nearbyLocationBox)).start();
        }
        else
            nearbyLocationBox.setText("Location Unknown");
    }


    /**
     * forSocialize becomes the isSaveEnabled extra that decides the initial state of the save
     * item.
     */
    public static Intent createIntent(Context context, Boolean nearbyEnabled, boolean forSocialize) {
        Intent intent = new Intent(context, NearbyEditActivity.class);
        intent.putExtra("isNearbyEnabled", nearbyEnabled);
        intent.putExtra("isSaveEnabled", forSocialize);
        return intent;
    }

    private UpdateNearby.Callback createSaveCallback() {
        // onSuccess copies the current coordinates into the snapshot so onDestroy keeps them, then
        // finishes; onError leaves the screen open with a toast so the user can retry.
        return new UpdateNearby.Callback() {
            @Override public void onSuccess() {
                savedLatitude = settings.getLatitude();
                savedLongitude = settings.getLongitude();
                ListenerHub.counterUpdate();
                progressDialog.finishProgress();
                finish();
            }
            @Override public void onError(String msg) {
                progressDialog.finishProgress();
                UiUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
            }
        };
    }

    /**
     * The listener is attached only after setChecked, so applying the initial state does not run
     * onEnabledChanged, which would touch saveItem before the menu exists.
     */
    private void setupSwitch() {
        SwitchCompat nearbySwitch = (SwitchCompat) findViewById(R.id.switch_nearby);
        nearbySwitch.setChecked(nearbyEnabled);
        setGroupEnabled(nearbyEnabled, (ViewGroup) findViewById(R.id.detailContainerLocation));
        setGroupEnabled(nearbyEnabled, (ViewGroup) findViewById(R.id.pinBox));
        findViewById(R.id.thisishowitlooks).setAlpha(nearbyEnabled ? 1f : 0.7f);
        nearbySwitch.setOnCheckedChangeListener(createCheckedListener());
    }

    private void bindNearbyCard() {
        ImageView nearbyImageView = (ImageView) findViewById(R.id.nearbyImage);
        TextView nameTv = (TextView) findViewById(R.id.nearbyName);
        TextView descTv = (TextView) findViewById(R.id.nearbyDescription);

        // Index 0 and any unknown index keep this default.
        int drawableRes = R.drawable.ic_categorythoughtpressed;
        switch (nearbyImage) {
            case 1: drawableRes = R.drawable.ic_categoryfoodpressed; break;
            case 2: drawableRes = R.drawable.ic_categorycinemapressed; break;
            case 3: drawableRes = R.drawable.ic_categoryheartpressed; break;
            case 4: drawableRes = R.drawable.ic_categorygamepressed; break;
            case 5: drawableRes = R.drawable.ic_categorylifestylepressed; break;
        }
        nearbyImageView.setImageResource(drawableRes);
        nameTv.setText(nearbyName);
        descTv.setText(nearbyDescription);

        nearbyImageView.setOnClickListener(createImageClickListener());
        nameTv.setOnClickListener(createEditClickListener());
        descTv.setOnClickListener(createEditClickListener());
    }

    private void setupCurrentPin() {
        TextView locationNameTv = (TextView) findViewById(R.id.locationname);
        TextView currentPinTv = (TextView) findViewById(R.id.currentpin);
        Button resetButton = (Button) findViewById(R.id.btnreset);

        // Tests the stored name, not the edited one: with no saved marker the current-pin views
        // are hidden and no address lookup starts.
        if (settings.getNearbyName().isEmpty()) {
            currentPinTv.setVisibility(View.GONE);
            locationNameTv.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);
        } else {
            new Thread(() -> showCurrentAddress(locationNameTv)).start();
        }
        resetButton.setOnClickListener(createResetClickListener());
    }

    /**
     * Runs on a worker thread and looks up the coordinates currently stored in settings.
     */
    private void showCurrentAddress(TextView tv) {
        String addr = GeocodeHelper.getAddress(
                settings.getLatitude(),
                settings.getLongitude(),
                AppContext.context
        );
        runOnUiThread(() -> setTextView(tv, addr));
    }

    private static void setTextView(TextView tv, String value) {
        tv.setText(value);
    }

    /**
     * These factories adapt private methods to the listener interfaces with method references.
     */
    private View.OnClickListener createResetClickListener() {
        return this::onResetClicked;
    }

    private View.OnClickListener createImageClickListener() {
        return this::showImagePicker;
    }

    private View.OnClickListener createEditClickListener() {
        return this::showEditDialog;
    }

    private CompoundButton.OnCheckedChangeListener createCheckedListener() {
        return this::onEnabledChanged;
    }

    private View.OnClickListener createCategoryClickListener() {
        return this::onCategorySelected;
    }


    private void saveChanges() {
        // All six values must match settings for the screen to close without a request; the
        // coordinates are compared as exact floats.
        if (settings.getNearbyImage() == nearbyImage
                && nearbyName.equals(settings.getNearbyName())
                && nearbyDescription.equals(settings.getNearbyDescription())
                && settings.isNearbyEnabled() == nearbyEnabled
                && settings.getLatitude() == savedLatitude
                && settings.getLongitude() == savedLongitude) {
            finish();
        } else {
            // The loading dialog stays up until one of the save callback's methods hides it.
            progressDialog.show(getSupportFragmentManager(), toString());
            // -180 marks an unset coordinate; 0,0 is sent instead
            if (settings.getLongitude() != -180.0f
                    && settings.getLatitude() != -180.0f) {
                UpdateNearby updateNearby = new UpdateNearby(nearbyName, nearbyDescription, nearbyImage, nearbyEnabled, settings.getLatitude(), settings.getLongitude());
                updateNearby.setListener(createSaveCallback());
                updateNearby.send();
            } else {
                UpdateNearby updateNearby = new UpdateNearby(nearbyName, nearbyDescription, nearbyImage, nearbyEnabled, 0f, 0f);
                updateNearby.setListener(createSaveCallback());
                updateNearby.send();
            }

        }
    }

    private void onResetClicked(View v) {
        progressDialog.show(getSupportFragmentManager(), toString());
        // -1 shows a toast and closes the screen. 0 offers the location settings. For other values
        // the loading dialog is left for update to hide.
        int status = ListenerHub.currentCount();
        if (status == -1) {
            UiUtils.showToast(getApplicationContext(), "Please try again", Toast.LENGTH_SHORT);
            progressDialog.finishProgress();
            finish();
        } else if (status == 0) {
            progressDialog.finishProgress();
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle("Location Service Offline");
            alert.setMessage("Would you like to enable location to use Nearby?");
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", this::openLocationSettings);
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, "No", (DialogInterface.OnClickListener) null);
            alert.show();
        }
        saveItem.setEnabled(true);
    }

    /**
     * After opening the system location settings this editor closes, so unsaved edits are dropped.
     */
    private void openLocationSettings(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
        finish();
    }

    /**
     * Registered as the popup's dismiss listener, so the pin box is enabled again whether the
     * popup closes by a selection or an outside touch.
     */
    private void enablePinBox() {
        setGroupEnabled(true, (ViewGroup) findViewById(R.id.pinBox));
    }

    private void showImagePicker(View v) {
        // The pin box stays disabled while the popup is open.
        setGroupEnabled(false, (ViewGroup) findViewById(R.id.pinBox));
        if (imagePopup == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.fragment_nearby_image_select, null, false);
            imagePopup = new PopupWindow(
                    layout,
                    MediaCache2.dpToPx(getResources(), 300),
                    MediaCache2.dpToPx(getResources(), 50)
            );
            imagePopup.setElevation(MediaCache2.dpToPx(getResources(), 10));

            View.OnClickListener catClickListener = createCategoryClickListener();
            layout.findViewById(R.id.iconGeneral).setOnClickListener(catClickListener);
            layout.findViewById(R.id.iconFood).setOnClickListener(catClickListener);
            layout.findViewById(R.id.iconMovie).setOnClickListener(catClickListener);
            layout.findViewById(R.id.iconRomance).setOnClickListener(catClickListener);
            layout.findViewById(R.id.iconGame).setOnClickListener(catClickListener);
            layout.findViewById(R.id.iconLifeStyle).setOnClickListener(catClickListener);

            imagePopup.setOutsideTouchable(true);
            imagePopup.setOnDismissListener(this::enablePinBox);
        }
        imagePopup.showAsDropDown(findViewById(R.id.pinBox));
    }

    /**
     * The current name and description are passed as arguments and the dialog reports back through
     * onDetailsChanged; setCancelable(false) stops back presses and outside touches from closing
     * it.
     */
    private void showEditDialog(View v) {
        NearbyEditDialog dialog = new NearbyEditDialog();
        Bundle args = new Bundle();
        args.putString("nearbyName", nearbyName);
        args.putString("nearbyDescription", nearbyDescription);
        dialog.setArguments(args);
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "Display");
    }

    private void onEnabledChanged(CompoundButton btn, boolean isChecked) {
        // Reads the state from the button, which holds the same value as isChecked.
        nearbyEnabled = btn.isChecked();
        setGroupEnabled(nearbyEnabled, (ViewGroup) findViewById(R.id.detailContainerLocation));
        setGroupEnabled(nearbyEnabled, (ViewGroup) findViewById(R.id.pinBox));
        findViewById(R.id.thisishowitlooks).setAlpha(nearbyEnabled ? 1f : 0.7f);
        saveItem.setEnabled(true);
    }

    private void onCategorySelected(View v) {
        int imgRes = R.drawable.ic_categorythoughtpressed;
        // View ids map to the same indices bindNearbyCard reads: food 1, movie 2, romance 3, game
        // 4, lifestyle 5, and general or any other id 0.
        switch (v.getId()) {
            case R.id.iconFood:
                imgRes = R.drawable.ic_categoryfoodpressed;
                nearbyImage = 1;
                break;
            case R.id.iconGame:
                imgRes = R.drawable.ic_categorygamepressed;
                nearbyImage = 4;
                break;
            case R.id.iconGeneral:
                nearbyImage = 0;
                break;
            case R.id.iconLifeStyle:
                imgRes = R.drawable.ic_categorylifestylepressed;
                nearbyImage = 5;
                break;
            case R.id.iconMovie:
                imgRes = R.drawable.ic_categorycinemapressed;
                nearbyImage = 2;
                break;
            case R.id.iconRomance:
                imgRes = R.drawable.ic_categoryheartpressed;
                nearbyImage = 3;
                break;
            default:
                nearbyImage = 0;
                break;
        }
        // Dismissing also fires enablePinBox, so the next line enables the pin box a second time.
        imagePopup.dismiss();
        setGroupEnabled(true, (ViewGroup) findViewById(R.id.pinBox));
        ((ImageView) findViewById(R.id.nearbyImage)).setImageResource(imgRes);
        saveItem.setEnabled(true);
    }

    private static void setTextOnUi(TextView tv, String value) {
        tv.setText(value);
    }

    /**
     * Called on a worker thread from update; only the text change is posted to the UI thread.
     */
    private void updateAddressText(Location l, TextView tv) {
        String address = GeocodeHelper.getAddress(
                l.getLatitude(),
                l.getLongitude(),
                this
        );
        runOnUiThread(() -> setTextOnUi(tv, address));
    }

    /**
     * Recurses through nested groups. Children are made enabled and clickable, but only groups get
     * the alpha, and alpha compounds, so a group nested inside a disabled group is drawn at 0.7 ×
     * 0.7 = 0.49.
     */
    private void setGroupEnabled(boolean enabled, ViewGroup group) {
        group.setAlpha(enabled ? 1f : 0.7f);
        group.setEnabled(enabled);
        group.setClickable(enabled);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setEnabled(enabled);
            child.setClickable(enabled);
            if (child instanceof ViewGroup) {
                setGroupEnabled(enabled, (ViewGroup) child);
            }
        }
    }
}
