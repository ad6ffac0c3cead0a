package maps;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.List;
import java.util.Locale;

/**
 * Turns a position into readable text with the platform Geocoder. It blocks, so callers run it off
 * the UI thread. Without a result it gives "Location Unknown".
 */
public class GeocodeHelper {
    private static Address lookup(double lat, double lng, Context context) {
        try {
            List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1);
            return list == null || list.isEmpty() ? null : list.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /** The town and country, e.g. "Lyon, France". */
    public static String getBasicAddress(double lat, double lng, Context context) {
        Address a = lookup(lat, lng, context);
        if (a == null)
            return "Location Unknown";
        String place = a.getLocality() != null ? a.getLocality() : a.getAdminArea();
        if (place == null)
            return a.getCountryName() != null ? a.getCountryName() : "Location Unknown";
        return a.getCountryName() != null ? place + ", " + a.getCountryName() : place;
    }

    /** The full first address line, or the basic address when there is none. */
    public static String getAddress(double lat, double lng, Context context) {
        Address a = lookup(lat, lng, context);
        if (a != null && a.getMaxAddressLineIndex() >= 0 && a.getAddressLine(0) != null)
            return a.getAddressLine(0);
        return getBasicAddress(lat, lng, context);
    }
}
