// Stand-in for a USB device: a Robolectric shadow of UsbDeviceConnection that loops its bulk
// transfers back. An OUT transfer queues its bytes; an IN transfer gives back up to the asked
// length of them, fewer when fewer are queued, and -1 when none are. An interface is held by one
// open connection at a time, as on a real device.
package loopback;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(UsbDeviceConnection.class)
public class ShadowLoopbackUsbDeviceConnection {
    private static final Map<UsbInterface, ShadowLoopbackUsbDeviceConnection> CLAIMS = new HashMap<>();

    private byte[] queued = new byte[0];

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        synchronized (CLAIMS) {
            return CLAIMS.putIfAbsent(usbInterface, this) == null || CLAIMS.get(usbInterface) == this;
        }
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        synchronized (CLAIMS) {
            return CLAIMS.remove(usbInterface, this);
        }
    }

    @Implementation
    protected void close() {
        synchronized (CLAIMS) {
            CLAIMS.values().removeIf(owner -> owner == this);
        }
    }

    /**
     * The timeout is ignored: an empty IN queue gives -1 at once, where a real device waits up to
     * timeout milliseconds.
     */
    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            byte[] joined = Arrays.copyOf(queued, queued.length + length);
            System.arraycopy(buffer, offset, joined, queued.length, length);
            queued = joined;
            return length;
        }
        if (queued.length == 0) {
            return -1;
        }
        int count = Math.min(length, queued.length);
        System.arraycopy(queued, 0, buffer, offset, count);
        queued = Arrays.copyOfRange(queued, count, queued.length);
        return count;
    }
}
