/*
 * Streams GPS fixes to JavaScript. configure stores the LocationManager. start requires that
 * manager and fine-location permission, then replaces any earlier listener with one that sends
 * each fix, each provider-disabled notice and each non-available status as a kept result on that
 * start call's callback. stop, onReset and onDestroy unregister the listener, but locationManager
 * stays set, so start works again without another configure.
 */
package net.jalrotia.cordova.sensor;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RCGeolocation extends RCCordovaPlugin implements RCChangedSensor {
    /**
     * Null until configure; start reports Internal while it is null.
     */
    protected LocationManager locationManager = null;
    /**
     * Set by start and cleared by stop, onReset and onDestroy; non-null means updates were
     * requested.
     */
    protected LocationListener locationListener = null;

    @Override
    public void onReset() {
        // Unregistering on reset stops fixes from going to a callback of the page being reloaded.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
        super.onReset();
    }

    @Override
    public void onDestroy() {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
        super.onDestroy();
    }

    @Override
    public void configure(JSONArray args, CallbackContext callbackContext) {
        locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    @Override
    public void start(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (locationManager == null) {
            JSONObject object = new JSONObject();
            object.put("code", RCErrorCode.Internal);
            object.put("message", "configure is not completed");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, object));
            return;
        }

        ActivityCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission is only checked here and never requested; without it the call fails with code
        // Permission.
        if (!cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            JSONObject object = new JSONObject();
            object.put("code", RCErrorCode.Permission);
            object.put("message", "permission denied");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, object));
            return;
        }

        // Removing the old listener keeps a single registration; the old callback gets no further
        // results and no closing result.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // A JSONException is swallowed and the partly filled object is still sent.
                JSONObject object = new JSONObject();
                try {
                    object.put("latitude", location.getLatitude());
                    object.put("longitude", location.getLongitude());
                    object.put("horizontalAccuracy", location.getAccuracy());
                    if (location.hasAltitude()) {
                        object.put("altitude", location.getAltitude());
                    }
                    // Vertical accuracy exists only from API 26.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
                        object.put("verticalAccuracy", location.getVerticalAccuracyMeters());
                    }
                    if (location.hasBearing()) {
                        object.put("heading", location.getBearing());
                    }
                    if (location.hasSpeed()) {
                        object.put("speed", location.getSpeed());
                    }
                    // satellites appears only when the provider puts that key in the fix extras.
                    if (location.getExtras() != null && location.getExtras().get("satellites") != null) {
                        object.put("satellites", location.getExtras().get("satellites"));
                    }
                    // timestamp is the fix time in UTC milliseconds and capturedTimestamp is the
                    // delivery time, so their difference is the delivery delay.
                    object.put("timestamp", location.getTime());
                    object.put("capturedTimestamp", new Date().getTime());
                } catch (JSONException e) {
                }

                PluginResult result = new PluginResult(PluginResult.Status.OK, object);
                // Keeping the callback lets one start call receive an unbounded series of results.
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }

            @Override
            public void onProviderDisabled(String provider) {
                JSONObject object = new JSONObject();
                try {
                    object.put("code", RCErrorCode.NotOpened);
                    object.put("message", "gps not opened");
                } catch (JSONException e) {
                }

                // The error is sent with keepCallback, so the stream stays open and fixes resume
                // on the same callback if GPS is enabled again.
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, object);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Only non-available states are reported; a status value matching neither branch
                // below gets code Temp with no message.
                if (status == LocationProvider.AVAILABLE) {
                    return;
                }

                JSONObject object = new JSONObject();
                try {
                    object.put("code", RCErrorCode.Temp);
                    if (status == LocationProvider.OUT_OF_SERVICE) {
                        object.put("message", "gps out of service");
                    } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                        object.put("message", "gps temporarily unavailable");
                    }
                } catch (JSONException e) {
                }

                PluginResult result = new PluginResult(PluginResult.Status.ERROR, object);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        };

        // GPS only, with a minimum interval of 5000 ms and a minimum distance of 10 metres between
        // updates.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this.locationListener);
    }

    @Override
    public void stop(JSONArray args, CallbackContext callbackContext) {
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
        // stop succeeds even if nothing was configured or started.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }
}
