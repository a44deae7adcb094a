/*
 * Runs one of two jobs against the shared UsbChannelHandler state, chosen by kind: passing a
 * string to the Flutter event sink, or tearing down open connections to a detached device.
 * UsbReceiver queues the teardown variant, kind 1, on the handler's executor when a device
 * detaches.
 */
package app.usb;

import checks.Checks;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

// kind 0 forwards value to the event sink; otherwise closes every connection to the device named value
public final class DeviceDetachTask implements Runnable {
    public final int kind;
    public final UsbChannelHandler handler;
    public final String value;

    public DeviceDetachTask(UsbChannelHandler usbChannelHandler, String value, int kind) {
        this.kind = kind;
        this.handler = usbChannelHandler;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        String value = this.value;
        UsbChannelHandler usbChannelHandler = this.handler;
        switch (kind) {
            case 0:
                EventChannel.EventSink eventSink = usbChannelHandler.eventSink;
                // With no sink set, the value is dropped and no error is raised.
                if (eventSink != null) {
                    eventSink.success(value);
                    break;
                }
                break;
            default:
                HashMap connections = usbChannelHandler.connections;
                // Matches are collected into a separate map first, because removing from
                // connections while iterating its entry set would make the HashMap iterator throw
                // ConcurrentModificationException.
                LinkedHashMap matching = new LinkedHashMap();
                Iterator entries = connections.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry entry = (Map.Entry) entries.next();
                    if (Checks.areEqual(((UsbDeviceHandle) entry.getValue()).device.getDeviceName(), value)) {
                        matching.put(entry.getKey(), entry.getValue());
                    }
                }
                for (Object key : matching.keySet()) {
                    // remove returns null if the key has already left the map. Only a handle this
                    // call actually took out of connections is closed, which ties each close to
                    // the removal of that handle.
                    UsbDeviceHandle usbDeviceHandle = (UsbDeviceHandle) connections.remove(key);
                    if (usbDeviceHandle != null) {
                        UsbChannelHandler.closeDevice(usbDeviceHandle);
                    }
                }
                break;
        }
    }
}
