/*
 * Stand-in for the board's GPIO lines (library "GPIO", DalmeTix.GPIO.Native): the power line of
 * each of the four disk ports, all on when the library loads, and the source's write-protect line,
 * which is on while the file named by $GPIO_WRITE_PROTECT_FILE exists.
 */
#include <jni.h>
#include <stdlib.h>
#include <unistd.h>

#define LINES 4

static volatile int power[LINES] = {1, 1, 1, 1};

JNIEXPORT jboolean JNICALL Java_DalmeTix_GPIO_Native_ReadPower(JNIEnv *env, jclass cls, jint line)
{
    return line >= 0 && line < LINES && power[line];
}

JNIEXPORT void JNICALL Java_DalmeTix_GPIO_Native_WritePower(JNIEnv *env, jclass cls, jint line, jboolean on)
{
    if (line >= 0 && line < LINES)
        power[line] = on;
}

JNIEXPORT jboolean JNICALL Java_DalmeTix_GPIO_Native_ReadWriteProtect(JNIEnv *env, jclass cls)
{
    const char *file = getenv("GPIO_WRITE_PROTECT_FILE");
    return file && access(file, F_OK) == 0;
}
