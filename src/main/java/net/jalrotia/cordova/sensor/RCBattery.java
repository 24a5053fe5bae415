/*
 * Answers on-demand battery readings for Cordova calls. configure has nothing to set up and just
 * acknowledges with OK; current reads the latest battery broadcast and sends back a JSON object
 * with a level percentage, a charging flag and a timestamp.
 */
package net.jalrotia.cordova.sensor;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RCBattery extends RCCordovaPlugin implements RCTimedSensor {
    @Override
    public void configure(JSONArray args, CallbackContext callbackContext) {
        // Nothing needed for battery by now
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    @Override
    public void current(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Registering a null receiver returns the last sticky battery intent without subscribing,
        // so there is nothing to unregister; the result can still be null.
        Intent batteryStatus = cordova.getActivity().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            JSONObject object = new JSONObject();
            object.put("code", RCErrorCode.Temp);
            object.put("message", "battery status is null");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, object));
            return;
        }

        // A missing extra yields -1.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        JSONObject object = new JSONObject();
        // Integer math gives a percentage, e.g. level 37 on scale 50 gives 3700 / 50 = 74.
        object.put("level", level * 100 / scale);
        // An unknown status leaves the charging key out; a full battery counts as charging.
        if (status != BatteryManager.BATTERY_STATUS_UNKNOWN) {
            object.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        }
        // Epoch milliseconds at reading time.
        object.put("timestamp", new Date().getTime());
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, object));
    }
}
