/*
 * Stand-in for the board's USB IDE bridge (library "IDEBridge", DalmeTix.IDEBridge.Native): the
 * bulk endpoints of a USB mass storage bulk-only transport bridge with an IDE master (LUN 0) and
 * slave (LUN 1). The disks are the image files master.img and slave.img in the folder named by
 * IDE_BRIDGE_IMAGES; a location without its image holds a disk that does not answer, so the
 * bridge never ends the command and the host's transfer times out (reported at once here).
 * The bridge hands each command block to the SCSI disk of scsi_disk.h, READ(10) and WRITE(10) as
 * the IDE disk's READ DMA EXT and WRITE DMA EXT in ATA PASS-THROUGH(16), so that a failed command
 * leaves the disk's ATA status and error in an ATA Status Return descriptor. It keeps each
 * location's sense data of its last command and answers REQUEST SENSE with it.
 * A transfer gives the bytes moved, -1 for a stall, -2 for a timeout, -3 when aborted.
 */
#include "scsi_disk.h"
#include <jni.h>

enum { STALL = -1, TIMEOUT = -2, ABORTED = -3 };
/* Where the transport stands: waiting for a CBW, in a data phase, before the CSW, or with a
   command the disk never ends. */
static enum { IDLE, DATA_IN, DATA_OUT, STATUS, HUNG } phase = IDLE;
static uint8_t cbw[31];
static uint32_t residue;
static uint8_t passed;
static volatile int aborted;
/* Each location's last command, with its sense data until REQUEST SENSE takes it. */
static struct sd_cmd last[2];

/* Runs the command of the CBW with its data phase of length bytes; gives the bytes moved or
   TIMEOUT. */
static int execute(uint8_t *data, uint32_t length)
{
    int lun = cbw[13] & 1, fd;
    const uint8_t *cb = cbw + 15;
    const char *dir = getenv("IDE_BRIDGE_IMAGES");
    char path[PATH_MAX];
    /* READ(10) or WRITE(10) as READ DMA EXT or WRITE DMA EXT (protocol DMA, extended). */
    uint8_t ata[16] = {0x85, 6 << 1 | 1, 0, 0, 0, cb[7], cb[8], cb[2], cb[5], 0, cb[4], 0, cb[3],
                       0x40 | lun << 4, cb[0] == 0x28 ? 0x25 : 0x35};
    if (cb[0] == 0x03 && last[lun].sense_len) {
        passed = 1;
        length = sd_copy(data, length, last[lun].sense, last[lun].sense_len, cb[4]);
        last[lun].sense_len = 0;
        return length;
    }
    snprintf(path, sizeof path, "%s/%s.img", dir ? dir : "", lun ? "slave" : "master");
    fd = open(path, O_RDWR);
    if (fd < 0)
        return TIMEOUT;
    memset(&last[lun], 0, sizeof last[lun]);
    if (cb[0] == 0x28 || cb[0] == 0x2A || cb[0] == 0x85)
        sd_ata_pass_through(fd, cb[0] == 0x85 ? cb : ata, data, length, &last[lun]);
    else
        sd_exec(fd, cb, data, length, &last[lun]);
    close(fd);
    passed = last[lun].status == 0;
    return last[lun].done;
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
