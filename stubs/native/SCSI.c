/*
 * Stand-in for the library "SCSI": the native side of DalmeTix.Native and DalmeTix.SCSI.Native,
 * which open Linux SCSI block devices /dev/sd<letters> and send them CDBs through SG_IO. Here the
 * device is the image file $SCSI_IMAGES/sd<letters>.img, a disk of scsi_disk.h, and sd_sg_io
 * carries out what the ioctl would.
 *
 * ExecuteCommand gives back: byte 0 a status flag (0 the command completed: GOOD, or sense key
 * NO SENSE or RECOVERED ERROR; 1 it failed; 0xff the ioctl failed, e.g. no such device), byte 1
 * the sense key, then the struct sg_io_hdr as the ioctl left it (LP64, native byte order).
 */
#include "scsi_disk.h"
#include <errno.h>
#include <pthread.h>
#include <time.h>
#include <jni.h>
#include <scsi/sg.h>

static pthread_mutex_t sd_lock = PTHREAD_MUTEX_INITIALIZER;

/* Opens the image of a device name such as /dev/sdb: $SCSI_IMAGES/sdb.img. */
static int sd_open(const char *device, int flags) {
    const char *dir = getenv("SCSI_IMAGES");
    const char *name = strrchr(device, '/');
    char path[PATH_MAX];
    if (dir == NULL) {
        errno = ENODEV;
        return -1;
    }
    snprintf(path, sizeof path, "%s/%s.img", dir, name ? name + 1 : device);
    return open(path, flags);
}

/* What ioctl(fd, SG_IO, h) gives with this disk behind fd: 0 and the output fields, or -1. */
static int sd_sg_io(int fd, struct sg_io_hdr *h) {
    struct sd_cmd c = {0};
    struct timespec start, end;
    char path[PATH_MAX];
    if (sd_side_path(fd, "", path) != 0) {
        errno = EBADF;
        return -1;
    }
    if (h->interface_id != 'S' || h->cmd_len < 6 || h->cmd_len > 16) {
        errno = EINVAL;
        return -1;
    }
    clock_gettime(CLOCK_MONOTONIC, &start);
    pthread_mutex_lock(&sd_lock);
    sd_exec(fd, h->cmdp, h->dxferp, h->dxfer_direction == SG_DXFER_NONE || h->dxferp == NULL ? 0 : h->dxfer_len, &c);
    pthread_mutex_unlock(&sd_lock);
    clock_gettime(CLOCK_MONOTONIC, &end);
    h->status = c.status;
    h->masked_status = c.status >> 1;
    h->msg_status = 0;
    h->sb_len_wr = (uint8_t)(c.sense_len < h->mx_sb_len ? c.sense_len : h->mx_sb_len);
    if (h->sb_len_wr) memcpy(h->sbp, c.sense, h->sb_len_wr);
    h->host_status = 0;
    h->driver_status = h->sb_len_wr ? 0x08 : 0;    /* DRIVER_SENSE */
    h->resid = h->dxfer_direction == SG_DXFER_NONE ? 0 : (int)(h->dxfer_len - c.done);
    h->duration = (unsigned)((end.tv_sec - start.tv_sec) * 1000 + (end.tv_nsec - start.tv_nsec) / 1000000);
    h->info = c.status || h->driver_status ? SG_INFO_CHECK : SG_INFO_OK;
    return 0;
}

/* One SG_IO command; data is NULL when the Java buffer cannot hold len bytes (EFAULT). */
static int sd_command(int fd, uint8_t *cdb, int cdb_len, int direction, void *data, unsigned len, struct sg_io_hdr *h, uint8_t *sense) {
    memset(h, 0, sizeof *h);
    if (data == NULL && len > 0) {
        errno = EFAULT;
        return -1;
    }
    h->interface_id = 'S';
    h->dxfer_direction = direction;
    h->cmd_len = (unsigned char)cdb_len;
    h->mx_sb_len = 32;
    h->dxfer_len = data ? len : 0;
    h->dxferp = data;
    h->cmdp = cdb;
    h->sbp = sense;
    return sd_sg_io(fd, h);
}

/* The direct buffer's bytes from offset, if it holds size bytes there; NULL otherwise. */
static uint8_t *sd_buffer(JNIEnv *env, jobject buffer, jlong offset, jlong size) {
    uint8_t *data = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (data == NULL || offset < 0 || size < 0 || offset + size > (*env)->GetDirectBufferCapacity(env, buffer)) return NULL;
    return data + offset;
}

/* READ or WRITE (16), or (10) without 48-bit addressing: 0, or -errno. */
static jint sd_read_write(JNIEnv *env, jobject buffer, jint fd, jboolean lba48, jlong lba, jint count, jint sectorSize, int write) {
    uint8_t cdb[16] = {0}, sense[32];
    struct sg_io_hdr h;
    cdb[0] = (uint8_t)((lba48 ? 0x88 : 0x28) | (write ? 0x02 : 0));
    if (lba48) {
        put_be(cdb + 2, (uint64_t)lba, 8);
        put_be(cdb + 10, (uint64_t)count, 4);
    } else {
        put_be(cdb + 2, (uint64_t)lba, 4);
        put_be(cdb + 7, (uint64_t)count, 2);
    }
    if (sd_command(fd, cdb, lba48 ? 16 : 10, write ? SG_DXFER_TO_DEV : SG_DXFER_FROM_DEV,
                   sd_buffer(env, buffer, 0, (jlong)count * sectorSize), (unsigned)(count * sectorSize), &h, sense) != 0) return -errno;
    return h.status == 0 ? 0 : -EIO;
}

