/*
 * Decodes card bytes into a DrivingLicenseCard through the native "dldecrypt" library, which the
 * static block loads when the class initializes. DecodeImage then hands the card's photo bytes,
 * package path and orientation flag to GetPhoto to build a Bitmap. It returns null when the photo
 * bytes are empty or when conversion throws.
 */
package co.za.fenvinor.zardc;

import android.graphics.Bitmap;

import co.za.fenvinor.zardc.dlcard.DrivingLicenseCard;
import co.za.fenvinor.zardc.wisdk.imagehelper.GetPhoto;

public class deserialize {

    public static native DrivingLicenseCard Decode(byte data[]);

    private static Bitmap CreateImage(String PackagePath, byte[] ImageData, int IsTopDown) {
        // The test is inverted. IsTopDown 1 gives false, so the image is not rotated. Any other
        // value, such as 0, gives true, and RawBitmap then rotates the image 180 degrees.
        boolean TopDown = IsTopDown != 1;
        GetPhoto gp = new GetPhoto();
        Bitmap photo = gp.getPhoto(PackagePath, ImageData, TopDown);
        return photo;
    }

    static {
        System.loadLibrary("dldecrypt");
    }

    public static Bitmap DecodeImage(String PackagePath, DrivingLicenseCard dlcard) {
        byte[] ImageData = dlcard.Photo.ImageData;
        Bitmap bmp = null;
        // An empty photo array skips decoding, so bmp stays null.
        if (ImageData.length > 0) {
            // Exceptions are swallowed and the method returns null. GetPhoto also returns null on
            // its own failures.
            try {
                bmp = CreateImage(PackagePath, dlcard.Photo.ImageData, dlcard.Photo.IsTopDown);
            } catch (Exception e) {
            }

        }
        return bmp;
    }

}
