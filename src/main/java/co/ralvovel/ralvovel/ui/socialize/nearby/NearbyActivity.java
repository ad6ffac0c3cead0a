/*
 * Shows a map with the user's own marker and markers for nearby users, and opens an anonymous
 * conversation when a nearby user's info window is tapped. onCreate loads the nearby users once
 * (kept in the static nearbyUsers), checks location permission and requests the map; whichever of
 * the user list and the map arrives second draws the markers through addNearbyMarkers. When a
 * stored coordinate equals -180, the activity asks for location updates, saves the first fix into
 * UserSettings, reports it through ListenerHub and centres the map. Marker alpha carries identity:
 * 0.99 marks the user's own marker, and 1 + index × 0.001 marks a nearby user's list index, read
 * back in openMessageForMarker.
 */
package co.ralvovel.ralvovel.ui.socialize.nearby;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewSocialActivity;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import maps.GeocodeHelper;
import maps.NearbyInfoWindowAdapter;

import app.backup.ErrorLogger;

import app.cache.ListenerHub;
import app.cache.UiUtils;

import app.model.LogTag;
import app.model.MessageType;

import app.settings.UserPrefs;
import app.settings.UserSettings;

import app.network.NearbyUsersRequest;

import app.data.NearbyUser;

import java.util.List;

