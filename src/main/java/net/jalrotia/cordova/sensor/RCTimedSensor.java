/*
 * Contract for one-shot sensors: configure once, then each current call sends one reading.
 */
package net.jalrotia.cordova.sensor;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

interface RCTimedSensor {
    void configure(JSONArray args, CallbackContext callbackContext);

    void current(JSONArray args, CallbackContext callbackContext) throws JSONException;
}
