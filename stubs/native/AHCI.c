/*
 * Stand-in for the board's AHCI controller (library "AHCI", DalmeTix.AHCI.Native) and the SATA
 * disks on its four ports. The disk of port N is the image file $AHCI_DISK_DIR/portN.img; a port
 * without that file (or with less than a sector in it) has no device. Presence is looked at on
 * every call that touches the port, so disks may come and go while the JVM runs (a hot plug sets
 * PxSERR.DIAG.X and PxIS.PCS/PRCS, a COMRESET brings the device's signature).
 *
 * The controller is synchronous: a command is finished when ExecuteFis returns. It keeps the port
 * registers (PxIS, PxIE, PxCMD, PxTFD, PxSIG, PxSSTS, PxSERR, PxCI) and the 256-byte received-FIS
 * area (PIO Setup FIS at 20h, D2H Register FIS at 40h; the driver clears the area before it issues
 * a command) as an HBA does. On an error the slot stays issued in PxCI and PxIS.TFES is set until
 * the driver restarts the port. The disk is the ATA disk of ata_disk.h (IDENTIFY DEVICE,
 * READ/WRITE SECTORS (EXT), READ/WRITE DMA (EXT), READ VERIFY SECTORS (EXT), READ NATIVE MAX
 * ADDRESS (EXT)) with READ LONG and SMART READ LOG / WRITE LOG of the SCT logs E0h and E1h for SCT
 * long-sector access; anything else ends with ABRT. A long sector is the 512 data bytes and 8
 * check bytes. An SCT long write whose check bytes do not fit the data makes the sector
 * unreadable (ERR, UNC) until it is written again; the set of such sectors is kept per port, and
 * dropped when the disk is taken out or the controller is mapped again. The command's timeout is
 * not waited for: what never answers (no device, engine stopped) fails at once.
 */
#include "ata_disk.h"
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

#define PORTS 4
#define SECTOR ATA_SECTOR
#define LONG_SECTOR 520
#define MAX_TRANSFER 2097152
#define MAX_BAD 64

#define IS_DHRS 0x00000001u
#define IS_PSS 0x00000002u
#define IS_PCS 0x00000040u
#define IS_PRCS 0x00400000u
#define IS_OFS 0x01000000u
#define IS_TFES 0x40000000u
#define IE_ALL 0xFDC000FFu
#define CMD_ST 0x0001u
#define CMD_RUNNING 0x8001u
#define CMD_IDLE 0x4016u
#define SSTS_ACTIVE 0x123u
#define SERR_DIAG_X 0x04000000u

#define ST_BSY 0x80
#define ST_READY 0x50
#define ST_DRQ 0x08
#define ST_ERR 0x51
#define ST_NO_DEVICE 0x7F
#define ERR_UNC 0x40
#define ERR_IDNF 0x10
#define ERR_ABRT 0x04

typedef struct {
    uint32_t is, ie, cmd, tfd, sig, ssts, serr, ci;
    int present;
    int count;                       /* PRDBC: bytes moved by the last command */
    volatile int abort;
    uint8_t rfis[256];
    struct { uint64_t lba; uint8_t check[8]; } bad[MAX_BAD];
    int nbad;
    uint16_t sct_action, sct_function, sct_status;
    int sct_pending;                 /* function code of an SCT long-sector command awaiting data */
    uint64_t sct_lba;
} Port;

static Port ports[PORTS];
static uint8_t data[PORTS][MAX_TRANSFER];   /* what the last data-in command brought */
static pthread_mutex_t locks[PORTS] = {
    PTHREAD_MUTEX_INITIALIZER, PTHREAD_MUTEX_INITIALIZER, PTHREAD_MUTEX_INITIALIZER, PTHREAD_MUTEX_INITIALIZER
};
static volatile int mapped;

static void put16(uint8_t *b, unsigned v) { b[0] = v; b[1] = v >> 8; }
static void put32(uint8_t *b, uint32_t v) { put16(b, v); put16(b + 2, v >> 16); }
static void put64(uint8_t *b, uint64_t v) { put32(b, v); put32(b + 4, v >> 32); }

