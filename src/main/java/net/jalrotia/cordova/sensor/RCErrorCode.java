/*
 * Numeric codes placed in the "code" field of error results sent to JavaScript.
 */
package net.jalrotia.cordova.sensor;

class RCErrorCode {
    public static final int Temp = 1;

    public static final int NotSupported = 101;

    public static final int NotOpened = 102;

    public static final int Permission = 103;

    public static final int Internal = 150;
}
