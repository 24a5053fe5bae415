/*
 * Streams cellular signal strength to JavaScript. configure stores the TelephonyManager. start
 * replaces any earlier PhoneStateListener with one that sends each signal-strength change as a
 * kept result on that start call's callback. Passing LISTEN_NONE in stop, onReset and onDestroy
 * unregisters it, while the manager stays set so start can run again without configure.
 */
package net.jalrotia.cordova.sensor;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RCSignal extends RCCordovaPlugin implements RCChangedSensor {
    protected TelephonyManager telephonyManager = null;
    /**
     * Set by start and cleared by stop, onReset and onDestroy.
     */
    protected PhoneStateListener phoneStateListener = null;

    @Override
    public void onReset() {
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }

        super.onReset();
    }

    @Override
    public void onDestroy() {
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }

        super.onDestroy();
    }

    @Override
    public void configure(JSONArray args, CallbackContext callbackContext) {
        telephonyManager = (TelephonyManager)cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    @Override
    public void start(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (telephonyManager == null) {
            JSONObject object = new JSONObject();
            // A JSONException here is only logged; the error result is still sent.
            try {
                object.put("code", RCErrorCode.Internal);
                object.put("message", "configure is not completed");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, object));
            return;
        }

        // The replaced listener's callback receives no further results and no closing result.
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                super.onSignalStrengthsChanged(signalStrength);
                JSONObject object = new JSONObject();
                try {
                    // Converts the GSM value from ASU to dBm as 2 × ASU − 113; for example, ASU 15
                    // gives −83.
                    object.put("dbm", signalStrength.getGsmSignalStrength() * 2 - 113);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // level is the platform's coarse 0 to 4 bar value, available only from API
                        // 23.
                        object.put("level", signalStrength.getLevel());
                    }
                    // The callback carries no event time, so both timestamps are the delivery
                    // time.
                    object.put("timestamp", new Date().getTime());
                    object.put("capturedTimestamp", new Date().getTime());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PluginResult result = new PluginResult(PluginResult.Status.OK, object);
                // Keeping the callback lets one start call receive every later change.
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        };

        // Registering with LISTEN_SIGNAL_STRENGTHS is what triggers onSignalStrengthsChanged.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    public void stop(JSONArray args, CallbackContext callbackContext) {
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }

        // stop succeeds even if nothing was started.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }
}
