/*
 * Exercises the bridge through UsbBridgeBench against the loopback connection shadow: each test
 * seeds devices and permissions in the ShadowUsbManager, calls methods over the channel, and
 * checks values or error codes. The loopback returns what was written to the OUT endpoint on the
 * IN endpoint, so reads are checked byte by byte. Each test gets its own bench and activity, so
 * handles count from 1 within each test.
 */
package app.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import loopback.ShadowLoopbackUsbDeviceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLoopbackUsbDeviceConnection.class)
public class UsbBridgeTest {
    private static final byte[] HELLO = {1, 2, 3, 4, 5};

    private final UsbBridgeBench bench = new UsbBridgeBench();
    private final UsbDevice first = UsbBridgeBench.device("/dev/bus/usb/001/002", 0x0403, "SN-1");
    private final UsbDevice second = UsbBridgeBench.device("/dev/bus/usb/001/003", 0x10c4, "SN-2");

    // Opens the first device with permission and claims interface 0; gives the handle.
    private int openAndClaim() throws Exception {
        // Grants first before opening, because opening a device without permission fails with
        // permission.
        bench.usbService.addOrUpdateUsbDevice(first, true);
        // This is handle 1 when it is the test's first open.
        int handle = (Integer) bench.call("open", "id", first.getDeviceName()).value;
        assertTrue(bench.call("claim", "handle", handle, "interface", 0).done);
        return handle;
    }

    @Test
    public void listGivesDevicesWithInterfacesAndTheSerialOnlyWithPermission() throws Exception {
        bench.usbService.addOrUpdateUsbDevice(first, true);
        bench.usbService.addOrUpdateUsbDevice(second, false);
        List<Map<String, Object>> devices = (List<Map<String, Object>>) bench.call("list").value;
        assertEquals(2, devices.size());
        // The list order is not relied on; the granted entry is picked by its id.
        Map<String, Object> granted = devices.get(0).get("id").equals(first.getDeviceName()) ? devices.get(0) : devices.get(1);
        Map<String, Object> denied = granted == devices.get(0) ? devices.get(1) : devices.get(0);
        assertEquals("SN-1", granted.get("serial"));
        assertEquals(true, granted.get("hasPermission"));
        // A device without permission must not expose its serial number.
        assertNull(denied.get("serial"));
        assertEquals(false, denied.get("hasPermission"));
        Map<String, Object> usbInterface = ((List<Map<String, Object>>) granted.get("interfaces")).get(0);
        assertEquals(0, usbInterface.get("number"));
        assertEquals(255, usbInterface.get("class"));
        List<Map<String, Object>> endpoints = (List<Map<String, Object>>) usbInterface.get("endpoints");
        // Endpoints come in the device's order, OUT 0x01 before IN 0x81.
        assertEquals(Arrays.asList(0x01, 0x81), Arrays.asList(endpoints.get(0).get("address"), endpoints.get(1).get("address")));
        assertEquals(64, endpoints.get(1).get("maxPacketSize"));
    }

    @Test
    public void requestPermissionAnswersAtOnceWhenGrantedElseWhenTheBroadcastComes() throws Exception {
        bench.listen();
        bench.usbService.addOrUpdateUsbDevice(first, true);
        // Permission is already granted, so call answers true at once without any broadcast.
        assertEquals(true, bench.call("requestPermission", "id", first.getDeviceName()).value);

        bench.usbService.addOrUpdateUsbDevice(second, false);
        // Two requests for the same ungranted device both stay pending, and one broadcast later
        // answers both with true.
        UsbBridgeBench.Reply pending = bench.send("requestPermission", "id", second.getDeviceName());
        UsbBridgeBench.Reply again = bench.send("requestPermission", "id", second.getDeviceName());
        UsbBridgeBench.idle();
        assertFalse(pending.done || again.done);
        bench.usbService.addOrUpdateUsbDevice(second, true);
        bench.broadcast(bench.permissionAction(), second, true);
        assertEquals(true, pending.value);
        assertEquals(true, again.value);
        // Across both requests, only one permission event arrives.
        assertEquals(List.of("permission"), bench.events);
    }

    @Test
    public void permissionBroadcastWithoutDeviceAnswersEveryPendingRequest() throws Exception {
        bench.usbService.addOrUpdateUsbDevice(first, false);
        bench.usbService.addOrUpdateUsbDevice(second, false);
        UsbBridgeBench.Reply firstReply = bench.send("requestPermission", "id", first.getDeviceName());
        UsbBridgeBench.Reply secondReply = bench.send("requestPermission", "id", second.getDeviceName());
        // With no device and no grant extra, each pending request is answered from the manager's
        // current state: first, now granted, gives true, and second, now removed, gives false.
        bench.usbService.addOrUpdateUsbDevice(first, true);
        bench.usbService.removeUsbDevice(second);
        bench.broadcast(bench.permissionAction(), null, null);
        assertEquals(true, firstReply.value);
        assertEquals(false, secondReply.value);
    }

    @Test
    public void openAndClaimGiveHandlesFromOne() throws Exception {
        // Handles start at 1, and a second open of the same device gets 2.
        assertEquals(1, openAndClaim());
        assertEquals(2, bench.call("open", "id", first.getDeviceName()).value);
    }

    @Test
    public void bulkOutThenBulkInLoopsBackAndTrimsAShortRead() throws Exception {
        int handle = openAndClaim();
        // bulkOut answers with the number of bytes written.
        assertEquals(5, bench.call("bulkOut", "handle", handle, "endpoint", 0x01, "data", HELLO, "timeout", 100).value);
        // A read takes only length bytes and leaves the rest queued, so the next read with 64
        // returns just the 3 remaining bytes.
        assertArrayEquals(new byte[]{1, 2}, (byte[]) bench.call("bulkIn", "handle", handle, "endpoint", 0x81, "length", 2, "timeout", 100).value);
        assertArrayEquals(new byte[]{3, 4, 5}, (byte[]) bench.call("bulkIn", "handle", handle, "endpoint", 0x81, "length", 64, "timeout", 100).value);
    }

