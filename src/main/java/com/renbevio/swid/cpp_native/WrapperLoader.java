/*
 * JavaCPP wrapper around a native loader built from an app-domain string. decompress copies Java
 * bytes into native memory and returns the decoded image as a shared pointer.
 */
package com.renbevio.swid.cpp_native;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Allocator;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.SharedPtr;
import org.bytedeco.javacpp.annotation.StdString;

public class WrapperLoader extends Pointer{

    static { System.loadLibrary("sdkwrap"); }

    public WrapperLoader(String appdomain) { allocate(appdomain); }
    public @SharedPtr WiRawImage decompress(DecompOptions options, byte[] data)
    {
        // Native buffer sized to the input. An empty array gives a zero-length buffer.
        BytePointer cdata = new BytePointer(data.length);
        // Resets the position so the pointer passed to native code starts at the first byte.
        cdata.put(data,0,data.length).position(0);
        return decompress(options, cdata,data.length);
    }

    @Allocator private native void allocate(@StdString String appdomain);
    private native @SharedPtr WiRawImage decompress(DecompOptions options,@Cast("unsigned char*") BytePointer data, int datalen);

}
