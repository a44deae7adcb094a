/*
 * Drives a live MainActivity from a test: send packs key/value pairs into a map and invokes a
 * method with a fresh Reply, call then pumps the main looper until that Reply is done, and
 * broadcast imitates the USB service. Device state lives in the ShadowUsbManager, so tests change
 * it there before broadcasting.
 */
package app.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.baziliosmarthome.bazshfw.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Dart side of the bridge for the tests and the example: it launches MainActivity, calls the
 * method channel, listens on the event channel, and plays the USB service's part (devices,
 * broadcasts) that Robolectric leaves to the caller.
 */
final class UsbBridgeBench {
    /**
     * These must match the handler's channels; otherwise invokeMethod answers notImplemented and
     * listen throws.
     */
    static final String METHODS = "bazshfw/usb";
    static final String EVENTS = "bazshfw/usb_events";

    /**
     * setup() takes the activity through onCreate to resumed, so messenger exists before any call.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final UsbManager usbManager = activity.getSystemService(UsbManager.class);
    final ShadowUsbManager usbService = shadowOf(usbManager);
    final List<Object> events = new ArrayList<>();

    void listen() {
        // Needs a stream handler under EVENTS; BinaryMessenger.listen throws NullPointerException
        // otherwise.
        activity.messenger.listen(EVENTS, events::add);
    }

    Reply send(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // ("id", name, "timeout", 500) gives {id=name, timeout=500}; a repeated key keeps its last
        // value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        activity.messenger.invokeMethod(METHODS, method, arguments, reply);
        return reply;
    }

    // Replies and events come back on the main looper once the executor has run the call.
    Reply call(String method, Object... keysAndValues) throws InterruptedException {
        Reply reply = send(method, keysAndValues);
        // At most 300 rounds of 10 ms, about three seconds: the sleep lets the executor work and
        // idle runs what it posted. A reply that is still pending after that is returned as it is.
        for (int i = 0; i < 300 && !reply.done; i++) {
            Thread.sleep(10);
            idle();
        }
        return reply;
    }

    static void idle() {
        // Robolectric's main looper runs queued tasks, including broadcasts and replies, only when
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A device with one configuration and interface 0, which holds bulk endpoints 0x01 (OUT) and
    // 0x81 (IN).
    static UsbDevice device(String name, int vendorId, String serial) {
        // id 0 and class 255 are what the list test reads back as number and class.
        UsbInterface usbInterface = new UsbInterface(0, 0, "bulk", 255, 0, 0);
        // Attribute 2 means bulk and bit 0x80 of an address means IN, so 0x01 sends and 0x81
        // receives.
        usbInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder(name, vendorId, 0x6001, 0, 0, 0, "Loopback", "Bridge " + vendorId, "1.0",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    // What the USB service broadcasts: attach, detach, and the answer to requestPermission.
    void broadcast(String action, UsbDevice device, Boolean granted) {
        Intent intent = new Intent(action);
        // A null leaves that extra out, as in a permission answer sent without a device.
        if (device != null) {
            intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        }
        if (granted != null) {
            intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted.booleanValue());
        }
        activity.sendBroadcast(intent);
        // Delivers the broadcast before returning, so replies and events can be checked at once.
        idle();
    }

    String permissionAction() {
        // Must equal the action that the bridge's permission receiver filters on, or answers never
        // arrive.
        return activity.getPackageName() + ".USB_PERMISSION";
    }

    static final class Reply implements MethodChannel.Result {
        boolean done;
        Object value;
        String code;
        String message;
        boolean notImplemented;

        @Override
        public void error(String code, String message, Object details) {
            this.code = code;
            this.message = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public String toString() {
            if (!done) {
                return "(pending)";
            }
            // Checked in this order; byte arrays print their contents, e.g. [1, 2], rather than an
            // identity.
            if (code != null) {
                return "error " + code + ": " + message;
            }
            if (notImplemented) {
                return "not implemented";
            }
            return value instanceof byte[] ? Arrays.toString((byte[]) value) : String.valueOf(value);
        }
    }
}
