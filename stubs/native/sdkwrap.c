/*
 * Stand-in for libsdkwrap, the native photo decompressor behind the JavaCPP classes WrapperLoader,
 * WiRawImage and DecompOptions, which can't be had here. Its "compressed" image is a plain layout
 * of its own:
 *   2 bytes  width, big-endian
 *   2 bytes  height, big-endian
 *   width * height bytes of 8-bit grey pixels, row by row
 * decompress gives a WiRawImage of those pixels (8 bits per pixel, no comment), or null when the
 * data does not fit. Each Java object is a JavaCPP Pointer whose address is the native struct.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

struct decomp_options { int smoothing, fast, sharpening, magnification; };
struct raw_image { char *raw, *comment; int comment_length, bits_per_pixel, color, height, width; };

static jfieldID address(JNIEnv *env, jobject obj) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "address", "J");
}

static void *native(JNIEnv *env, jobject obj) {
    return (void *) (intptr_t) (*env)->GetLongField(env, obj, address(env, obj));
}

static jobject attach(JNIEnv *env, jobject obj, void *p) {
    (*env)->SetLongField(env, obj, address(env, obj), (jlong) (intptr_t) p);
    return obj;
}

static jobject create(JNIEnv *env, const char *class_name, void *p) {
    if (p == NULL) return NULL;
    jclass cls = (*env)->FindClass(env, class_name);
    return attach(env, (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V")), p);
}

JNIEXPORT void JNICALL Java_com_renbevio_swid_cpp_1native_WrapperLoader_allocate(JNIEnv *env, jobject self, jstring appdomain) {
    attach(env, self, calloc(1, sizeof(int)));
}

JNIEXPORT jobject JNICALL Java_com_renbevio_swid_cpp_1native_WrapperLoader_decompress(
        JNIEnv *env, jobject self, jobject options, jobject data, jint length) {
    const unsigned char *p = data == NULL ? NULL : native(env, data);
    if (p == NULL || length < 4) return NULL;
    int width = (p[0] << 8) | p[1], height = (p[2] << 8) | p[3];
    if (width == 0 || height == 0 || length < 4 + width * height) return NULL;
    struct raw_image *img = calloc(1, sizeof *img);
    img->raw = malloc(width * height);
    memcpy(img->raw, p + 4, width * height);
    img->bits_per_pixel = 8;
    img->width = width;
    img->height = height;
    return create(env, "com/renbevio/swid/cpp_native/WiRawImage", img);
}

static struct raw_image *image(JNIEnv *env, jobject self) { return native(env, self); }

JNIEXPORT jobject JNICALL Java_com_renbevio_swid_cpp_1native_WiRawImage_Raw(JNIEnv *env, jobject self) {
    return create(env, "org/bytedeco/javacpp/BytePointer", image(env, self)->raw);
}
JNIEXPORT jobject JNICALL Java_com_renbevio_swid_cpp_1native_WiRawImage_Comment(JNIEnv *env, jobject self) {
    return create(env, "org/bytedeco/javacpp/BytePointer", image(env, self)->comment);
}
JNIEXPORT jint JNICALL Java_com_renbevio_swid_cpp_1native_WiRawImage_CommentLength(JNIEnv *env, jobject self) {
    return image(env, self)->comment_length;
}
JNIEXPORT jint JNICALL Java_com_renbevio_swid_cpp_1native_WiRawImage_BitsPerPixel(JNIEnv *env, jobject self) {
    return image(env, self)->bits_per_pixel;
}
JNIEXPORT jint JNICALL Java_com_renbevio_swid_cpp_1native_WiRawImage_Color(JNIEnv *env, jobject self) {
    return image(env, self)->color;
}
JNIEXPORT jint JNICALL Java_com_renbevio_swid_cpp_1native_WiRawImage_Height(JNIEnv *env, jobject self) {
    return image(env, self)->height;
}
JNIEXPORT jint JNICALL Java_com_renbevio_swid_cpp_1native_WiRawImage_Width(JNIEnv *env, jobject self) {
    return image(env, self)->width;
}

JNIEXPORT void JNICALL Java_com_renbevio_swid_cpp_1native_DecompOptions_allocate(JNIEnv *env, jobject self) {
    attach(env, self, calloc(1, sizeof(struct decomp_options)));
}

static struct decomp_options *options(JNIEnv *env, jobject self) { return native(env, self); }

JNIEXPORT void JNICALL Java_com_renbevio_swid_cpp_1native_DecompOptions_Smoothing(JNIEnv *env, jobject self, jint v) {
    options(env, self)->smoothing = v;
}
JNIEXPORT void JNICALL Java_com_renbevio_swid_cpp_1native_DecompOptions_Fast(JNIEnv *env, jobject self, jint v) {
    options(env, self)->fast = v;
}
JNIEXPORT void JNICALL Java_com_renbevio_swid_cpp_1native_DecompOptions_Sharpening(JNIEnv *env, jobject self, jint v) {
    options(env, self)->sharpening = v;
}
JNIEXPORT void JNICALL Java_com_renbevio_swid_cpp_1native_DecompOptions_Magnification(JNIEnv *env, jobject self, jint v) {
    options(env, self)->magnification = v;
}
