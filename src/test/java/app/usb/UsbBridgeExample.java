/*
 * Walks through the bridge end to end: two devices are attached, a pending permission request is
 * answered by a broadcast, a handle is opened, claimed, written, read and closed, and finally a
 * detach closes an open handle. show prints each reply after call has waited for it.
 */
package app.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import loopback.ShadowLoopbackUsbDeviceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Dart side's part against the bridge, on two loopback devices: it prints each reply and event.
 * Started with: mvn -B -ntp test -Dtest=UsbBridgeExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLoopbackUsbDeviceConnection.class)
public class UsbBridgeExample {
    private final UsbBridgeBench bench = new UsbBridgeBench();

    private Object show(String method, Object... keysAndValues) throws InterruptedException {
        UsbBridgeBench.Reply reply = bench.call(method, keysAndValues);
        System.out.println(method + " -> " + reply);
        return reply.value;
    }

    @Test
    public void run() throws Exception {
        UsbDevice adapter = UsbBridgeBench.device("/dev/bus/usb/001/002", 0x0403, "A10K3X");
        UsbDevice sensor = UsbBridgeBench.device("/dev/bus/usb/001/003", 0x10c4, "0001");
        bench.activity.messenger.listen(UsbBridgeBench.EVENTS, event -> System.out.println("event: " + event));
        // The adapter starts without permission, so its requestPermission below stays pending
        // until the broadcast; the sensor is granted from the start.
        bench.usbService.addOrUpdateUsbDevice(adapter, false);
        bench.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, adapter, null);
        bench.usbService.addOrUpdateUsbDevice(sensor, true);
        bench.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, sensor, null);

        show("list");
        // This uses send rather than call, so the reply prints (pending) here because no answer
        // exists yet.
        UsbBridgeBench.Reply permission = bench.send("requestPermission", "id", adapter.getDeviceName());
        System.out.println("requestPermission -> " + permission);
        // Granting in the shadow first means the bridge's own permission check agrees with the
        // broadcast.
        bench.usbService.addOrUpdateUsbDevice(adapter, true);
        bench.broadcast(bench.permissionAction(), adapter, true);
        System.out.println("requestPermission, after the user's answer -> " + permission);

        int handle = (Integer) show("open", "id", adapter.getDeviceName());
        show("claim", "handle", handle, "interface", 0);
        // Four bytes go out, and, as the tests show of the loopback, the bulkIn below reads them
        // back.
        show("bulkOut", "handle", handle, "endpoint", 0x01, "data", "ping".getBytes(), "timeout", 500);
        show("bulkIn", "handle", handle, "endpoint", 0x81, "length", 64, "timeout", 500);
        // Sends the command byte and then the data, four bytes in all, and reads up to 4; the
        // expected reply is [16, 1, 2, 3].
        show("transfer", "handle", handle, "out", 0x01, "in", 0x81, "command", new byte[]{0x10},
                "data", new byte[]{1, 2, 3}, "inLength", 4, "timeout", 500);
        show("close", "handle", handle);
        // A device that was never added answers error gone.
        show("open", "id", "/dev/bus/usb/002/009");

        int sensorHandle = (Integer) show("open", "id", sensor.getDeviceName());
        bench.usbService.removeUsbDevice(sensor);
        // Detaching the sensor closes its handle, so the bulkIn below answers error closed.
        bench.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, sensor, null);
        show("bulkIn", "handle", sensorHandle, "endpoint", 0x81, "length", 8, "timeout", 500);
        // Only the adapter is still listed.
        show("list");
    }
}