static int Image(int index, int flags, uint64_t *sectors)
{
    char path[4096];
    struct stat st;
    const char *dir = getenv("AHCI_DISK_DIR");
    *sectors = 0;
    if (!dir)
        return -1;
    snprintf(path, sizeof path, "%s/port%d.img", dir, index);
    int fd = open(path, flags);
    if (fd >= 0 && fstat(fd, &st) == 0 && S_ISREG(st.st_mode))
        *sectors = st.st_size / SECTOR;
    return fd;
}

static uint64_t Capacity(int index)
{
    uint64_t sectors;
    int fd = Image(index, O_RDONLY, &sectors);
    if (fd >= 0)
        close(fd);
    return sectors;
}

static void Fis(uint8_t *f, int type, int status, int error, uint64_t lba, int device, int count)
{
    memset(f, 0, 20);
    f[0] = type;
    f[1] = 0x40;
    f[2] = status;
    f[3] = error;
    f[4] = lba;
    f[5] = lba >> 8;
    f[6] = lba >> 16;
    f[7] = device;
    f[8] = lba >> 24;
    f[9] = lba >> 32;
    f[10] = lba >> 40;
    put16(f + 12, count);
}

/* Phy up or down; a device that is there sends its signature, as after a COMRESET. */
static void Link(Port *p, int index)
{
    p->present = Capacity(index) > 0;
    p->ssts = p->present ? SSTS_ACTIVE : 0;
    p->sct_pending = 0;
    if (p->present) {
        Fis(p->rfis + 0x40, 0x34, ST_READY, 0x01, 1, 0, 1);
        p->tfd = ST_READY | 0x01 << 8;
        p->sig = 0x00000101;
        p->is |= IS_DHRS;
    } else {
        p->tfd = ST_NO_DEVICE;
        p->sig = 0xFFFFFFFF;
        p->nbad = 0;
    }
}

static void Look(int index)
{
    Port *p = &ports[index];
    if ((Capacity(index) > 0) == p->present)
        return;
    p->serr |= SERR_DIAG_X;
    p->is |= p->present ? IS_PRCS : IS_PCS;
    Link(p, index);
}

static void CheckBytes(const uint8_t *sector, uint8_t *check)
{
    uint64_t h = 0xCBF29CE484222325ull;
    for (int i = 0; i < SECTOR; i++)
        h = (h ^ sector[i]) * 0x100000001B3ull;
    put64(check, h);
}

static int FindBad(Port *p, uint64_t lba)
{
    for (int i = 0; i < p->nbad; i++)
        if (p->bad[i].lba == lba)
            return i;
    return -1;
}

static void SetBad(Port *p, uint64_t lba, const uint8_t *check, int bad)
{
    int i = FindBad(p, lba);
    if (!bad) {
        if (i >= 0)
            p->bad[i] = p->bad[--p->nbad];
        return;
    }
    if (i < 0 && p->nbad < MAX_BAD)
        i = p->nbad++;
    if (i >= 0) {
        p->bad[i].lba = lba;
        memcpy(p->bad[i].check, check, 8);
    }
}

static int ReadLong(int fd, Port *p, uint64_t lba, uint8_t *d)
{
    if (pread(fd, d, SECTOR, (off_t)lba * SECTOR) != SECTOR)
        return ERR_UNC;
    int i = FindBad(p, lba);
    if (i >= 0)
        memcpy(d + SECTOR, p->bad[i].check, 8);
    else
        CheckBytes(d, d + SECTOR);
    return 0;
}

static int WriteLong(int fd, Port *p, uint64_t lba, const uint8_t *d)
{
    uint8_t check[8];
    if (pwrite(fd, d, SECTOR, (off_t)lba * SECTOR) != SECTOR)
        return ERR_ABRT;
    CheckBytes(d, check);
    SetBad(p, lba, d + SECTOR, memcmp(check, d + SECTOR, 8) != 0);
    return 0;
}

