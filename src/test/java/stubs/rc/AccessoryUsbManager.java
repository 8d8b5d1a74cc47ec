package stubs.rc;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.IOException;

/**
 * Test side of the remote controller stand-in: Robolectric's UsbManager, whose openAccessory
 * hands out the stand-in controller's end of the accessory stream.
 */
@Implements(UsbManager.class)
public class AccessoryUsbManager extends ShadowUsbManager {
    public static RemoteController controller;

    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        try {
            return controller.open();
        } catch (IOException e) {
            return null;
        }
    }
}
