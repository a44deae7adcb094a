package dispatch;

import app.usb.UsbException;

import h1.l_2;

// Delivers an outcome to a reply: kind 1 the result, 2 a UsbException, 3 any other exception.
public final class ResultRunnable implements Runnable {
    public final int kind;
    public final l_2 result;
    public final Object value;

    public ResultRunnable(int kind, l_2 result, Object value) {
        this.kind = kind;
        this.result = result;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                this.result.d(this.value);
                break;
            case 2:
                UsbException usbException = (UsbException) this.value;
                this.result.a(usbException.code, usbException.getMessage(), null);
                break;
            default:
                this.result.a("error", this.value.toString(), null);
                break;
        }
    }
}
