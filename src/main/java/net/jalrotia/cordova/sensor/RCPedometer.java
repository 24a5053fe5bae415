/*
 * Streams the steps counted since the latest start. Android's step counter reports a cumulative
 * total, so the first event after each start becomes the baseline.
 */
package net.jalrotia.cordova.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class RCPedometer extends RCManagedSensor {
    /**
     * -1 means no baseline yet; for example, a first event of 1200 reports 0 and a later 1250
     * reports 50.
     */
    protected int initStep = -1;

    @Override
    protected void fillData(SensorEvent event, JSONObject object) throws JSONException {
        int step = (int)event.values[0];
        if (initStep == -1) {
            initStep = step;
        }
        object.put("step", step - initStep);
        object.put("accuracy", event.accuracy);
    }

    @Override
    protected void resetData() {
        initStep = -1;
    }

    @Override
    protected String getName() {
        return "pedometer";
    }

    @Override
    protected int getType() {
        return Sensor.TYPE_STEP_COUNTER;
    }
}
