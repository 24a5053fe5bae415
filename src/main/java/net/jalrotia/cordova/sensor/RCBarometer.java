/*
 * Streams air pressure through RCManagedSensor.
 */
package net.jalrotia.cordova.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class RCBarometer extends RCManagedSensor {
    @Override
    protected int getType() {
        return Sensor.TYPE_PRESSURE;
    }

    @Override
    protected String getName() {
        return "barometer";
    }

    @Override
    protected void fillData(SensorEvent event, JSONObject object) throws JSONException {
        // Android reports pressure in hPa, so dividing by 10 gives kPa; for example, 1013.25
        // becomes 101.325.
        object.put("pressure", event.values[0] / 10.0f);
        object.put("accuracy", event.accuracy);
    }
}
