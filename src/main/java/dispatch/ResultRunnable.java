/*
 * Packs one outcome into a Runnable; run makes exactly one call on the Result.
 */
package dispatch;

import app.usb.UsbException;

import io.flutter.plugin.common.MethodChannel;

// Delivers an outcome to a reply: kind 1 the result, 2 a UsbException, 3 any other exception.
public final class ResultRunnable implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;
    public final Object value;

    public ResultRunnable(int kind, MethodChannel.Result result, Object value) {
        this.kind = kind;
        this.result = result;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                this.result.success(this.value);
                break;
            case 2:
                // Kind 2 needs value to be a UsbException, and its code field becomes the error
                // code, e.g. busy.
                UsbException usbException = (UsbException) this.value;
                this.result.error(usbException.code, usbException.getMessage(), null);
                break;
            default:
                // Every kind except 1 and 2 ends here; a Throwable's toString starts with its
                // class name, so the message names the exception.
                this.result.error("error", this.value.toString(), null);
                break;
        }
    }
}
