/*
 * Base class for streaming readings from a hardware sensor through SensorManager. Subclasses give
 * the sensor type and label and write event values in fillData. configure stores the manager.
 * start checks the manager and that the device has the sensor, calls resetData, then registers a
 * fresh listener that sends each event as a kept result on that start call's callback. stop,
 * onReset and onDestroy unregister the listener but keep the manager.
 */
package net.jalrotia.cordova.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RCManagedSensor extends RCCordovaPlugin implements RCChangedSensor {
    protected SensorManager sensorManager = null;
    /**
     * Set by start and cleared on stop, reset and destroy; start unregisters the previous listener
     * before replacing it.
     */
    protected SensorEventListener listener = null;

    @Override
    public void onReset() {
        if (sensorManager != null && listener != null) {
            sensorManager.unregisterListener(listener);
            listener = null;
        }
        super.onReset();
    }

    @Override
    public void onDestroy() {
        if (sensorManager != null && listener != null) {
            sensorManager.unregisterListener(listener);
            listener = null;
        }
        super.onDestroy();
    }

    @Override
    public void configure(JSONArray args, CallbackContext callbackContext) {
        sensorManager = (SensorManager) cordova.getActivity().getSystemService(Context.SENSOR_SERVICE);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    @Override
    public void start(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (sensorManager == null) {
            JSONObject object = new JSONObject();
            object.put("code", RCErrorCode.Internal);
            object.put("message", "configure is not completed");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, object));
            return;
        }

        // getDefaultSensor returns null when the device has no sensor of this type; the error
        // message then names the sensor, for example "pedometer is not supported".
        Sensor sensor = sensorManager.getDefaultSensor(getType());

        if (sensor == null) {
            JSONObject object = new JSONObject();
            object.put("code", RCErrorCode.Permission);
            object.put("message", getName() + " is not supported");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, object));
            return;
        }

        // The replaced listener's callback receives no further results and no closing result.
        if (listener != null) {
            sensorManager.unregisterListener(listener);
        }

        // Resetting before registering lets subclasses restart per-stream state, such as a
        // baseline, on every start.
        resetData();
        listener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                JSONObject object = new JSONObject();
                try {
                    // Subclass fields go in first, then the two timestamps are added to the same
                    // object.
                    fillData(event, object);
                    // Convert the event's elapsed-realtime nanos into wall clock millis
                    object.put("timestamp", new Date().getTime() - ((SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1000000));
                    object.put("capturedTimestamp", new Date().getTime());
                    PluginResult result = new PluginResult(PluginResult.Status.OK, object);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                } catch (Exception e) {
                    JSONObject error = new JSONObject();
                    try {
                        error.put("code", RCErrorCode.Temp);
                        error.put("message", "can't get data from " + getName() + " temporally");
                    } catch (JSONException ex) {
                    }
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR, error);
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                }
            }
        };

        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void stop(JSONArray args, CallbackContext callbackContext) {
        if (sensorManager != null && listener != null) {
            sensorManager.unregisterListener(listener);
            listener = null;
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    abstract protected int getType();

    abstract protected String getName();

    /**
     * Does nothing by default; called on every start before the new listener exists.
     */
    protected void resetData() {
    }

    /**
     * Writes the subclass's fields for one event; any exception it throws becomes a Temp error
     * result.
     */
    abstract protected void fillData(SensorEvent event, JSONObject object) throws JSONException;
}
