/*
 * A checked exception that carries a short machine-readable code alongside its message.
 */
package app.usb;

public final class UsbException extends Exception {
        public final String code;

        public UsbException(String code, String message) {
            super(message);
            this.code = code;
        }
}
