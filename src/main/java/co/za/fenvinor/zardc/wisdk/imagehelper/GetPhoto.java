/*
 * Turns compressed photo bytes into a Bitmap. The native loader decompresses them into a
 * WiRawImage, and RawBitmap converts that image to pixels. Any exception on this path yields null.
 */
package co.za.fenvinor.zardc.wisdk.imagehelper;

import android.graphics.Bitmap;

import com.renbevio.swid.cpp_native.WiRawImage;
import com.renbevio.swid.cpp_native.WrapperLoader;

public class GetPhoto {

    /**
     * Shared by every instance and created on the first call. Later PackagePath values are ignored
     * because the loader already exists.
     */
    static WrapperLoader ldr = null;
    public boolean isWrapperLoaded = false;

    public Bitmap getPhoto(String PackagePath, byte[] imgdata, boolean isTopDown) {
        Bitmap bmp = null;
        try {
            if (ldr == null) {
                ldr = new WrapperLoader(PackagePath);
            }
            WiRawImage img = ldr.decompress(null, imgdata);
            bmp = RawBitmap.toBitmap(img, isTopDown);
        } catch (Exception e) {

        }
        return bmp;
    }

    static {
        // Loads the "sdkwrap" library when the class initializes.
        System.loadLibrary("sdkwrap");

    }
}