/* The first unreadable sector of a range: the first made so by an SCT long write. */
static int64_t FirstBad(struct ata_disk *disk, uint64_t lba, uint64_t count)
{
    Port *p = disk->owner;
    int64_t first = -1;
    for (int i = 0; i < p->nbad; i++)
        if (p->bad[i].lba - lba < count && (first < 0 || p->bad[i].lba < (uint64_t)first))
            first = p->bad[i].lba;
    return first;
}

static void SctStatus(Port *p, uint8_t *d)
{
    memset(d, 0, SECTOR);
    put16(d, 3);
    put16(d + 2, 1);
    put16(d + 4, 1);
    put16(d + 14, p->sct_status);
    put16(d + 16, p->sct_action);
    put16(d + 18, p->sct_function);
    put64(d + 40, p->sct_lba);
}

/* The key sector of an SCT command: only Read/Write Long (action 1, function 1 or 2) is known. */
static int SctCommand(Port *p, const uint8_t *key, uint64_t sectors)
{
    p->sct_action = key[0] | key[1] << 8;
    p->sct_function = key[2] | key[3] << 8;
    p->sct_lba = 0;
    for (int i = 7; i >= 0; i--)
        p->sct_lba = p->sct_lba << 8 | key[4 + i];
    int known = p->sct_action == 1 && (p->sct_function == 1 || p->sct_function == 2) && p->sct_lba < sectors;
    p->sct_pending = known ? p->sct_function : 0;
    p->sct_status = known ? 0 : 1;
    return known ? 0 : ERR_ABRT;
}

