/*
 * JavaCPP peer of the native decomp_options struct from sdkinclude.h in "sdkwrap". Constructors
 * allocate the struct and write its fields through @MemberSetter natives. The set methods return
 * this so calls can be chained.
 */
package com.renbevio.swid.cpp_native;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Allocator;
import org.bytedeco.javacpp.annotation.MemberSetter;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include={"sdkinclude.h"}, library="sdkwrap")
@Name("decomp_options")

public class DecompOptions extends Pointer {
   // allocate must run before any setter, because each setter writes into the native struct.
   public DecompOptions() { allocate(); Fast(0); Smoothing(0); Sharpening(1); Magnification(0);}

   // Parameter order is smoothing, sharpening, fast, magnif. this() writes the defaults first,
   // then all four fields are overwritten.
   public DecompOptions(int smoothing,int sharpening,int fast,int magnif) { this(); Smoothing(smoothing); Sharpening(sharpening); Magnification(magnif); Fast(fast);}

   @Allocator private native void allocate();

   public DecompOptions setSmoothing(int v) {Smoothing(v); return this;}
   public DecompOptions setFast(int v) {Fast(v); return this;}
   public DecompOptions setSharpening(int v) {Sharpening(v); return this;}
   public DecompOptions setMagnification(int v) {Magnification(v); return this;}

   @MemberSetter private native void Smoothing(int v);
   @MemberSetter private native void Fast(int v);
   @MemberSetter private native void Sharpening(int v);
   @MemberSetter private native void Magnification(int v);
}
