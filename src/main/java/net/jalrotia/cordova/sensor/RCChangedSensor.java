/*
 * Contract for streaming sensors: configure prepares the service, then start sends readings on one
 * kept callback until stop.
 */
package net.jalrotia.cordova.sensor;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

interface RCChangedSensor {
    void configure(JSONArray args, CallbackContext callbackContext);

    void start(JSONArray args, final CallbackContext callbackContext) throws JSONException;

    void stop(JSONArray args, CallbackContext callbackContext);
}