    @Test
    public void transferSendsCommandAndDataThenReadsTheResponse() throws Exception {
        int handle = openAndClaim();
        // The response is the command byte followed by the data, read back through the loopback.
        assertArrayEquals(new byte[]{9, 1, 2, 3, 4, 5}, (byte[]) bench.call("transfer", "handle", handle, "out", 0x01, "in", 0x81,
                "command", new byte[]{9}, "data", HELLO, "inLength", 64, "timeout", 100).value);
        // Null data with inLength 0 still sends the command but reads nothing, giving an empty
        // array; the queued 7 is read next.
        assertArrayEquals(new byte[0], (byte[]) bench.call("transfer", "handle", handle, "out", 0x01, "in", 0x81,
                "command", new byte[]{7}, "data", null, "inLength", 0, "timeout", 100).value);
        assertArrayEquals(new byte[]{7}, (byte[]) bench.call("bulkIn", "handle", handle, "endpoint", 0x81, "length", 8, "timeout", 100).value);
    }

    @Test
    public void closeEndsTheHandleAndFreesItsInterface() throws Exception {
        int handle = openAndClaim();
        assertTrue(bench.call("close", "handle", handle).done);
        // A closed handle answers closed instead of running the read.
        assertEquals("closed", bench.call("bulkIn", "handle", handle, "endpoint", 0x81, "length", 8, "timeout", 100).code);
        int other = (Integer) bench.call("open", "id", first.getDeviceName()).value;
        // A null code means the claim succeeded, so close released interface 0; otherwise the
        // claim would get busy.
        assertNull(bench.call("claim", "handle", other, "interface", 0).code);
    }

    @Test
    public void unknownMethodIsNotImplemented() throws Exception {
        // reset is not a bridge method, so the reply is notImplemented.
        assertTrue(bench.call("reset").notImplemented);
    }

    @Test
    public void eventsReportAttachAndDetachClosesThatDevicesHandlesUntilCancel() throws Exception {
        bench.listen();
        int handle = openAndClaim();
        bench.usbService.addOrUpdateUsbDevice(second, true);
        // A handle on second, which shows that it survives first's detach.
        int otherHandle = (Integer) bench.call("open", "id", second.getDeviceName()).value;
        bench.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, second, null);
        bench.usbService.removeUsbDevice(first);
        bench.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, first, null);
        // Events are plain strings, in the order of the broadcasts.
        assertEquals(List.of("attached", "detached"), bench.events);
        assertEquals("closed", bench.call("bulkIn", "handle", handle, "endpoint", 0x81, "length", 8, "timeout", 100).code);
        // The code is interface, not closed: the other device's handle is still open and only
        // rejects interface 5, which the device lacks.
        assertEquals("interface", bench.call("claim", "handle", otherHandle, "interface", 5).code);

        // After cancel the sink gets nothing more, so the attach below adds no event.
        bench.activity.messenger.cancel(UsbBridgeBench.EVENTS);
        bench.broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, first, null);
        assertEquals(2, bench.events.size());
    }

    @Test
    public void defaultKindGivesThePreferencesDatastoreFile() {
        // UsbCallable is run directly, not over the channel; kind 6 with a null third argument
        // gives a file path.
        File file = (File) new UsbCallable(6, bench.activity, null).call();
        assertEquals(new File(bench.activity.getFilesDir(), "datastore/FlutterSharedPreferences.preferences_pb"), file);
        // The call is expected to leave no file at that path.
        assertFalse(file.exists());
    }

    @Test
    public void errorsReachTheReplyWithTheirCodes() throws Exception {
        // An id that no device has gives gone, for both methods.
        assertEquals("gone", bench.call("requestPermission", "id", "/dev/bus/usb/009/009").code);
        assertEquals("gone", bench.call("open", "id", "/dev/bus/usb/009/009").code);
        bench.usbService.addOrUpdateUsbDevice(second, false);
        // A device that is present but ungranted gives permission.
        assertEquals("permission", bench.call("open", "id", second.getDeviceName()).code);

        int handle = openAndClaim();
        int rival = (Integer) bench.call("open", "id", first.getDeviceName()).value;
        // Interface 0 is already claimed through handle, so a second handle gets busy.
        assertEquals("busy", bench.call("claim", "handle", rival, "interface", 0).code);
        // 0x82 is not an endpoint of the claimed interface.
        assertEquals("endpoint", bench.call("bulkIn", "handle", handle, "endpoint", 0x82, "length", 8, "timeout", 100).code);
        // 0x81 exists but is IN, so writing to it is rejected as well.
        assertEquals("endpoint", bench.call("bulkOut", "handle", handle, "endpoint", 0x81, "data", HELLO, "timeout", 100).code);
        // Nothing is queued, so the loopback read fails with io.
        assertEquals("io", bench.call("bulkIn", "handle", handle, "endpoint", 0x81, "length", 8, "timeout", 100).code);
        // Handle 99 was never issued.
        assertEquals("closed", bench.call("claim", "handle", 99, "interface", 0).code);
        // Without timeout the call fails with a NullPointerException, which ResultRunnable's
        // fallback turns into the code error and a message that starts with the exception's class
        // name.
        UsbBridgeBench.Reply missingTimeout = bench.call("bulkOut", "handle", handle, "endpoint", 0x01, "data", HELLO);
        assertEquals("error", missingTimeout.code);
        assertTrue(missingTimeout.message.contains("NullPointerException"));
    }
}