JNIEXPORT jint JNICALL Java_DalmeTix_Native_CloseDevice(JNIEnv *env, jclass cls, jint fd) {
    return close(fd) == 0 ? 0 : -errno;
}

JNIEXPORT jint JNICALL Java_DalmeTix_Native_ScsiRead(JNIEnv *env, jclass cls, jobject buffer, jint fd, jboolean lba48, jlong lba, jint count, jint sectorSize) {
    return sd_read_write(env, buffer, fd, lba48, lba, count, sectorSize, 0);
}

JNIEXPORT jint JNICALL Java_DalmeTix_Native_ScsiWrite(JNIEnv *env, jclass cls, jint fd, jboolean lba48, jobject buffer, jlong lba, jint count, jint sectorSize) {
    return sd_read_write(env, buffer, fd, lba48, lba, count, sectorSize, 1);
}

/*
 * Reads with ATA PASS-THROUGH(16): READ DMA (EXT) or READ SECTORS (EXT). Gives ATA status | error
 * << 8, with 0x10000 added past the timeout, or -errno.
 */
JNIEXPORT jint JNICALL Java_DalmeTix_Native_ReadPassThrough(JNIEnv *env, jclass cls, jobject buffer, jint fd, jboolean lba48, jboolean useDMA, jlong lba, jint count, jint sectorSize, jint timeout) {
    uint8_t cdb[16] = {0x85}, sense[32];
    struct sg_io_hdr h;
    cdb[1] = (uint8_t)((useDMA ? 10 : 4) << 1 | (lba48 ? 1 : 0));
    cdb[2] = 0x0E;
    cdb[5] = (uint8_t)(count >> 8);
    cdb[6] = (uint8_t)count;
    cdb[7] = (uint8_t)(lba >> 24);
    cdb[8] = (uint8_t)lba;
    cdb[9] = (uint8_t)(lba >> 32);
    cdb[10] = (uint8_t)(lba >> 8);
    cdb[11] = (uint8_t)(lba >> 40);
    cdb[12] = (uint8_t)(lba >> 16);
    cdb[13] = (uint8_t)(0xE0 | (lba48 ? 0 : (lba >> 24) & 0x0F));
    cdb[14] = (uint8_t)(lba48 ? (useDMA ? 0x25 : 0x24) : (useDMA ? 0xC8 : 0x20));
    if (sd_command(fd, cdb, 16, SG_DXFER_FROM_DEV, sd_buffer(env, buffer, 0, (jlong)count * sectorSize), (unsigned)(count * sectorSize), &h, sense) != 0) return -errno;
    return (h.sb_len_wr >= 22 ? sense[21] | sense[11] << 8 : 0x50) | ((jint)h.duration > timeout ? 0x10000 : 0);
}

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_OpenDevice(JNIEnv *env, jclass cls, jstring deviceName, jboolean readMode, jboolean writeMode) {
    const char *name = (*env)->GetStringUTFChars(env, deviceName, NULL);
    int fd = sd_open(name, readMode && writeMode ? O_RDWR : writeMode ? O_WRONLY : O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, deviceName, name);
    return fd >= 0 ? fd : -errno;
}

JNIEXPORT jbyteArray JNICALL Java_DalmeTix_SCSI_Native_ExecuteCommand(JNIEnv *env, jclass cls, jint fd, jbyteArray cdb, jint cdbLength, jint direction, jobject buffer, jint size, jint offset, jint timeout) {
    uint8_t command[16] = {0}, sense[32] = {0};
    jbyte out[2 + sizeof(struct sg_io_hdr)];
    struct sg_io_hdr h;
    int key, rc;
    (*env)->GetByteArrayRegion(env, cdb, 0, cdbLength < 16 ? cdbLength : 16, (jbyte *)command);
    rc = sd_command(fd, command, cdbLength, direction, sd_buffer(env, buffer, offset, size), (unsigned)size, &h, sense);
    h.timeout = (unsigned)timeout;
    key = h.sb_len_wr == 0 ? 0 : (sense[0] & 0x7F) >= 0x72 ? sense[1] & 0x0F : sense[2] & 0x0F;
    out[0] = (jbyte)(rc != 0 ? 0xFF : h.info == SG_INFO_OK || key <= 1 ? 0 : 1);
    out[1] = (jbyte)key;
    memcpy(out + 2, &h, sizeof h);
    jbyteArray result = (*env)->NewByteArray(env, sizeof out);
    (*env)->SetByteArrayRegion(env, result, 0, sizeof out, out);
    return result;
}

/* TEST UNIT READY on a device by name: 0 when ready, 1 when not, -errno when it cannot be opened. */
JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_TestUnitReady(JNIEnv *env, jclass cls, jstring deviceName) {
    const char *name = (*env)->GetStringUTFChars(env, deviceName, NULL);
    uint8_t cdb[6] = {0}, sense[32];
    struct sg_io_hdr h;
    int fd = sd_open(name, O_RDONLY), rc;
    (*env)->ReleaseStringUTFChars(env, deviceName, name);
    if (fd < 0) return -errno;
    rc = sd_command(fd, cdb, 6, SG_DXFER_NONE, NULL, 0, &h, sense) == 0 && h.status == 0 ? 0 : 1;
    close(fd);
    return rc;
}
