/*
 * Stand-in for libdldecrypt, the native SA driving licence decoder, which can't be had here.
 * It implements co.za.fenvinor.zardc.deserialize.Decode(byte[]) over a plain layout of its own
 * (no encryption, not the real card's format), in the 720 bytes of a scan:
 *   bytes 0-3  "DLS1"
 *   six text fields, each a length byte then that many printable ASCII bytes, in this order:
 *              initials, surname, gender, ID number, valid until (dd/MM/yyyy), certificate number
 *   1 byte     IsTopDown
 *   2 bytes    photo length N, big-endian
 *   N bytes    the photo, in the sdkwrap stand-in's image layout (sdkwrap.c)
 *   the rest   padding
 * Bytes that do not fit this layout give null.
 */
#include <jni.h>
#include <string.h>

#define SCAN_SIZE 720

static const char *PARTS[][3] = {
    /* field of DrivingLicenseCard, its type, the String field set from each text */
    {"Person", "Lco/za/fenvinor/zardc/dlcard/DrivingLicenseCard$PersonPart;", "Initials"},
    {"Person", "Lco/za/fenvinor/zardc/dlcard/DrivingLicenseCard$PersonPart;", "Surname"},
    {"Person", "Lco/za/fenvinor/zardc/dlcard/DrivingLicenseCard$PersonPart;", "Gender"},
    {"IdentityDocument", "Lco/za/fenvinor/zardc/dlcard/DrivingLicenseCard$IdentityDocumentPart;", "Number"},
    {"Card", "Lco/za/fenvinor/zardc/dlcard/DrivingLicenseCard$CardPart;", "DateValidUntil"},
    {"DrivingLicense", "Lco/za/fenvinor/zardc/dlcard/DrivingLicenseCard$DrivingLicensePart;", "CertificateNumber"},
};

static jobject part(JNIEnv *env, jobject card, const char *name, const char *type) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, card), name, type);
    return (*env)->GetObjectField(env, card, f);
}

JNIEXPORT jobject JNICALL Java_co_za_fenvinor_zardc_deserialize_Decode(JNIEnv *env, jclass cls, jbyteArray data) {
    unsigned char b[SCAN_SIZE];
    int start[6], len[6], pos = 4;
    if (data == NULL || (*env)->GetArrayLength(env, data) != SCAN_SIZE) return NULL;
    (*env)->GetByteArrayRegion(env, data, 0, SCAN_SIZE, (jbyte *) b);
    if (memcmp(b, "DLS1", 4) != 0) return NULL;
    for (int i = 0; i < 6; i++) {
        len[i] = b[pos];
        start[i] = pos + 1;
        pos = start[i] + len[i];
        if (pos > SCAN_SIZE) return NULL;
        for (int j = start[i]; j < pos; j++) {
            if (b[j] < 0x20 || b[j] > 0x7e) return NULL;
        }
    }
    if (pos + 3 > SCAN_SIZE) return NULL;
    int topDown = b[pos], photoLength = (b[pos + 1] << 8) | b[pos + 2];
    pos += 3;
    if (pos + photoLength > SCAN_SIZE) return NULL;

    jclass cardClass = (*env)->FindClass(env, "co/za/fenvinor/zardc/dlcard/DrivingLicenseCard");
    jobject card = (*env)->NewObject(env, cardClass, (*env)->GetMethodID(env, cardClass, "<init>", "()V"));
    for (int i = 0; i < 6; i++) {
        char text[256];
        memcpy(text, b + start[i], len[i]);
        text[len[i]] = 0;
        jobject p = part(env, card, PARTS[i][0], PARTS[i][1]);
        jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, p), PARTS[i][2], "Ljava/lang/String;");
        (*env)->SetObjectField(env, p, f, (*env)->NewStringUTF(env, text));
    }
    jobject photo = part(env, card, "Photo", "Lco/za/fenvinor/zardc/dlcard/DrivingLicenseCard$PhotoPart;");
    jclass photoClass = (*env)->GetObjectClass(env, photo);
    jbyteArray image = (*env)->NewByteArray(env, photoLength);
    (*env)->SetByteArrayRegion(env, image, 0, photoLength, (jbyte *) (b + pos));
    (*env)->SetObjectField(env, photo, (*env)->GetFieldID(env, photoClass, "ImageData", "[B"), image);
    (*env)->SetIntField(env, photo, (*env)->GetFieldID(env, photoClass, "IsTopDown", "I"), topDown);
    return card;
}