static int Execute(int index, const uint8_t *fis, uint8_t *mem, int size)
{
    Port *p = &ports[index];
    uint8_t *d = data[index];
    int code = fis[2], feature = fis[3];
    int ext = code == 0x24 || code == 0x25 || code == 0x27 || code == 0x34 || code == 0x35 || code == 0x42;
    uint64_t lba = fis[4] | fis[5] << 8 | (uint64_t)fis[6] << 16
        | (uint64_t)(ext ? fis[8] | fis[9] << 8 | fis[10] << 16 : fis[7] & 0x0F) << 24;
    unsigned count = fis[12] | (ext ? fis[13] << 8 : 0);
    unsigned blocks = count ? count : ext ? 65536 : 256;
    int in = 0, out = 0, pio = 0, own = 0, len = 0, error = 0, moved = 0, outCount = count;
    uint64_t sectors, at = lba;
    char serial[21];

    Look(index);
    memset(p->rfis, 0, sizeof p->rfis);
    p->is = 0;
    p->count = 0;
    if (p->abort)
        return -2;
    if (!(p->cmd & CMD_ST))
        return -4;
    p->ci = 1;
    if (!p->present)
        return -4;
    p->tfd = ST_BSY;
    int fd = Image(index, O_RDWR, &sectors);
    snprintf(serial, sizeof serial, "SI-PORT%d", index);
    struct ata_disk disk = {fd, "Stand-in SATA disk", serial, "SI 1.0", ATA_SCT, FirstBad, p};
    struct ata_regs r = {ext, feature, count, lba, fis[7], code};

    switch (code) {
    case 0xEC: in = pio = 1; len = SECTOR; break;
    case 0x20: case 0x24: pio = 1; /* fall through */
    case 0xC8: case 0x25: in = 1; len = SECTOR * blocks; break;
    case 0x30: case 0x34: pio = 1; /* fall through */
    case 0xCA: case 0x35: out = 1; len = SECTOR * blocks; break;
    case 0x40: case 0x42: case 0xF8: case 0x27: break;
    case 0x22: case 0x23:
        in = pio = own = 1;
        len = LONG_SECTOR;
        error = blocks != 1 ? ERR_ABRT : lba >= sectors ? ERR_IDNF : 0;
        break;
    case 0xB0:
        pio = own = 1;
        in = feature == 0xD5;
        out = feature == 0xD6;
        len = SECTOR * count;
        if (fis[5] != 0x4F || fis[6] != 0xC2 || !(in || out)
                || (fis[4] == 0xE0 ? count != 1 : fis[4] != 0xE1 || count != 2 || p->sct_pending != (in ? 1 : 2)))
            error = ERR_ABRT;
        break;
    default: error = ERR_ABRT;
    }
    if (fd < 0)
        error = ERR_ABRT;

    if (!error && (in || out) && len > size) {
        /* The data phase is longer than the PRD table: the HBA stops with the device in DRQ. */
        close(fd);
        p->is |= IS_OFS;
        p->tfd = ST_READY | ST_DRQ;
        return -3;
    }
    if (!error && !own) {
        unsigned done = 0;
        ata_exec(&disk, &r, out ? mem : d, len, &done);
        moved = done;
        at = r.lba;
        error = r.status & 1 ? r.error : 0;
        /* Sectors written again are readable. */
        for (int i = p->nbad - 1; out && !error && i >= 0; i--)
            if (p->bad[i].lba - lba < blocks)
                p->bad[i] = p->bad[--p->nbad];
    } else if (!error) {
        if (code == 0x22 || code == 0x23)
            error = ReadLong(fd, p, lba, d);
        else if (code == 0xB0 && fis[4] == 0xE0 && in)
            SctStatus(p, d);
        else if (code == 0xB0 && fis[4] == 0xE0) {
            error = SctCommand(p, mem, sectors);
            outCount = error ? count : 2;
        } else if (code == 0xB0) {
            memset(d, 0, len);
            error = in ? ReadLong(fd, p, p->sct_lba, d) : WriteLong(fd, p, p->sct_lba, mem);
            p->sct_pending = 0;
            p->sct_status = error ? 1 : 0;
        }
        moved = error ? 0 : len;
    }
    close(fd);

    p->count = moved;
    if (in && moved)
        memcpy(mem, d, moved);
    if (p->abort) {
        /* The driver takes the command back by stopping the engine. */
        p->cmd &= ~CMD_RUNNING;
        p->ci = 0;
        p->tfd = ST_READY;
        return -2;
    }
    int device = (fis[7] & 0xF0) | (ext ? 0 : (at >> 24) & 0x0F);
    if (error) {
        Fis(p->rfis + 0x40, 0x34, ST_ERR, error, at, device, count);
        p->tfd = ST_ERR | error << 8;
        p->is |= IS_DHRS | IS_TFES;
        return -1;
    }
    if (pio && (in || out)) {
        uint8_t *f = p->rfis + 0x20;
        Fis(f, 0x5F, ST_READY | ST_DRQ, 0, at, device, outCount);
        f[1] |= in ? 0x20 : 0;
        f[15] = ST_READY;
        put16(f + 16, len == LONG_SECTOR ? LONG_SECTOR : SECTOR);
        p->is |= IS_PSS;
    }
    if (!(pio && in)) {
        Fis(p->rfis + 0x40, 0x34, ST_READY, 0, at, device, outCount);
        p->is |= IS_DHRS;
    }
    p->tfd = ST_READY;
    p->ci = 0;
    return moved;
}

static Port *Lock(int index)
{
    if (index < 0 || index >= PORTS)
        return NULL;
    pthread_mutex_lock(&locks[index]);
    return &ports[index];
}

