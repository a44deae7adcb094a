/*
 * Carries one USB operation, or a file lookup, as a deferred Task whose call() runs the branch
 * chosen by kind. For the USB kinds, owner is the UsbChannelHandler; for the file case it is a
 * Context; payload is the Flutter MethodCall that supplies the arguments. Open connections live in
 * the handler's connections map under an integer handle issued by the open branch, and the other
 * USB branches look that handle up again. Failures surface as UsbException with a short code and
 * pass through call() unchanged, so UsbResultPoster can tell them apart from other errors.
 */
package app.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import collections.CollectionSizes;

import io.flutter.plugin.common.MethodCall;

import functions.Task;

import rangeutil.Ranges;

import ranges.IntSpan;
import ranges.IntSpanIterator;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

// kind selects the operation: 0 close, 1 open, 2 claim interface, 3 write, 4 read,
// 5 command exchange, otherwise the preferences datastore file
public final class UsbCallable implements Task {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public UsbCallable(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override // functions.Task
    public final Object call() {
        try {
            switch (this.kind) {
                case 0:
                    MethodCall closeCall = (MethodCall) this.payload;
                    // The raw handle argument is the map key here, so it matches only if its boxed
                    // type equals the Integer keys stored by the open branch. An unknown handle
                    // leaves nothing to close, and the branch returns null.
                    UsbDeviceHandle usbDeviceHandle = (UsbDeviceHandle) ((UsbChannelHandler) this.owner).connections.remove(closeCall.argument("handle"));
                    if (usbDeviceHandle != null) {
                        UsbChannelHandler.closeDevice(usbDeviceHandle);
                        break;
                    }
                    break;
                case 1:
                    UsbChannelHandler usbChannelHandler = (UsbChannelHandler) this.owner;
                    String deviceId = ((MethodCall) this.payload).argument("id");
                    // UsbManager.getDeviceList is keyed by device name, so the id argument must be
                    // that name. A missing entry means the device is no longer attached.
                    UsbDevice usbDevice = (UsbDevice) usbChannelHandler.usbManager.getDeviceList().get(deviceId);
                    if (usbDevice == null) {
                        throw new UsbException("gone", "Устройство отключено");
                    }
                    // Checks run in a fixed order, first absence and then permission, before
                    // openDevice is tried. Each failure therefore reports its own code, gone,
                    // permission or open.
                    if (!usbChannelHandler.usbManager.hasPermission(usbDevice)) {
                        throw new UsbException("permission", "Нет разрешения на доступ к USB-устройству");
                    }
                    UsbDeviceConnection openDevice = usbChannelHandler.usbManager.openDevice(usbDevice);
                    if (openDevice == null) {
                        throw new UsbException("open", "Не удалось открыть устройство");
                    }
                    // Handles come from a counter on the handler. For example, with
                    // nextConnectionId at 5, this open is stored and returned as 5 and the counter
                    // becomes 6.
                    int handle = usbChannelHandler.nextConnectionId;
                    usbChannelHandler.nextConnectionId = handle + 1;
                    usbChannelHandler.connections.put(Integer.valueOf(handle), new UsbDeviceHandle(usbDevice, openDevice));
                    return handle;
                case 2:
                    MethodCall claimCall = (MethodCall) this.payload;
                    UsbDeviceHandle connection = ((UsbChannelHandler) this.owner).getConnection(((Number) claimCall.argument("handle")).intValue());
                    int interfaceId = ((Number) claimCall.argument("interface")).intValue();
                    // Interfaces are gathered by index over Ranges.until(0, getInterfaceCount())
                    // and then searched for the first whose getId equals the requested id.
                    // Interface ids are not indexes, and alternate settings of one interface share
                    // an id, in which case the lowest index wins.
                    IntSpan range = Ranges.until(0, connection.device.getInterfaceCount());
                    ArrayList interfaces = new ArrayList(CollectionSizes.sizeOrDefault(range));
                    IntSpanIterator indexIterator = range.iterator();
                    while (indexIterator.hasNext) {
                        interfaces.add(connection.device.getInterface(indexIterator.nextInt()));
                    }
                    Object found;
                    Iterator interfaceIterator = interfaces.iterator();
                    while (true) {
                        if (!interfaceIterator.hasNext()) {
                            found = null;
                            break;
                        }
                        found = interfaceIterator.next();
                        if (((UsbInterface) found).getId() == interfaceId) {
                            break;
                        }
                    }
                    UsbInterface usbInterface = (UsbInterface) found;
                    if (usbInterface == null) {
                        throw new UsbException("interface", "Нет интерфейса " + interfaceId);
                    }
                    // claimInterface with force true lets Android detach a kernel driver bound to
                    // the interface. A false return is reported as busy.
                    if (!connection.connection.claimInterface(usbInterface, true)) {
                        throw new UsbException("busy", "Интерфейс " + interfaceId + " занят другим приложением");
                    }
                    // Every endpoint of the claimed interface is keyed by its address, direction
                    // bit included: 0x81 is IN endpoint 1 and 0x01 is OUT endpoint 1. A later
                    // claim that brings an endpoint at the same address replaces the earlier
                    // entry.
                    connection.claimedInterfaces.add(usbInterface);
                    int endpointCount = usbInterface.getEndpointCount();
                    for (int i = 0; i < endpointCount; i++) {
                        UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                        connection.endpoints.put(Integer.valueOf(endpoint.getAddress()), endpoint);
                    }
                    break;
                case 3:
                    MethodCall writeCall = (MethodCall) this.payload;
                    // Numeric arguments go through Number.intValue, so Integer and Long values
                    // from the channel both work. A missing argument comes back from
                    // MethodCall.argument as null and fails with NullPointerException.
                    return UsbChannelHandler.bulkWrite(((UsbChannelHandler) this.owner).getConnection(((Number) writeCall.argument("handle")).intValue()), ((Number) writeCall.argument("endpoint")).intValue(), (byte[]) writeCall.argument("data"), ((Number) writeCall.argument("timeout")).intValue());
                case 4:
                    MethodCall readCall = (MethodCall) this.payload;
                    return UsbChannelHandler.bulkRead(((UsbChannelHandler) this.owner).getConnection(((Number) readCall.argument("handle")).intValue()), ((Number) readCall.argument("endpoint")).intValue(), ((Number) readCall.argument("length")).intValue(), ((Number) readCall.argument("timeout")).intValue());
                case 5:
                    MethodCall transferCall = (MethodCall) this.payload;
                    UsbDeviceHandle transferConnection = ((UsbChannelHandler) this.owner).getConnection(((Number) transferCall.argument("handle")).intValue());
                    int timeout = ((Number) transferCall.argument("timeout")).intValue();
                    int outEndpoint = ((Number) transferCall.argument("out")).intValue();
                    // A command exchange uses one timeout for every transfer. It writes the
                    // command, then an optional data phase on the same OUT endpoint, then reads
                    // inLength bytes from the in endpoint.
                    UsbChannelHandler.bulkWrite(transferConnection, outEndpoint, (byte[]) transferCall.argument("command"), timeout);
                    byte[] data = (byte[]) transferCall.argument("data");
                    // Null or empty data skips the second write entirely.
                    if (!(data == null || data.length == 0)) {
                        UsbChannelHandler.bulkWrite(transferConnection, outEndpoint, data, timeout);
                    }
                    int inLength = ((Number) transferCall.argument("inLength")).intValue();
                    // An inLength of 0 skips the read and returns an empty array, so the in
                    // argument is only consulted when bytes are expected.
                    return inLength == 0 ? new byte[0] : UsbChannelHandler.bulkRead(transferConnection, ((Number) transferCall.argument("in")).intValue(), inLength, timeout);
                default:
                    // Builds the path datastore/FlutterSharedPreferences.preferences_pb under the
                    // app's private files directory. new File does not create the file.
                    return new File(((Context) this.owner).getApplicationContext().getFilesDir(), "datastore/" + ("FlutterSharedPreferences" + ".preferences_pb"));
            }
            // The close and claim branches break to here and give the caller null.
            return null;
        } catch (Throwable thrown) {
            // rethrowUnchecked never returns. The outer throw only lets the compiler see that this
            // path ends.
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows checked exceptions such as UsbException, which call() does not declare
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, and the cast is erased at run time.
        // The original checked exception therefore propagates unwrapped.
        throw (T) thrown;
    }
}
