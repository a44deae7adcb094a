/*
 * Runs a Task and posts its outcome to a Flutter result through the handler's mainHandler, wrapped
 * in a ResultRunnable. The ResultRunnable is tagged 1 for a returned value, 2 for a UsbException,
 * and 3 for any other Exception.
 */
package app.usb;

import android.os.Handler;

import dispatch.ResultRunnable;

import functions.Task;

import io.flutter.plugin.common.MethodChannel;

public final class UsbResultPoster implements Runnable {
    public final Task task;
    public final UsbChannelHandler handler;
    public final MethodChannel.Result listener;

    public UsbResultPoster(Task task, UsbChannelHandler usbChannelHandler, MethodChannel.Result resultListener) {
        this.task = task;
        this.handler = usbChannelHandler;
        this.listener = resultListener;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Task call = this.task;
        Handler mainHandler = this.handler.mainHandler;
        MethodChannel.Result resultListener = this.listener;
        try {
            // call() declares no checked exceptions; this unreachable throw lets the UsbException catch compile
            if (false) {
                throw (UsbException) null;
            }
            // call() runs on the thread that runs this poster; only the reply goes through
            // mainHandler. A Throwable that is not an Exception is not caught and leaves run().
            mainHandler.post(new ResultRunnable(1, resultListener, call.call()));
        } catch (UsbException e) {
            // UsbException is caught before Exception, so its code reaches the listener under its
            // own tag.
            mainHandler.post(new ResultRunnable(2, resultListener, e));
        } catch (Exception e2) {
            mainHandler.post(new ResultRunnable(3, resultListener, e2));
        }
    }
}