static void Unlock(int index)
{
    pthread_mutex_unlock(&locks[index]);
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_MapController(JNIEnv *env, jclass cls, jlong baseAddress)
{
    mapped = baseAddress != 0;
    for (int i = 0; i < PORTS; i++) {
        Port *p = Lock(i);
        memset(p, 0, sizeof *p);
        p->cmd = CMD_IDLE | CMD_RUNNING;
        Link(p, i);
        p->is = 0;
        Unlock(i);
    }
    return mapped ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_StartCommandEngine(JNIEnv *env, jclass cls, jint index)
{
    Port *p = Lock(index);
    if (!p)
        return -1;
    p->cmd |= CMD_RUNNING;
    Unlock(index);
    return 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_StopCommandEngine(JNIEnv *env, jclass cls, jint index)
{
    Port *p = Lock(index);
    if (!p)
        return -1;
    p->cmd &= ~CMD_RUNNING;
    p->ci = 0;
    Unlock(index);
    return 0;
}

/* The port's 80h-byte register block, little-endian, at its AHCI offsets. */
JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_UpdatePortState(JNIEnv *env, jclass cls, jint index, jobject state)
{
    uint8_t *r = (*env)->GetDirectBufferAddress(env, state);
    if (!r || index < 0 || index >= PORTS || (*env)->GetDirectBufferCapacity(env, state) < 0x80)
        return;
    /* While a command runs, its registers are read as they are (PxTFD.BSY, PxCI). */
    if (mapped && pthread_mutex_trylock(&locks[index]) == 0) {
        Look(index);
        pthread_mutex_unlock(&locks[index]);
    }
    Port *p = &ports[index];
    memset(r, 0, 0x80);
    put32(r + 0x10, p->is);
    put32(r + 0x14, p->ie);
    put32(r + 0x18, p->cmd);
    put32(r + 0x20, p->tfd);
    put32(r + 0x24, p->sig);
    put32(r + 0x28, p->ssts);
    put32(r + 0x30, p->serr);
    put32(r + 0x38, p->ci);
}

/* COMRESET; the driver clears PxSERR and PxIS afterwards. */
JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_HardReset(JNIEnv *env, jclass cls, jint index)
{
    Port *p = Lock(index);
    if (!p)
        return;
    p->is = 0;
    Link(p, index);
    p->serr = 0;
    Unlock(index);
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_ExecuteFis(JNIEnv *env, jclass cls, jint index, jbyteArray fis,
        jbyte commandType, jobject buffer, jlong offset, jint size, jint timeout)
{
    uint8_t command[20] = {0};
    uint8_t *mem = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    jlong room = mem ? (*env)->GetDirectBufferCapacity(env, buffer) - offset : 0;
    if (!mapped || index < 0 || index >= PORTS || offset < 0)
        return -1;
    (*env)->GetByteArrayRegion(env, fis, 0, 20, (jbyte *)command);
    if (mem)
        mem += offset;
    if (size > room)
        size = room > 0 ? room : 0;
    Lock(index);
    int result = Execute(index, command, mem, size);
    Unlock(index);
    return result;
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_ReceiveFisWithData(JNIEnv *env, jclass cls, jint index, jobject buffer)
{
    uint8_t *to = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    Port *p = Lock(index);
    if (!p)
        return;
    if (to && (*env)->GetDirectBufferCapacity(env, buffer) >= 256)
        memcpy(to, p->rfis, 256);
    Unlock(index);
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_SwitchPortInterrupts(JNIEnv *env, jclass cls, jint index, jboolean enable)
{
    Port *p = Lock(index);
    if (!p)
        return;
    p->ie = enable ? IE_ALL : 0;
    Unlock(index);
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_ReceivedData(JNIEnv *env, jclass cls, jint index, jobject buffer, jlong offset, jint size)
{
    uint8_t *to = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    Port *p = Lock(index);
    if (!p)
        return -1;
    jlong n = to && offset >= 0 ? (*env)->GetDirectBufferCapacity(env, buffer) - offset : 0;
    if (n > size)
        n = size;
    if (n > p->count)
        n = p->count;
    if (n > 0)
        memcpy(to + offset, data[index], n);
    Unlock(index);
    return n > 0 ? n : 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_LastTransferredByteCount(JNIEnv *env, jclass cls, jint index)
{
    return index >= 0 && index < PORTS ? ports[index].count : 0;
}

/* Not under the port's lock: it must reach a command that is running. */
JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_AbortCurrentOperation(JNIEnv *env, jclass cls, jint index)
{
    if (index >= 0 && index < PORTS)
        ports[index].abort = 1;
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_CancelAbortCurrentOperation(JNIEnv *env, jclass cls, jint index)
{
    if (index >= 0 && index < PORTS)
        ports[index].abort = 0;
}
