/*
 * Stand-in for the board's USB IDE bridge (library "IDEBridge", DalmeTix.IDEBridge.Native): the
 * bulk endpoints of a USB mass storage bulk-only transport bridge with an IDE master (LUN 0) and
 * slave (LUN 1). The disks are the image files master.img and slave.img in the folder named by
 * IDE_BRIDGE_IMAGES; a location without its image holds a disk that does not answer, so the
 * bridge never ends the command and the host's transfer times out (reported at once here).
 * It carries out TEST UNIT READY, REQUEST SENSE (descriptor format with the ATA Status Return
 * descriptor), READ(10), WRITE(10) and ATA PASS-THROUGH(16) with IDENTIFY DEVICE, READ SECTORS
 * (EXT) and READ VERIFY SECTORS (EXT). A failed ATA command ends with status 0x51 and its error:
 * IDNF past the disk's end, UNC where the image cannot be read, ABRT for other commands.
 * A transfer gives the bytes moved, -1 for a stall, -2 for a timeout, -3 when aborted.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

enum { STALL = -1, TIMEOUT = -2, ABORTED = -3 };
enum { ABRT = 0x04, IDNF = 0x10, UNC = 0x40 };
/* Where the transport stands: waiting for a CBW, in a data phase, before the CSW, or with a
   command the disk never ends. */
static enum { IDLE, DATA_IN, DATA_OUT, STATUS, HUNG } phase = IDLE;
static uint8_t cbw[31];
static uint32_t residue;
static uint8_t passed;
static volatile int aborted;
/* The ATA error and the sense key and code of each location's last command. */
static struct { uint8_t error, key, asc; } last[2];

static int open_image(int lun, struct stat *st)
{
    const char *dir = getenv("IDE_BRIDGE_IMAGES");
    char path[4096];
    int fd;
    snprintf(path, sizeof path, "%s/%s.img", dir ? dir : "", lun ? "slave" : "master");
    fd = open(path, O_RDWR);
    if (fd >= 0)
        fstat(fd, st);
    return fd;
}

static int finish(int lun, uint8_t error, int moved)
{
    last[lun].error = error;
    last[lun].key = error == IDNF ? 0x05 : error == UNC ? 0x03 : error ? 0x0B : 0;
    last[lun].asc = error == IDNF ? 0x21 : error == UNC ? 0x11 : 0;
    passed = !error;
    return moved;
}

/* An ATA string: two characters a word, the first in the high byte, padded with spaces. */
static void put_string(uint16_t *words, int count, const char *s)
{
    size_t n = strlen(s);
    for (int i = 0; i < count * 2; i++)
        words[i / 2] |= (uint8_t)(i < (int)n ? s[i] : ' ') << (i % 2 ? 0 : 8);
}

static int identify(uint8_t *data, uint32_t length, uint64_t sectors, int lun)
{
    uint16_t id[256] = {0};
    uint64_t lba28 = sectors < 0x0FFFFFFF ? sectors : 0x0FFFFFFF;
    int n = length < 512 ? length : 512;
    put_string(id + 10, 10, lun ? "SLAVE" : "MASTER");
    put_string(id + 23, 4, "1.0");
    put_string(id + 27, 20, "IDE DISK STAND-IN");
    id[49] = 0x0300;                      /* LBA and DMA */
    id[60] = lba28;
    id[61] = lba28 >> 16;
    id[83] = id[86] = 1 << 10;            /* 48-bit address feature set */
    for (int i = 0; i < 4; i++)
        id[100 + i] = sectors >> 16 * i;
    for (int i = 0; i < n; i++)
        data[i] = id[i / 2] >> (i % 2 * 8);
    return n;
}

/* Runs the command of the CBW with its data phase of length bytes; gives the bytes moved or
   TIMEOUT. */
