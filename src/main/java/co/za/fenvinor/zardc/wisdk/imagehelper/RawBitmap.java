/*
 * Builds an ARGB Bitmap from a raw image, treating each byte as one grey pixel and optionally
 * rotating it 180 degrees. It also encodes any Bitmap as a Base64 PNG string.
 */
package co.za.fenvinor.zardc.wisdk.imagehelper;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Base64;

import com.renbevio.swid.cpp_native.WiRawImage;

import java.io.ByteArrayOutputStream;
import java.nio.IntBuffer;

public class RawBitmap {

    public  static Bitmap toBitmap(WiRawImage img,Boolean isTopDown)
    {

        byte[] mem = img.getRaw();
        // Makes one int per byte. This matches width*height pixels when getRaw used 1 byte per
        // pixel, which is the 8 bpp case.
        int[] res = new int[mem.length];

        // expand each grey byte to an opaque ARGB pixel
        for (int i=0;i<res.length;i++)
        {
            // The mask stops sign extension, so byte -128 becomes 0x80. Repeating 0x80 in the R, G
            // and B channels gives the pixel 0xFF808080.
            res[i] = 0xFF000000 + ((mem[i] & 0xFF) << 16) + ((mem[i] & 0xFF) << 8) + (mem[i] & 0xFF);
        }
        Bitmap bmp = Bitmap.createBitmap( img.Width(),img.Height(), Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer( IntBuffer.wrap( res ) );
        // A 180 degree rotation flips both axes. createBitmap returns a new, filtered bitmap.
        if(isTopDown)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(180);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }
        return bmp;
    }

    public static String toByteString(Bitmap bmp)
    {
        // The uncompressed byte count only sets the stream's starting capacity.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(bmp.getByteCount());
        bmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // NO_WRAP produces one line with no line breaks.
        String encoded = Base64.encodeToString(byteArray,Base64.NO_WRAP);
        return encoded;
    }
}
