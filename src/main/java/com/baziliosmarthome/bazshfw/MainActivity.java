/*
 * Builds the messenger in onCreate and hands it, together with the activity, to UsbChannelHandler.
 */
package com.baziliosmarthome.bazshfw;

import android.app.Activity;
import android.os.Bundle;

import app.usb.UsbChannelHandler;

import io.flutter.plugin.common.BinaryMessenger;

// The start: the Flutter messenger with the USB bridge's channels on it.
public class MainActivity extends Activity {
    public BinaryMessenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new BinaryMessenger();
        // The handler is not stored; callers reach it only through the channels on messenger.
        new UsbChannelHandler(this, messenger);
    }
}
