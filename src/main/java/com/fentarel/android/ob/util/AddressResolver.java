package com.fentarel.android.ob.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse Geocoding.
 */
public class AddressResolver {

    /**
     * return address.
     * @param context current context.
     * @param latitude latitude.
     * @param longitude longitude.
     * @return a list contains address and region, null indicates that address cannot be found.
     */
    public static List<String> reverseGeocode(Context context, double latitude, double longitude) {
        // Geocoder.getFromLocation blocks, so call this off the main thread. Returns [street line,
        // locality] with "" for missing parts, or null when there is no result or an IOException
        // occurs.
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> resultList;

        List<String> addressList = null;
        try {
            resultList = geocoder.getFromLocation(latitude, longitude, 1);
            if (resultList != null && resultList.size() > 0) {
                addressList = new ArrayList<>();
                Address address = resultList.get(0);

                String street = address.getAddressLine(0);
                String region = address.getLocality();

                addressList.add(TextUtils.isEmpty(street) ? "" : street);
                addressList.add(TextUtils.isEmpty(region) ? "" : region);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return addressList;
    }
}
