/*
 * Drives the five sensor plugins through Start.exec while Robolectric shadows play the hardware:
 * sensor events, location fixes, signal strength and sticky battery broadcasts. A streaming plugin
 * must be configured before start. It then sends each reading as a kept JSON result until stop,
 * drops its former callback when started again, and stops on a page reload or when the activity is
 * destroyed. Errors are JSON objects too, and they carry a code from RCErrorCode. A fresh app is
 * started before each test and closed after it.
 */
package net.jalrotia.cordova.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import net.jalrotia.app.MainActivity;
import net.jalrotia.app.Start;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        controller = Start.start();
    }

    @After
    public void close() {
        controller.close();
    }

    private List<PluginResult> exec(String feature, String action) {
        return Start.exec(controller.get(), feature, action, "[]");
    }

    private static JSONObject json(PluginResult result) throws JSONException {
        return new JSONObject(result.getMessage());
    }

    /**
     * Errors arrive as JSON in the first result, so their code is read the same way as readings.
     */
    private static int code(List<PluginResult> results) throws JSONException {
        return json(results.get(0)).getInt("code");
    }

    private SensorManager sensorManager() {
        return controller.get().getSystemService(SensorManager.class);
    }

    /**
     * The shadow sensor manager starts with no sensors; this adds one of the type for the plugin
     * to find.
     */
    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager()).addSensor(sensor);
        return sensor;
    }

    private void sense(Sensor sensor, float value, int accuracy) {
        // Each event carries one value, stamped with the current elapsed time in nanoseconds as
        // real sensor events are.
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {value}).setAccuracy(accuracy).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    private LocationManager locationManager() {
        return controller.get().getSystemService(LocationManager.class);
    }

    /**
     * Only latitude and fix time vary between fixes. The time is the wall-clock time that the
     * plugin reports as timestamp, and elapsed realtime is set to now.
     */
    private static Location fix(double latitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(121.47);
        location.setAccuracy(5);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private void signal(int rssi) {
        // The signal is a single GSM cell with the given rssi, and idling the looper lets the
        // plugin's telephony listener run.
        SignalStrength signalStrength = SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Arrays.asList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).build())).build();
        shadowOf(controller.get().getSystemService(TelephonyManager.class)).setSignalStrength(signalStrength);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void battery(int level, int scale, int status) {
        // The broadcast is sticky, so the plugin can read the last battery state whenever current
        // is called.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    @Test
    public void barometerSendsKilopascalsUntilStop() throws JSONException {
        Sensor sensor = addSensor(Sensor.TYPE_PRESSURE);
        exec("RCBarometer", "configure");
        List<PluginResult> readings = exec("RCBarometer", "start");
        // This 1013.25 reading is expected back as 101.325 kPa, and the 1000 reading as 100.0.
        sense(sensor, 1013.25f, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        sense(sensor, 1000f, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        exec("RCBarometer", "stop");
        // This reading comes after stop and is not delivered, which is why only two results are
        // expected.
        sense(sensor, 990f, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);

        assertEquals(2, readings.size());
        JSONObject first = json(readings.get(0));
        assertEquals(101.325, first.getDouble("pressure"), 0.001);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, first.getInt("accuracy"));
        assertEquals(first.getLong("capturedTimestamp"), first.getLong("timestamp"), 1000);
        assertEquals(100.0, json(readings.get(1)).getDouble("pressure"), 0.001);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_LOW, json(readings.get(1)).getInt("accuracy"));
        assertTrue(readings.get(1).getKeepCallback());
    }

    @Test
    public void pedometerCountsFromEachStart() throws JSONException {
        Sensor sensor = addSensor(Sensor.TYPE_STEP_COUNTER);
        exec("RCPedometer", "configure");
        List<PluginResult> steps = exec("RCPedometer", "start");
        // The step counter is cumulative. Counting starts from the first value after each start,
        // so 1200 gives 0 and 1215 gives 15, and after a restart 1300 gives 0 again.
        sense(sensor, 1200, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        sense(sensor, 1215, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        exec("RCPedometer", "stop");
        List<PluginResult> again = exec("RCPedometer", "start");
        sense(sensor, 1300, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);

        assertEquals(0, json(steps.get(0)).getInt("step"));
        assertEquals(15, json(steps.get(1)).getInt("step"));
        assertEquals(0, json(again.get(0)).getInt("step"));
    }

    @Test
    public void geolocationSendsFixesUntilStop() throws JSONException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        exec("RCGeolocation", "configure");
        List<PluginResult> fixes = exec("RCGeolocation", "start");
        shadowOf(locationManager()).simulateLocation(fix(31.23, 1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location moved = fix(31.24, 7000);
        moved.setAltitude(12);
        moved.setSpeed(1.5f);
        moved.setBearing(90);
        shadowOf(locationManager()).simulateLocation(moved);
        exec("RCGeolocation", "stop");
        shadowOf(locationManager()).simulateLocation(fix(31.25, 13000));
        // The third fix comes after stop and is not delivered.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, fixes.size());
        JSONObject first = json(fixes.get(0));
        assertEquals(31.23, first.getDouble("latitude"), 1e-9);
        assertEquals(121.47, first.getDouble("longitude"), 1e-9);
        assertEquals(5, first.getDouble("horizontalAccuracy"), 1e-9);
        assertEquals(1000, first.getLong("timestamp"));
        // Altitude, speed and heading are only sent when the fix has them, and the first fix has
        // none.
        assertFalse(first.has("altitude") || first.has("speed") || first.has("heading"));
        JSONObject second = json(fixes.get(1));
        assertEquals(12, second.getDouble("altitude"), 1e-9);
        assertEquals(1.5, second.getDouble("speed"), 1e-9);
        assertEquals(90, second.getDouble("heading"), 1e-9);
        assertTrue(fixes.get(1).getKeepCallback());
    }

    @Test
    public void startingAgainDropsTheFormerListener() {
        Sensor sensor = addSensor(Sensor.TYPE_PRESSURE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        exec("RCBarometer", "configure");
        exec("RCGeolocation", "configure");
        List<PluginResult> readings = exec("RCBarometer", "start");
        List<PluginResult> fixes = exec("RCGeolocation", "start");
        exec("RCBarometer", "start");
        exec("RCGeolocation", "start");
        exec("RCBarometer", "stop");
        exec("RCGeolocation", "stop");
        sense(sensor, 1000f, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        shadowOf(locationManager()).simulateLocation(fix(31.23, 1000));
        shadowOf(Looper.getMainLooper()).idle();
        // Starting again replaces the first callback, and stop ends the second before any reading,
        // so neither list gets anything.
        assertEquals(0, readings.size() + fixes.size());
    }

    @Test
    public void geolocationReportsPermissionDisabledGpsAndStatus() throws JSONException {
        exec("RCGeolocation", "configure");
        // Start fails with Permission while fine location is not granted.
        assertEquals(RCErrorCode.Permission, code(exec("RCGeolocation", "start")));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<PluginResult> results = exec("RCGeolocation", "start");
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        RCGeolocation plugin = (RCGeolocation) Start.webView(controller.get()).getPluginManager().getPlugin("RCGeolocation");
        // The status callback is called directly on the plugin's listener with an out-of-service
        // status.
        plugin.locationListener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);

        // Disabling GPS gives a NotOpened result that keeps the callback, so the following Temp
        // error still reaches it.
        assertEquals(RCErrorCode.NotOpened, code(results));
        assertTrue(results.get(0).getKeepCallback());
        assertEquals(RCErrorCode.Temp, json(results.get(1)).getInt("code"));
        assertEquals("gps out of service", json(results.get(1)).getString("message"));
    }

    @Test
    public void signalSendsDbmAndLevel() throws JSONException {
        exec("RCSignal", "configure");
        List<PluginResult> signals = exec("RCSignal", "start");
        signal(-73);
        exec("RCSignal", "stop");
        signal(-81);

        assertEquals(1, signals.size());
        assertEquals(-73, json(signals.get(0)).getInt("dbm"));
        // The expected level is read back from the same TelephonyManager, so it is the framework's
        // level for -73 dBm.
        assertEquals(controller.get().getSystemService(TelephonyManager.class).getSignalStrength().getLevel(), json(signals.get(0)).getInt("level"));
    }

    @Test
    public void batteryGivesPercentAndCharging() throws JSONException {
        exec("RCBattery", "configure");
        // The level is a percentage of scale, so 45 of 50 gives 90, and a full status counts as
        // charging.
        battery(45, 50, BatteryManager.BATTERY_STATUS_FULL);
        JSONObject full = json(exec("RCBattery", "current").get(0));
        assertEquals(90, full.getInt("level"));
        assertTrue(full.getBoolean("charging"));
        battery(45, 50, BatteryManager.BATTERY_STATUS_UNKNOWN);
        // With an unknown status the charging field is left out instead of being set to false.
        assertFalse(json(exec("RCBattery", "current").get(0)).has("charging"));
    }

    @Test
    public void sensorsReportMisuseMissingHardwareAndFailures() throws JSONException {
        // Starting before configure gives Internal for the barometer, geolocation and signal.
        assertEquals(RCErrorCode.Internal, code(exec("RCBarometer", "start")));
        assertEquals(RCErrorCode.Internal, code(exec("RCGeolocation", "start")));
        assertEquals(RCErrorCode.Internal, code(exec("RCSignal", "start")));
        exec("RCPedometer", "configure");
        // The pedometer fails with Permission even when configured, as no permission was granted
        // in this test.
        assertEquals(RCErrorCode.Permission, code(exec("RCPedometer", "start")));
        // Battery has no state before the first broadcast, so current gives Temp.
        assertEquals(RCErrorCode.Temp, code(exec("RCBattery", "current")));
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("RCBattery", "start").get(0).getStatus());
        battery(45, 0, BatteryManager.BATTERY_STATUS_FULL);
        // A scale of 0 gives Internal instead of a level.
        assertEquals(RCErrorCode.Internal, code(exec("RCBattery", "current")));
    }

    @Test
    public void reloadAndDestroyStopTheUpdates() {
        Sensor sensor = addSensor(Sensor.TYPE_PRESSURE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        exec("RCBarometer", "configure");
        exec("RCGeolocation", "configure");
        exec("RCSignal", "configure");
        List<PluginResult> readings = exec("RCBarometer", "start");
        List<PluginResult> fixes = exec("RCGeolocation", "start");
        List<PluginResult> signals = exec("RCSignal", "start");
        Start.reload(controller.get());
        sense(sensor, 1000f, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        shadowOf(locationManager()).simulateLocation(fix(31.23, 1000));
        signal(-73);
        // After the reload no callback gets a reading.
        assertEquals(0, readings.size() + fixes.size() + signals.size());

        readings = exec("RCBarometer", "start");
        fixes = exec("RCGeolocation", "start");
        // Starting again without configure gives no error result, which shows that the
        // configuration outlives the reload.
        signals = exec("RCSignal", "start");
        controller.pause().stop().destroy();
        sense(sensor, 1000f, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        shadowOf(locationManager()).simulateLocation(fix(31.23, 1000));
        signal(-73);
        // Destroying the activity also stops all three streams.
        assertEquals(0, readings.size() + fixes.size() + signals.size());
    }
}
