/*
 * Runs AliPush.init at process start, after the base Application setup.
 */
package net.jalrotia.cordova.alipush;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AliPush.init(this);
    }
}
