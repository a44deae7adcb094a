/*
 * Pairs a USB device with its open connection and collects state built while it is used: the
 * interfaces claimed on it and their endpoints, keyed by address.
 */
package app.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UsbDeviceHandle {

    public final UsbDevice device;
    public final UsbDeviceConnection connection;
    public final Map endpoints = new LinkedHashMap();
    public final List claimedInterfaces = new ArrayList();

    public UsbDeviceHandle(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection) {
        this.device = usbDevice;
        this.connection = usbDeviceConnection;
    }
}
