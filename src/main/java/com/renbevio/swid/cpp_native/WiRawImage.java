/*
 * JavaCPP view of a native decompressed image: raw pixel pointer, comment text, bit depth, colour
 * flag and dimensions. Its get methods bound each native pointer's capacity before copying the
 * data into Java.
 */
package com.renbevio.swid.cpp_native;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.MemberGetter;
import org.bytedeco.javacpp.annotation.Platform;

@Platform(include={"sdkinclude.h"}, library="sdkwrap")
public class WiRawImage extends Pointer{

	private native @MemberGetter @Cast("char*") BytePointer Raw();
    private native @MemberGetter @Cast("char*") BytePointer Comment();
    private native @MemberGetter int CommentLength();
	public native @MemberGetter int BitsPerPixel();
	public native @MemberGetter int Color();

  public native @MemberGetter int Height();
  public native @MemberGetter int Width();


  public String getComment(){
    String res="";
    // A length of zero or less returns an empty string without touching the comment pointer.
    if(CommentLength()<=0)
      return res;
    BytePointer c = Comment();
    // Capacity caps getString at CommentLength bytes.
    c.capacity(CommentLength());
    return c.getString();

  }
  public byte[] getRaw(){
      BytePointer mem = Raw();
	  	int bpp = BitsPerPixel();
	  	int bytesperpixel=bpp;
	  	// 8 bpp maps to 1 byte, 9 to 16 bpp to 2 bytes, and above 16 bpp to 3 bytes.
	  	if(bpp==8)
	  		bytesperpixel=1;
	  	if(bpp>8 && bpp<17)
	  		bytesperpixel=2;
	  	if(bpp>16)
	  		bytesperpixel=3;
	  // For example, 100x120 pixels at 24 bpp gives 100*120*3 = 36000 bytes.
	  int capacity = Height()*Width()*bytesperpixel;
    // Setting capacity and position bounds the native read before get copies res.length bytes.
    mem.capacity(capacity);
    mem.position(0);
    byte[] res = new byte[capacity];
    mem.get(res);
    return res;
  }
}
