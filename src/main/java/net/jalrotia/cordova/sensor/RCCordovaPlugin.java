/*
 * Routes each Cordova action to a public method of the runtime subclass that has the same name and
 * takes (JSONArray, CallbackContext), so action "start" calls start(args, callbackContext). When
 * no such method exists it returns false, which tells Cordova the action is unknown. A
 * JSONException thrown by the target is unwrapped and rethrown, and any other exception becomes an
 * error result with code Internal.
 */
package net.jalrotia.cordova.sensor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RCCordovaPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Method method;
        try {
            method = this.getClass().getMethod(action, JSONArray.class, CallbackContext.class);
        } catch (NoSuchMethodException | SecurityException e) {
            e.printStackTrace();
            return false;
        }

        try {
            method.invoke(this, args, callbackContext);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof JSONException) {
                throw (JSONException)e.getCause();
            }

            JSONObject object = new JSONObject();
            object.put("code", RCErrorCode.Internal);
            object.put("message", "unknown exception");
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, object));
        }
        return true;
    }
}