static int execute(uint8_t *data, uint32_t length)
{
    int lun = cbw[13] & 1, fd, write = 0, verify = 0;
    const uint8_t *cb = cbw + 15;
    uint64_t lba = 0, count = 0;
    struct stat st;
    if (cb[0] == 0x03) {                  /* REQUEST SENSE: the bridge answers it itself */
        uint8_t sense[22] = {0x72, last[lun].key, last[lun].asc, 0, 0, 0, 0, 14, 0x09, 0x0C};
        uint32_t n = length < sizeof sense ? length : sizeof sense;
        sense[8 + 3] = last[lun].error;
        sense[8 + 13] = last[lun].error ? 0x51 : 0x50;
        memcpy(data, sense, n);
        passed = 1;
        return n;
    }
    fd = open_image(lun, &st);
    if (fd < 0)
        return TIMEOUT;
    switch (cb[0]) {
    case 0x00:                            /* TEST UNIT READY */
        break;
    case 0x28:                            /* READ(10), WRITE(10) */
    case 0x2A:
        lba = (uint32_t)cb[2] << 24 | cb[3] << 16 | cb[4] << 8 | cb[5];
        count = cb[7] << 8 | cb[8];
        write = cb[0] == 0x2A;
        break;
    case 0x85: {                          /* ATA PASS-THROUGH(16) */
        int ext = cb[1] & 1;
        count = ext ? cb[5] << 8 | cb[6] : cb[6];
        count = count ? count : ext ? 65536 : 256;
        lba = cb[8] | cb[10] << 8 | cb[12] << 16;
        lba |= ext ? (uint64_t)cb[7] << 24 | (uint64_t)cb[9] << 32 | (uint64_t)cb[11] << 40
                   : (uint64_t)(cb[13] & 0x0F) << 24;
        if (cb[14] == 0xEC) {
            int n = identify(data, length, st.st_size / 512, lun);
            close(fd);
            return finish(lun, 0, n);
        }
        verify = cb[14] == 0x40 || cb[14] == 0x42;
        if (!verify && cb[14] != 0x20 && cb[14] != 0x24) {
            close(fd);
            return finish(lun, ABRT, 0);
        }
        break;
    }
    default:
        close(fd);
        return finish(lun, ABRT, 0);
    }
    uint8_t error = 0;
    ssize_t moved = 0;
    if (lba + count > (uint64_t)st.st_size / 512) {
        error = IDNF;
    } else if (count && !verify) {
        size_t size = count * 512 < length ? count * 512 : length;
        moved = write ? pwrite(fd, data, size, lba * 512) : pread(fd, data, size, lba * 512);
        error = moved < 0 ? UNC : 0;
    }
    close(fd);
    return finish(lun, error, moved < 0 ? 0 : moved);
}

static jint transfer(JNIEnv *env, jobject buffer, jint length, int in)
{
    uint8_t *data = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    int moved;
    if (aborted) {
        phase = IDLE;
        return ABORTED;
    }
    if (!in && phase == IDLE && length == 31 && !memcmp(data, "USBC", 4)) {
        memcpy(cbw, data, 31);
        residue = cbw[8] | cbw[9] << 8 | cbw[10] << 16 | (uint32_t)cbw[11] << 24;
        if (residue)
            phase = cbw[12] & 0x80 ? DATA_IN : DATA_OUT;
        else
            phase = execute(NULL, 0) == TIMEOUT ? HUNG : STATUS;
        return 31;
    }
    if (phase == (in ? DATA_IN : DATA_OUT)) {
        moved = execute(data, (uint32_t)length < residue ? (uint32_t)length : residue);
        if (moved == TIMEOUT) {
            phase = IDLE;
            return TIMEOUT;
        }
        residue -= moved;
        phase = STATUS;
        return moved;
    }
    if (in && phase == STATUS && length >= 13) {
        memcpy(data, "USBS", 4);
        memcpy(data + 4, cbw + 4, 4);
        for (int i = 0; i < 4; i++)
            data[8 + i] = residue >> 8 * i;
        data[12] = passed ? 0 : 1;
        phase = IDLE;
        return 13;
    }
    moved = phase == HUNG ? TIMEOUT : STALL;
    phase = IDLE;
    return moved;
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_BulkOut(JNIEnv *env, jclass cls, jobject buffer,
        jint length, jint timeout)
{
    return transfer(env, buffer, length, 0);
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_BulkIn(JNIEnv *env, jclass cls, jobject buffer,
        jint length, jint timeout)
{
    return transfer(env, buffer, length, 1);
}

JNIEXPORT void JNICALL Java_DalmeTix_IDEBridge_Native_AbortCurrentOperation(JNIEnv *env, jclass cls)
{
    aborted = 1;
}

JNIEXPORT void JNICALL Java_DalmeTix_IDEBridge_Native_CancelAbortCurrentOperation(JNIEnv *env, jclass cls)
{
    aborted = 0;
}
