/*
 * Bridges Flutter's method and event channels to Android's USB host API. onMethodCall dispatches
 * by method name. Device listing and permission requests are answered on the calling thread. Open,
 * claim, close and the transfer calls are wrapped in UsbCallable tasks and queued on one worker
 * thread, so USB work runs one operation at a time in submission order. Open handles live in an
 * id-keyed map read through getConnection, and the static helpers check endpoints and run bulk
 * transfers on a handle. A receiver registered in the constructor gets permission and
 * attach/detach broadcasts, and the event sink is held only between onListen and onCancel.
 */
package app.usb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.baziliosmarthome.bazshfw.MainActivity;

import compat.ReceiverCompat;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import collections.CollectionSizes;

import functions.Task;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import rangeutil.Ranges;

import ranges.IntSpan;
import ranges.IntSpanIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UsbChannelHandler implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    public final Activity activity;
    public final MethodChannel controlChannel;
    /**
     * Open device handles keyed by boxed Integer connection id; getConnection reports any missing
     * key as a closed connection.
     */
    public final HashMap connections;
    public final EventChannel eventChannel;
    public EventChannel.EventSink eventSink;
    public final ExecutorService executor;
    public final Handler mainHandler;
    public int nextConnectionId;
    /**
     * Maps each device name to the Result objects waiting on one in-flight permission request; the
     * list length shows whether a system request was already issued.
     */
    public final HashMap pendingPermissionCallbacks;
    /**
     * Package-qualified action used both in the receiver's filter and in the permission
     * PendingIntent, so the grant broadcast matches this receiver.
     */
    public final String permissionAction;
    public final UsbManager usbManager;
    public final UsbReceiver usbReceiver;

    public UsbChannelHandler(MainActivity activity, BinaryMessenger messenger) {
        this.activity = activity;
        this.usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        this.controlChannel = new MethodChannel(messenger, "bazshfw/usb");
        this.eventChannel = new EventChannel(messenger, "bazshfw/usb_events");
        // One worker thread means operations queued through runAsync run one after another in the
        // order they were submitted.
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.connections = new HashMap();
        this.pendingPermissionCallbacks = new HashMap();
        this.nextConnectionId = 1;
        this.permissionAction = activity.getPackageName() + ".USB_PERMISSION";
        this.usbReceiver = new UsbReceiver(this);
        this.controlChannel.setMethodCallHandler(this);
        this.eventChannel.setStreamHandler(this);
        // The receiver listens for the permission result plus the system attach and detach
        // broadcasts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(this.permissionAction);
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        // From API 33 registration goes through ReceiverCompat; earlier releases use the plain
        // two-argument registerReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverCompat.registerReceiver(activity, this.usbReceiver, intentFilter);
        } else {
            activity.registerReceiver(this.usbReceiver, intentFilter);
        }
    }

    // Direction 128 is USB_DIR_IN
    public static byte[] bulkRead(UsbDeviceHandle usbDeviceHandle, int endpointAddress, int length, int timeout) throws UsbException {
        // Fails with an endpoint error if the address is unknown or belongs to an OUT endpoint.
        UsbEndpoint endpoint = findEndpoint(usbDeviceHandle, endpointAddress, UsbConstants.USB_DIR_IN);
        byte[] buffer = new byte[length];
        int bulkTransfer = usbDeviceHandle.connection.bulkTransfer(endpoint, buffer, 0, length, timeout);
        // A negative count means error or timeout; zero is accepted and yields an empty array.
        if (bulkTransfer < 0) {
            throw new UsbException("io", String.format("USB: ошибка или таймаут чтения из EP 0x%02x", endpointAddress));
        }
        // Short reads are trimmed: asking for 64 bytes and receiving 10 returns a 10-byte copy.
        return bulkTransfer == length ? buffer : Arrays.copyOf(buffer, bulkTransfer);
    }

    // Direction 0 is USB_DIR_OUT; writes until the whole buffer has been sent
    public static int bulkWrite(UsbDeviceHandle usbDeviceHandle, int endpointAddress, byte[] data, int timeout) throws UsbException {
        UsbEndpoint endpoint = findEndpoint(usbDeviceHandle, endpointAddress, UsbConstants.USB_DIR_OUT);
        int length = data.length;
        int offset = 0;
        // A bulk transfer may send less than requested, so the loop resumes at offset: 100 bytes
        // with a first send of 64 continue with the remaining 36. Empty data skips the loop and
        // returns 0 after the endpoint check.
        while (offset < length) {
            int bulkTransfer = usbDeviceHandle.connection.bulkTransfer(endpoint, data, offset, length - offset, timeout);
            // A zero count also counts as failure; without that, an endpoint that accepts nothing
            // would loop forever.
            if (bulkTransfer <= 0) {
                throw new UsbException("io", String.format("USB: ошибка или таймаут записи в EP 0x%02x", endpointAddress));
            }
            offset += bulkTransfer;
        }
        return length;
    }

    public static void closeDevice(UsbDeviceHandle usbDeviceHandle) {
        Iterable iterable = usbDeviceHandle.claimedInterfaces;
        UsbDeviceConnection usbDeviceConnection = usbDeviceHandle.connection;
        Iterator it = iterable.iterator();
        // Interfaces are released while the connection is still open, before close.
        while (it.hasNext()) {
            usbDeviceConnection.releaseInterface((UsbInterface) it.next());
        }
        usbDeviceConnection.close();
    }

    public static UsbEndpoint findEndpoint(UsbDeviceHandle usbDeviceHandle, int endpointAddress, int direction) throws UsbException {
        // The lookup uses the full endpointAddress; the following direction check rejects, for
        // example, a read aimed at an OUT endpoint.
        UsbEndpoint usbEndpoint = (UsbEndpoint) usbDeviceHandle.endpoints.get(endpointAddress);
        if (usbEndpoint == null) {
            throw new UsbException("endpoint", String.format("Нет конечной точки 0x%02x", endpointAddress));
        }
        if (usbEndpoint.getDirection() == direction) {
            return usbEndpoint;
        }
        throw new UsbException("endpoint", String.format("Неверное направление EP 0x%02x", endpointAddress));
    }

    @Override
    public final void onCancel(Object arguments) {
        // Clearing the sink stops delivery once the Dart side cancels the stream.
        this.eventSink = null;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        String method = methodCall.method;
        // Dispatch switches on the String hash and then confirms with equals.
        switch (method.hashCode()) {
            case -1377935913:
                if (method.equals("bulkIn")) {
                    // Each asynchronous method passes its own UsbCallable selector, and runAsync
                    // queues the callable together with the Result.
                    runAsync(result, new UsbCallable(4, this, methodCall));
                    return;
                }
                break;
            case 3322014:
                if (method.equals("list")) {
                    // This branch runs synchronously on the calling thread and builds the whole
                    // device tree before replying.
                    Iterable values = this.usbManager.getDeviceList().values();
                    final ArrayList devices = new ArrayList(CollectionSizes.sizeOrDefault(values));
                    Iterator deviceIterator = values.iterator();
                    while (deviceIterator.hasNext()) {
                        final UsbDevice usbDevice = (UsbDevice) deviceIterator.next();
                        final boolean hasPermission = this.usbManager.hasPermission(usbDevice);
                        String serial = null;
                        // The serial number is read only with permission, and a SecurityException
                        // still leaves it null.
                        if (hasPermission) {
                            try {
                                serial = usbDevice.getSerialNumber();
                            } catch (SecurityException ignored) {
                                serial = null;
                            }
                        }
                        // Interfaces and their endpoints are walked by index into nested maps;
                        // endpoint type and address are the raw Android values.
                        IntSpan interfaceRange = Ranges.until(0, usbDevice.getInterfaceCount());
                        ArrayList interfaces = new ArrayList(CollectionSizes.sizeOrDefault(interfaceRange));
                        IntSpanIterator interfaceIterator = interfaceRange.iterator();
                        while (interfaceIterator.hasNext) {
                            final int interfaceIndex = interfaceIterator.nextInt();
                            UsbInterface usbInterface = usbDevice.getInterface(interfaceIndex);
                            IntSpan endpointRange = Ranges.until(0, usbInterface.getEndpointCount());
                            ArrayList endpoints = new ArrayList(CollectionSizes.sizeOrDefault(endpointRange));
                            IntSpanIterator endpointIterator = endpointRange.iterator();
                            while (endpointIterator.hasNext) {
                                final int endpointIndex = endpointIterator.nextInt();
                                UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
                                endpoints.add(MapsKt.mapOf(new Pair("address", Integer.valueOf(endpoint.getAddress())), new Pair("type", Integer.valueOf(endpoint.getType())), new Pair("maxPacketSize", Integer.valueOf(endpoint.getMaxPacketSize()))));
                            }
                            interfaces.add(MapsKt.mapOf(new Pair("number", Integer.valueOf(usbInterface.getId())), new Pair("alternate", Integer.valueOf(usbInterface.getAlternateSetting())), new Pair("class", Integer.valueOf(usbInterface.getInterfaceClass())), new Pair("subclass", Integer.valueOf(usbInterface.getInterfaceSubclass())), new Pair("protocol", Integer.valueOf(usbInterface.getInterfaceProtocol())), new Pair("name", usbInterface.getName()), new Pair("endpoints", endpoints)));
                        }
                        // The id is the device name, the same key that requestPermission looks up
                        // in getDeviceList.
                        devices.add(MapsKt.mapOf(new Pair("id", usbDevice.getDeviceName()), new Pair("vendorId", Integer.valueOf(usbDevice.getVendorId())), new Pair("productId", Integer.valueOf(usbDevice.getProductId())), new Pair("manufacturer", usbDevice.getManufacturerName()), new Pair("product", usbDevice.getProductName()), new Pair("serial", serial), new Pair("hasPermission", Boolean.valueOf(hasPermission)), new Pair("interfaces", interfaces)));
                    }
                    result.success(devices);
                    return;
                }
                break;
            case 3417674:
                if (method.equals("open")) {
                    runAsync(result, new UsbCallable(1, this, methodCall));
                    return;
                }
                break;
            case 94742588:
                if (method.equals("claim")) {
                    runAsync(result, new UsbCallable(2, this, methodCall));
                    return;
                }
                break;
            case 94756344:
                if (method.equals("close")) {
                    runAsync(result, new UsbCallable(0, this, methodCall));
                    return;
                }
                break;
            case 233665756:
                if (method.equals("bulkOut")) {
                    runAsync(result, new UsbCallable(3, this, methodCall));
                    return;
                }
                break;
            case 746581438:
                if (method.equals("requestPermission")) {
                    String deviceId = methodCall.argument("id");
                    UsbDevice usbDevice = (UsbDevice) this.usbManager.getDeviceList().get(deviceId);
                    // A device that is no longer attached fails with a gone error.
                    if (usbDevice == null) {
                        result.error("gone", "Устройство отключено", null);
                        return;
                    }
                    if (this.usbManager.hasPermission(usbDevice)) {
                        result.success(Boolean.TRUE);
                        return;
                    }
                    // Results for the same device share one list, so repeated calls while a
                    // request is pending are queued instead of opening another system dialog.
                    List list = (List) this.pendingPermissionCallbacks.get(deviceId);
                    if (list == null) {
                        list = new ArrayList();
                        this.pendingPermissionCallbacks.put(deviceId, list);
                    }
                    list.add(result);
                    // A permission request for this device is already pending
                    if (list.size() > 1) {
                        return;
                    }
                    // setPackage makes the intent explicit to this app, so the grant broadcast
                    // stays within it.
                    Intent permissionIntent = new Intent(this.permissionAction).setPackage(this.activity.getPackageName());
                    // FLAG_MUTABLE | FLAG_UPDATE_CURRENT on API 31+, otherwise FLAG_UPDATE_CURRENT
                    this.usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(this.activity, 0, permissionIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
                    return;
                }
                break;
            case 1280882667:
                if (method.equals("transfer")) {
                    runAsync(result, new UsbCallable(5, this, methodCall));
                    return;
                }
                break;
        }
        // Unknown names, and hash matches whose name differs, are answered with notImplemented.
        result.notImplemented();
    }

    public final UsbDeviceHandle getConnection(int connectionId) throws UsbException {
        // The id is boxed to Integer to match the map keys; an id never opened or already removed
        // raises a closed error.
        UsbDeviceHandle usbDeviceHandle = (UsbDeviceHandle) this.connections.get(Integer.valueOf(connectionId));
        if (usbDeviceHandle != null) {
            return usbDeviceHandle;
        }
        throw new UsbException("closed", "Соединение закрыто");
    }

    public final void runAsync(MethodChannel.Result result, Task action) {
        // UsbResultPoster receives the task, this handler and the Result; on the single-thread
        // executor, queued tasks run in call order.
        this.executor.execute(new UsbResultPoster(action, this, result));
    }

    public final void sendEvent(String event) {
        // The event is posted to the main looper, since Flutter channel events must be sent from
        // the platform thread.
        this.mainHandler.post(new DeviceDetachTask(this, event, 0));
    }
}
