/*
 * Stand-in for the USB GPIO board behind GPIOMediator (the native library "GPIO"). The board's
 * state is the file $DALMETIX_ROOT/gpio, one byte per feature id: 0x00 source power, 0x09 target
 * power, 0x04 buttons (bit 0 power on, bit 1 power off, bit 2 cancel), 0x0e unit ready.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define VENDOR_ID 0xA71A
#define PRODUCT_ID 0xF320
#define WRITE_ENDPOINT 0x01
#define READ_ENDPOINT 0x81
#define GET_FEATURE 0x03
#define SET_FEATURE 0x04
#define FEATURES 16
#define COMMAND_SIZE 16

static char statePath[4096];
static int isOpen;
static unsigned char lastCommand[COMMAND_SIZE];
static int lastLength;

/* Reads the feature's byte of the state file (0 past its end), after storing value there unless
   it is < 0. */
static int Feature(int id, int value)
{
    unsigned char state[FEATURES] = {0};
    FILE *file = fopen(statePath, "r+b");
    if (file == NULL)
        return -1;
    size_t count = fread(state, 1, FEATURES, file);
    if (value >= 0)
    {
        state[id] = (unsigned char) value;
        rewind(file);
        count = fwrite(state, 1, FEATURES, file);
    }
    fclose(file);
    return (count == 0 && value >= 0) ? -1 : state[id];
}

static void PutInt(unsigned char *bytes, int value)
{
    for (int i = 0; i < 4; i++)
        bytes[i] = (value >> (8 * i)) & 0xFF;
}

JNIEXPORT jint JNICALL Java_dalmetix_GPIO_GPIOMediator_Initialize(
    JNIEnv *env, jobject self, jint vendorId, jint productId)
{
    const char *root = getenv("DALMETIX_ROOT");
    snprintf(statePath, sizeof statePath, "%s/gpio", root ? root : "");
    if (vendorId != VENDOR_ID || productId != PRODUCT_ID || access(statePath, R_OK | W_OK) != 0)
        return -1;
    isOpen = 1;
    return 0;
}

JNIEXPORT void JNICALL Java_dalmetix_GPIO_GPIOMediator_Close(JNIEnv *env, jobject self)
{
    isOpen = 0;
}

/* Takes a command: 'G', 'C', a length of 1 at byte 3, the command at byte 4, the feature id at
   byte 5 and, to set a feature, its value at byte 6. Returns the count of bytes written. */
JNIEXPORT jint JNICALL Java_dalmetix_GPIO_GPIOMediator_BulkWrite(
    JNIEnv *env, jobject self, jint endPoint, jbyteArray data, jint commandLength, jint timeOut)
{
    if (!isOpen || endPoint != WRITE_ENDPOINT || commandLength < 7 ||
        commandLength > COMMAND_SIZE || commandLength > (*env)->GetArrayLength(env, data))
        return -1;

    (*env)->GetByteArrayRegion(env, data, 0, commandLength, (jbyte *) lastCommand);
    lastLength = 0;
    if (lastCommand[0] != 'G' || lastCommand[1] != 'C' || lastCommand[3] != 1 ||
        lastCommand[5] >= FEATURES)
        return -1;
    if (lastCommand[4] == SET_FEATURE)
    {
        if (Feature(lastCommand[5], lastCommand[6]) < 0)
            return -1;
    }
    else if (lastCommand[4] != GET_FEATURE)
        return -1;

    lastLength = commandLength;
    return commandLength;
}

/* Answers the last command: a 4-byte length, the command echoed with the feature's value at
   byte 6, and a 4-byte result, the count of bytes read (-1 on a failure); ints little-endian. */
JNIEXPORT jbyteArray JNICALL Java_dalmetix_GPIO_GPIOMediator_BulkRead(
    JNIEnv *env, jobject self, jint endPoint, jbyteArray data, jint commandLength, jint timeOut)
{
    unsigned char reply[4 + COMMAND_SIZE + 4];
    int length = 0;
    int result = -1;
    if (isOpen && endPoint == READ_ENDPOINT && lastLength > 0)
    {
        int value = Feature(lastCommand[5], -1);
        if (value >= 0)
        {
            length = lastLength;
            memcpy(reply + 4, lastCommand, length);
            reply[4 + 6] = (unsigned char) value;
            result = length;
        }
    }
    PutInt(reply, length);
    PutInt(reply + 4 + length, result);

    jbyteArray answer = (*env)->NewByteArray(env, 8 + length);
    (*env)->SetByteArrayRegion(env, answer, 0, 8 + length, (jbyte *) reply);
    return answer;
}
