package com.baziliosmarthome.bazshfw;

import android.app.Activity;
import android.os.Bundle;

import app.usb.UsbChannelHandler;

import j2.q_2;

// The start: the Flutter messenger with the USB bridge's channels on it.
public class MainActivity extends Activity {
    public q_2 messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new q_2();
        new UsbChannelHandler(this, messenger);
    }
}