public class NearbyActivity extends RalvoVelBaseActivity implements
        com.google.android.gms.maps.OnMapReadyCallback,
        com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener,
        ListenerHub.CounterSource
{
    /**
     * The user's own marker, removed and redrawn on every update.
     */
    private com.google.android.gms.maps.model.Marker     myMarker;

    /**
     * Null until onMapReady; addNearbyMarkers and update do nothing while it is null.
     */
    private com.google.android.gms.maps.GoogleMap     map;

    /**
     * Set by onSaveInstanceState; onDestroy keeps nearbyUsers only when it is true.
     */
    private boolean             stateSaved;
    /**
     * Set only by requestLocation; it gates the edit menu item.
     */
    private boolean             permissionGranted;
    /**
     * The currently registered listener, kept so count and onDestroy can unregister it.
     */
    private LocationListener    locationListener;

    /**
     * Static, so it survives recreation and loadNearbyUsers skips the network while it is
     * non-null.
     */
    static private List<NearbyUser> nearbyUsers;


    /**
     * Called once permission is granted. Updates are requested only when either stored coordinate
     * equals -180; otherwise the stored position is used as is.
     */
    private void requestLocation()
    {
        permissionGranted = true;

        if(map != null) {
            try {
                // onMapReady also tries this, so the layer is enabled whichever of permission and
                // map comes first.
                map.setMyLocationEnabled(true);
            }
            catch(SecurityException ex)
            {
                ErrorLogger.log(LogTag.Other, "Failed");
            }
        }

        UserSettings userSettings = UserPrefs.getInstance().cache;

        if(userSettings.getLongitude() == -180 || userSettings.getLatitude() == -180) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            String locationProvider = getBestProvider();

            // With neither GPS nor network enabled, a dialog offers to open the system location
            // settings.
            if (locationProvider != null) {
                try {
                    progressDialog.show(getSupportFragmentManager(), toString());
                    locationListener = createLocationListener();
                    // Zero minimum time and distance deliver the next fix as soon as possible; the
                    // listener closes the progress dialog on its first callback.
                    locationManager.requestLocationUpdates(locationProvider, 0, 0, locationListener);
                } catch (SecurityException ex) {
                    ErrorLogger.log(LogTag.Other, "Failed");
                }
            } else {
                androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
                dialog.setTitle("Location Service Offline");
                dialog.setMessage("Would you like to enable location to use Nearby?");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (d, i) -> openLocationSettings(d, i));
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", (DialogInterface.OnClickListener) null);
                dialog.show();
            }
        }
    }

    /**
     * Returns at once when a list is already held. On error only a toast is shown and the list
     * stays null, so the next creation retries.
     */
    private void loadNearbyUsers()
    {
        if(nearbyUsers != null)
            return;

        progressDialog.show(getSupportFragmentManager(), toString());

        NearbyUsersRequest nearbyUsersRequest = new NearbyUsersRequest(0.0, 0.0);
        nearbyUsersRequest.setListener(new NearbyUsersRequest.NearbyUsersListener()
        {
            @Override
            public void onError(String err)
            {
                progressDialog.finishProgress();
                UiUtils.showToast(getApplicationContext(), err,  Toast.LENGTH_SHORT);
            }

            @Override
            public void onNearbyUsersLoaded(List<NearbyUser> users)
            {
                progressDialog.finishProgress();
                // Stored before drawing, so addNearbyMarkers sees the list; without a map yet,
                // onMapReady draws it later.
                nearbyUsers = users;

                addNearbyMarkers();
            }
        });
        nearbyUsersRequest.send();
    }

    /**
     * Closes the dialog and this activity before opening the system location settings screen.
     */
    private void openLocationSettings(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        finish();

        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Runs on the UI thread and closes the progress dialog opened in onInfoWindowClick before
     * opening the conversation.
     */
    private void messageNearbyUser(String basicAddress, com.google.android.gms.maps.model.Marker marker)
    {
        progressDialog.finishProgress();

        openMessageForMarker(basicAddress, marker);
    }

    /**
     * Runs on the worker thread started in onInfoWindowClick, and posts the follow-up to the UI
     * thread because it closes a dialog and starts an activity.
     */
    private void showAddressForMarker(double lat, double lng, com.google.android.gms.maps.model.Marker marker)
    {
        String basicAddress = GeocodeHelper.getBasicAddress(lat, lng, this);

        this.runOnUiThread(() -> messageNearbyUser(basicAddress, marker));
    }

    /**
     * The Yes handler of the edit-menu permission prompt; it re-runs the permission check.
     */
    private void onLocationPermissionAccepted(DialogInterface dialog, int which)
    {
        checkLocationPermission();
    }

    /**
     * A new listener on each call. A null location only shows a toast and keeps listening; the
     * first real fix unregisters it, stores the coordinates, reports them through ListenerHub,
     * opens NearbyEditActivity when no nearby name is set, and centres the map at zoom 7.
     */
    private LocationListener createLocationListener()
    {
        return new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                progressDialog.finishProgress();

                if(location == null)
                {
                    UiUtils.showToast(getApplicationContext(), "Unable to determine location. Please try again.", Toast.LENGTH_SHORT);
                }
                else {

                    try {
                        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        // Removing itself makes the listener one-shot; if removal throws, it
                        // returns without storing anything.
                        locationManager.removeUpdates(this);
                    } catch (SecurityException ex) {
                        ErrorLogger.log(LogTag.Other, "Failed");
                        return;
                    }

                    UserSettings userSettings = UserPrefs.getInstance().cache;
                    // Coordinates are stored as floats, so they keep only float precision.
                    userSettings.setLongitude((float)location.getLongitude());
                    userSettings.setLatitude((float)location.getLatitude());
                    ListenerHub.locationUpdate(location);

                    // No nearby name yet: present the nearby edit screen
                    if(userSettings.getNearbyName().isEmpty() == true) {
                        Intent intent = NearbyEditActivity.createIntent(NearbyActivity.this, Boolean.TRUE, true);
                        startActivity(intent);
                    }

                    if(map != null) {

                        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(7.0f));
                    }
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
    }

    /**
     * Only fine location is checked; if it is missing, both fine and coarse are requested under
     * code 21, answered in onRequestPermissionsResult.
     */
    private void checkLocationPermission()
    {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 21);
        }
        else
        {
            requestLocation();
        }
    }

    @Override
    public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker)
    {
        // The user's own marker carries alpha 0.99
        if(marker.getAlpha() == 0.99f)
            return;

        // The progress dialog shown here is finished in messageNearbyUser.
        progressDialog.show(getSupportFragmentManager(), toString());

        // The position is read on the UI thread before the worker thread starts.
        double n = marker.getPosition().latitude;
        double e = marker.getPosition().longitude;
        new Thread(() -> showAddressForMarker(n, e, marker)).start();
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap)
    {
        map = googleMap;

        // Info-window taps go to onInfoWindowClick, and window contents come from
        // NearbyInfoWindowAdapter.
        map.setOnInfoWindowClickListener(this);
        map.setInfoWindowAdapter(new NearbyInfoWindowAdapter(this));

        map.getUiSettings().setMapToolbarEnabled(false);

        try {
            // Throws SecurityException when permission is missing; it is only logged, and
            // requestLocation enables the layer later.
            map.setMyLocationEnabled(true);
        }
        catch (SecurityException ex)
        {
            ErrorLogger.log(LogTag.Other, "Failed");
        }

        UserSettings userSettings = UserPrefs.getInstance().cache;
        if(userSettings.getLongitude() != -180 && userSettings.getLatitude() != -180)
        {
            // update runs here because, until the map exists, it returns without drawing the own
            // marker.
            update();

            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(userSettings.getLatitude(), userSettings.getLongitude())));
            map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(7));
        }

        // Draws the nearby markers if the list arrived before the map.
        addNearbyMarkers();
    }

    /**
     * Removes any previous own marker and, only when nearby is enabled, adds a new one at the
     * stored position with hue 120 and alpha 0.99, which onInfoWindowClick uses to ignore taps on
     * it.
     */
    @Override
    public void update()
    {
        if(map != null) {

            if(myMarker != null) {
                myMarker.remove();
                myMarker = null;
            }

            UserSettings userSettings = UserPrefs.getInstance().cache;

            if(userSettings.isNearbyEnabled()) {
                LatLng latlng = new LatLng(userSettings.getLatitude(), userSettings.getLongitude());

                com.google.android.gms.maps.model.MarkerOptions marker = new com.google.android.gms.maps.model.MarkerOptions()
                        .position(latlng)
                        .title(userSettings.getNearbyName())
                        .snippet(userSettings.getNearbyDescription())
                        .zIndex(userSettings.getNearbyImage());
                marker.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(120));
                marker.alpha(0.99f);
                myMarker = map.addMarker(marker);
            }
        }
    }

    /**
     * Needs both the list and the map. Each marker's alpha is 1 + i × 0.001; for example, i = 0
     * gives 1.0 and i = 2 gives 1.002.
     */
    public void addNearbyMarkers()
    {
        if(nearbyUsers == null || map == null)
            return;

        for(int i=0;i<nearbyUsers.size();i++) {
            LatLng latlng = new LatLng(nearbyUsers.get(i).latitude, nearbyUsers.get(i).longitude);

            com.google.android.gms.maps.model.MarkerOptions marker = new com.google.android.gms.maps.model.MarkerOptions()
                    .position(latlng)
                    .title(nearbyUsers.get(i).nickname)
                    .snippet(nearbyUsers.get(i).description)
                    .zIndex(nearbyUsers.get(i).image);
            // Alpha encodes the user's index in the list
            marker.alpha((float)(i * 0.001 + 1));
            map.addMarker(marker);
        }
    }

    /**
     * Prefers GPS, falls back to the network provider, and returns null when neither is enabled.
     */
    public String getBestProvider()
    {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!isGPSEnabled)
        {
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if(isNetworkEnabled)
                return LocationManager.NETWORK_PROVIDER;
            else
                return null;
        }
        return LocationManager.GPS_PROVIDER;
    }

    void openMessageForMarker(String basicAddress, com.google.android.gms.maps.model.Marker marker)
    {
        // Inverts the alpha encoding: alpha 1.002 gives 1000 × 1.002 − 1000 = 2, and rounding
        // absorbs float error in the product.
        int userIndex = Math.round(1000 * marker.getAlpha() - 1000);

        // An index beyond the held list shows a toast instead of opening a conversation.
        if(userIndex < nearbyUsers.size()) {

            String accountId = nearbyUsers.get(userIndex).accountId;

            MessageType type = MessageType.NearbyAnonymousMessage;
            startActivity(ConvoViewSocialActivity.createIntent(this,
                    ConvoViewSocialActivity.withTypeSuffix(accountId, "1412345678901", type), type));
        }
        else {
            UiUtils.showToast(getApplicationContext(), "Unable to determine location. Please try again", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Restarts location updates with a fresh listener and returns 1 when a provider is available;
     * otherwise it requests nothing and returns 0.
     */
    @Override
    public int count()
    {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String locationProvider = getBestProvider();

        if(locationProvider != null) {
            try {
                // The old listener is removed first, so only one stays registered.
                if(locationListener != null) locationManager.removeUpdates(locationListener);
                locationListener = createLocationListener();
                locationManager.requestLocationUpdates(locationProvider, 0, 0, locationListener);
            } catch (SecurityException ex) {
                ErrorLogger.log(LogTag.Other, "Failed");
            }
            return 1;
        }
        else
        {
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nearby);

        // Starts the user fetch before the map is requested; either may finish first, and both
        // paths end in addNearbyMarkers.
        loadNearbyUsers();

        checkLocationPermission();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Registered as the hub's counter source until onDestroy clears it.
        ListenerHub.setCounterSource(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_nearby, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // The static list is dropped unless a state save came first, and the flag is then reset
        // for any later instance.
        if(!stateSaved) {
            nearbyUsers = null;
        }
        stateSaved = false;

        ListenerHub.setCounterSource(null);

        // Unregisters location updates so the listener stops calling back into a destroyed
        // activity.
        if(locationListener != null) {
            try {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException ex) {
                ErrorLogger.log(LogTag.Other, "Failed");
            }
            locationListener = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int itemId = item.getItemId();
        switch (itemId)
        {
            case android.R.id.home:
            {
                // Home clears the list, so the next visit fetches it again.
                nearbyUsers = null;
                finish();
                return true;
            }
            case R.id.menu_edit:
            {
                // The editor opens only after requestLocation has run in this instance; otherwise
                // a prompt offers to re-run the permission check.
                if(permissionGranted)
                {
                    startActivity(NearbyEditActivity.createIntent(NearbyActivity.this, Boolean.valueOf(UserPrefs.getInstance().cache. isNearbyEnabled()), false));
                }
                else
                {
                    androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
                    dialog.setTitle("Location Permission Required");
                    dialog.setMessage("Would you like to enable location service for Parlora?");
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (d, i) -> onLocationPermissionAccepted(d, i));
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", (DialogInterface.OnClickListener) null);
                    dialog.show();
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 21: {
                // Code 21 matches checkLocationPermission; only the first result, the
                // fine-location grant, is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                }
                else
                {
                    UiUtils.showToast(getApplicationContext(), "Parlora did not obtain permission to get your location", Toast.LENGTH_LONG);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Tells onDestroy to keep nearbyUsers for the recreated instance.
        stateSaved =true;
        super.onSaveInstanceState(outState);
    }
}
