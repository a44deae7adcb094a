/*
 * Handles broadcasts for a UsbChannelHandler by answering pending USB permission requests and
 * reporting device attach and detach. Pending requests are kept in the handler's map from device
 * name to a list of Flutter results. Each request answered is removed, and then sendEvent is
 * called with "permission". On detach, a DeviceDetachTask is queued on the handler's executor to
 * close that device's connections, and sendEvent("detached") follows.
 */
package app.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import checks.Checks;

import collections.EmptyReadOnlyMap;

import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UsbReceiver extends BroadcastReceiver {
    public final UsbChannelHandler handler;

    public UsbReceiver(UsbChannelHandler usbChannelHandler) {
        this.handler = usbChannelHandler;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        UsbDevice usbDevice;
        UsbDevice detachedDevice;
        String action = intent.getAction();
        UsbChannelHandler usbChannelHandler = this.handler;
        HashMap pendingCallbacks = usbChannelHandler.pendingPermissionCallbacks;
        UsbManager usbManager = usbChannelHandler.usbManager;
        // permissionAction is the handler's own action string, not a system constant. It is
        // compared before the attach and detach actions.
        if (Checks.areEqual(action, usbChannelHandler.permissionAction)) {
            // From API 33 the extra is read with the typed getParcelableExtra. Older versions use
            // the untyped one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                usbDevice = intent.getParcelableExtra("device", UsbDevice.class);
            } else {
                usbDevice = (UsbDevice) intent.getParcelableExtra("device");
            }
            boolean grantedExtra = intent.getBooleanExtra("permission", false);
            if (usbDevice != null) {
                // Removing the list before answering means each waiting result is answered once. A
                // reply for a device with no pending request returns early, and no permission
                // event is sent.
                List listeners = (List) pendingCallbacks.remove(usbDevice.getDeviceName());
                if (listeners == null) {
                    return;
                }
                // The extra may be false while the manager already reports permission, so a grant
                // from either source counts.
                boolean granted = grantedExtra || usbManager.hasPermission(usbDevice);
                Iterator listenerIterator = listeners.iterator();
                while (listenerIterator.hasNext()) {
                    ((MethodChannel.Result) listenerIterator.next()).success(granted);
                }
            } else {
                // no device in the intent: answer every pending request from the current permission state
                int size = pendingCallbacks.size();
                // The pending map is copied before it is cleared, so callbacks run over a
                // snapshot. With 0 entries the copy is the empty singleton, with 1 it is a
                // singleton map, and otherwise it is a LinkedHashMap.
                Map map = EmptyReadOnlyMap.INSTANCE;
                if (size != 0) {
                    if (size != 1) {
                        map = new LinkedHashMap(pendingCallbacks);
                    } else {
                        Map.Entry entry = (Map.Entry) pendingCallbacks.entrySet().iterator().next();
                        map = Collections.singletonMap(entry.getKey(), entry.getValue());
                    }
                }
                // Clearing before answering leaves the shared map empty even if a callback throws
                // partway through.
                pendingCallbacks.clear();
                Iterator entryIterator = map.entrySet().iterator();
                while (entryIterator.hasNext()) {
                    Map.Entry pending = (Map.Entry) entryIterator.next();
                    String deviceName = (String) pending.getKey();
                    List callbacks = (List) pending.getValue();
                    // A device that is no longer in getDeviceList is answered false.
                    UsbDevice device = (UsbDevice) usbManager.getDeviceList().get(deviceName);
                    boolean allowed = device != null && usbManager.hasPermission(device);
                    Iterator callbackIterator = callbacks.iterator();
                    while (callbackIterator.hasNext()) {
                        ((MethodChannel.Result) callbackIterator.next()).success(allowed);
                    }
                }
            }
            usbChannelHandler.sendEvent("permission");
            return;
        }
        if (Checks.areEqual(action, "android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
            usbChannelHandler.sendEvent("attached");
            return;
        }
        if (Checks.areEqual(action, "android.hardware.usb.action.USB_DEVICE_DETACHED")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                detachedDevice = intent.getParcelableExtra("device", UsbDevice.class);
            } else {
                detachedDevice = (UsbDevice) intent.getParcelableExtra("device");
            }
            // Without a device extra nothing is closed, but the detached event is still sent.
            if (detachedDevice != null) {
                String deviceName = detachedDevice.getDeviceName();
                // Kind 1 selects the closing branch. It matches connections by device name, the
                // same key used for pending permission requests.
                usbChannelHandler.executor.execute(new DeviceDetachTask(usbChannelHandler, deviceName, 1));
            }
            usbChannelHandler.sendEvent("detached");
        }
    }
}
