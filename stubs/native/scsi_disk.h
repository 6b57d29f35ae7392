/*
 * The SCSI disk of the stand-ins, shared by those that send it command blocks: SCSI.c (SG_IO) and
 * IDEBridge.c (the bridge's bulk-only transport). sd_exec carries out one CDB on the disk open as
 * fd, an image file (512-byte sectors, capacity = file size, see ata_disk.h). Beside the image
 * <name>.img:
 *   <name>.bad       LBAs that are unreadable (decimal, separated by white space); reads and
 *                    verifies over them end with MEDIUM ERROR, FORMAT UNIT removes the file
 *   <name>.sat       the disk is a SATA disk behind a SAT layer: it answers ATA PASS-THROUGH
 *                    and its INQUIRY vendor is "ATA"
 *   <name>.removable INQUIRY reports a removable medium
 *   <name>.stopped   the unit is stopped (START STOP UNIT creates and removes it); media
 *                    commands answer NOT READY
 * Sense data is fixed format, except after ATA PASS-THROUGH: descriptor format with the ATA
 * Status Return descriptor, as a SAT layer gives it. Counters and the self-test log live in
 * memory, per image, for the life of the process. Include this file before any other header.
 */
#include "ata_disk.h"
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>

/* The outcome of one command: SCSI status, sense data and the bytes moved. */
struct sd_cmd {
    uint8_t status;
    uint8_t sense[32];
    int sense_len;
    unsigned done;
};

/* What a disk keeps in memory: the uncorrected read errors (log page 03h) and its last self-test. */
struct sd_state {
    dev_t dev;
    ino_t ino;
    uint64_t uncorrected;
    int tested;
    uint8_t test_code, test_result;
    int64_t test_lba;
};

static struct sd_state sd_states[16];

static void put_be(uint8_t *p, uint64_t v, int n) {
    while (n--) {
        p[n] = (uint8_t)v;
        v >>= 8;
    }
}

static uint64_t get_be(const uint8_t *p, int n) {
    uint64_t v = 0;
    while (n--) v = v << 8 | *p++;
    return v;
}

/* The path of the image open as fd, with suffix in place of ".img"; -1 if fd is no image. */
static int sd_side_path(int fd, const char *suffix, char *path) {
    char link[64];
    snprintf(link, sizeof link, "/proc/self/fd/%d", fd);
    ssize_t n = readlink(link, path, PATH_MAX - 16);
    if (n < 4 || memcmp(path + n - 4, ".img", 4) != 0) return -1;
    strcpy(path + n - 4, suffix);
    return 0;
}

static int sd_has(int fd, const char *suffix) {
    char path[PATH_MAX];
    return sd_side_path(fd, suffix, path) == 0 && access(path, F_OK) == 0;
}

static struct sd_state *sd_state(int fd) {
    struct stat st;
    int i;
    fstat(fd, &st);
    for (i = 0; i < 16 && sd_states[i].ino != 0; i++)
        if (sd_states[i].ino == st.st_ino && sd_states[i].dev == st.st_dev) return &sd_states[i];
    if (i == 16) i = 15;
    memset(&sd_states[i], 0, sizeof sd_states[i]);
    sd_states[i].dev = st.st_dev;
    sd_states[i].ino = st.st_ino;
    return &sd_states[i];
}

/* Model "Image <name>", serial "SN-<name>" (20 characters, space padded), firmware "1.00". */
static void sd_names(int fd, char *model, char *serial) {
    char path[PATH_MAX];
    const char *name = "";
    if (sd_side_path(fd, "", path) == 0) name = strrchr(path, '/') + 1;
    snprintf(model, 41, "Image %s", name);
    snprintf(serial, 21, "SN-%-17s", name);
}

/* The first unreadable LBA in [lba, lba + count), or -1. */
static int64_t sd_first_bad(int fd, uint64_t lba, uint64_t count) {
    char path[PATH_MAX];
    unsigned long long bad;
    int64_t first = -1;
    FILE *f;
    if (sd_side_path(fd, ".bad", path) != 0 || (f = fopen(path, "r")) == NULL) return -1;
    while (fscanf(f, "%llu", &bad) == 1)
        if (bad >= lba && bad - lba < count && (first < 0 || (int64_t)bad < first)) first = (int64_t)bad;
    fclose(f);
    return first;
}

static int64_t sd_bad(struct ata_disk *disk, uint64_t lba, uint64_t count) {
    return sd_first_bad(disk->fd, lba, count);
}

static void sd_sense(struct sd_cmd *c, int key, int asc, int ascq, int64_t info) {
    memset(c->sense, 0, sizeof c->sense);
    c->sense[0] = info >= 0 ? 0xF0 : 0x70;
    c->sense[2] = (uint8_t)key;
    if (info >= 0) put_be(c->sense + 3, (uint64_t)info, 4);
    c->sense[7] = 10;
    c->sense[12] = (uint8_t)asc;
    c->sense[13] = (uint8_t)ascq;
    c->sense_len = 18;
    c->status = 2;                          /* CHECK CONDITION */
}

/* ATA PASS-THROUGH(16): the registers go back in an ATA Status Return descriptor. */
static void sd_ata_pass_through(int fd, const uint8_t *cdb, uint8_t *data, unsigned len, struct sd_cmd *c) {
    char model[41], serial[21];
    struct ata_disk disk = {fd, model, serial, "1.00", ATA_TRIM, sd_bad, NULL};
    struct ata_regs r = {0};
    uint8_t *d = c->sense + 8;
    int ck_cond = cdb[2] & 0x20;
    r.ext = cdb[1] & 1;
    r.feature = (uint16_t)(r.ext ? cdb[3] << 8 | cdb[4] : cdb[4]);
    r.count = (uint16_t)(r.ext ? cdb[5] << 8 | cdb[6] : cdb[6]);
    r.lba = r.ext ? (uint64_t)cdb[11] << 40 | (uint64_t)cdb[9] << 32 | (uint64_t)cdb[7] << 24
                  : (uint64_t)(cdb[13] & 0x0F) << 24;
    r.lba |= (uint64_t)cdb[12] << 16 | cdb[10] << 8 | cdb[8];
    r.device = cdb[13];
    r.command = cdb[14];
    sd_names(fd, model, serial);
    ata_exec(&disk, &r, data, len, &c->done);
    if (!ck_cond && !(r.status & 1)) return;
    memset(c->sense, 0, sizeof c->sense);
    c->sense[0] = 0x72;
    if (!(r.status & 1)) {
        c->sense[1] = 0x01;                 /* RECOVERED ERROR: ATA PASS-THROUGH INFORMATION AVAILABLE */
        c->sense[3] = 0x1D;
    } else if (r.error & 0x40) {
        c->sense[1] = 0x03;                 /* MEDIUM ERROR: UNRECOVERED READ ERROR - AUTO REALLOCATE FAILED */
        c->sense[2] = 0x11;
        c->sense[3] = 0x04;
    } else {
        c->sense[1] = 0x0B;                 /* ABORTED COMMAND */
    }
    c->sense[7] = 14;
    d[0] = 0x09;
    d[1] = 0x0C;
    d[2] = (uint8_t)r.ext;
    d[3] = r.error;
    d[4] = (uint8_t)(r.count >> 8);
    d[5] = (uint8_t)r.count;
    d[6] = (uint8_t)(r.lba >> 24);
    d[7] = (uint8_t)r.lba;
    d[8] = (uint8_t)(r.lba >> 32);
    d[9] = (uint8_t)(r.lba >> 8);
    d[10] = (uint8_t)(r.lba >> 40);
    d[11] = (uint8_t)(r.lba >> 16);
    d[12] = r.device;
    d[13] = r.status;
    c->sense_len = 22;
    c->status = 2;
}

/* LOG SENSE pages: 00h (supported pages), 03h (read error counters), 10h (self-test results). */
static int sd_log_page(int fd, int page, uint8_t *p) {
    struct sd_state *s = sd_state(fd);
    int n = 4;
    memset(p, 0, 404);
    p[0] = (uint8_t)page;
    if (page == 0x00) {
        p[n++] = 0x00;
        p[n++] = 0x03;
        p[n++] = 0x10;
    } else if (page == 0x03) {
        p[5] = 0x06;                        /* total uncorrected errors */
        p[7] = 8;
        put_be(p + 8, s->uncorrected, 8);
        n = 16;
    } else if (page == 0x10) {
        for (int i = 0; i < 20; i++, n += 20) {
            p[n + 1] = (uint8_t)(i + 1);
            p[n + 2] = 0x03;
            p[n + 3] = 0x10;
        }
        if (s->tested) {
            p[8] = (uint8_t)(s->test_code << 5 | s->test_result);
            put_be(p + 12, s->test_lba >= 0 ? (uint64_t)s->test_lba : UINT64_MAX, 8);
            if (s->test_lba >= 0) {
                p[20] = 0x03;
                p[21] = 0x11;
            }
        }
    } else {
        return -1;
    }
    put_be(p + 2, (uint64_t)(n - 4), 2);
    return n;
}

/* A self-test reads the whole medium: it fails at the first unreadable sector. */
static int sd_self_test(int fd, int code) {
    struct sd_state *s = sd_state(fd);
    s->tested = 1;
    s->test_code = (uint8_t)code;
    s->test_lba = sd_first_bad(fd, 0, ata_sectors(fd));
    s->test_result = s->test_lba >= 0 ? 4 : 0;
    return s->test_lba >= 0 ? -1 : 0;
}

static unsigned sd_copy(uint8_t *data, unsigned len, const void *from, unsigned n, unsigned alloc) {
    if (n > alloc) n = alloc;
    if (n > len) n = len;
    memcpy(data, from, n);
    return n;
}

/* Carries out one CDB on the disk open as fd. */
static void sd_exec(int fd, const uint8_t *cdb, uint8_t *data, unsigned len, struct sd_cmd *c) {
    uint8_t page[404] = {0};
    char model[41], serial[21], path[PATH_MAX];
    uint64_t total = ata_sectors(fd), lba = 0, count = 0;
    int op = cdb[0], stopped = sd_has(fd, ".stopped"), sat = sd_has(fd, ".sat"), n;
    int64_t bad;
    if (op == 0x28 || op == 0x2A || op == 0x2F) {
        lba = get_be(cdb + 2, 4);
        count = get_be(cdb + 7, 2);
    } else if (op == 0x88 || op == 0x8A || op == 0x8F) {
        lba = get_be(cdb + 2, 8);
        count = get_be(cdb + 10, 4);
    }
    if (stopped && (op == 0x00 || op == 0x04 || (op & 0x1F) == 0x08 || (op & 0x1F) == 0x0A || (op & 0x1F) == 0x0F)) {
        sd_sense(c, 0x02, 0x04, 0x02, -1);  /* NOT READY: INITIALIZING COMMAND REQUIRED */
        return;
    }
    if (count && lba + count > total) {
        sd_sense(c, 0x05, 0x21, 0x00, -1);  /* LOGICAL BLOCK ADDRESS OUT OF RANGE */
        return;
    }
    switch (op) {
    case 0x00:                              /* TEST UNIT READY */
        return;
    case 0x03:                              /* REQUEST SENSE: the unit's current condition */
        if (stopped) sd_sense(c, 0x02, 0x04, 0x02, -1);
        else sd_sense(c, 0x00, 0x00, 0x00, -1);
        c->done = sd_copy(data, len, c->sense, 18, cdb[4]);
        c->status = 0;
        c->sense_len = 0;
        return;
    case 0x04:                              /* FORMAT UNIT: zeroes the medium, reassigns the defects */
        if (ftruncate(fd, 0) != 0 || ftruncate(fd, (off_t)(total * ATA_SECTOR)) != 0) break;
        if (sd_side_path(fd, ".bad", path) == 0) unlink(path);
        return;
    case 0x12:                              /* INQUIRY: standard data, or VPD page 80h */
        sd_names(fd, model, serial);
        if ((cdb[1] & 1) && cdb[2] == 0x80) {
            page[1] = 0x80;
            page[3] = 20;
            memcpy(page + 4, serial, 20);
            c->done = sd_copy(data, len, page, 24, (unsigned)get_be(cdb + 3, 2));
            return;
        }
        if ((cdb[1] & 1) || cdb[2]) break;
        page[1] = sd_has(fd, ".removable") ? 0x80 : 0;
        page[2] = 0x06;
        page[3] = 0x02;
        page[4] = 96 - 5;
        page[7] = 0x02;
        snprintf((char *)page + 8, 29, "%-8s%-16.16s1.00", sat ? "ATA" : "IMAGE", model);
        c->done = sd_copy(data, len, page, 96, (unsigned)get_be(cdb + 3, 2));
        return;
    case 0x1B:                              /* START STOP UNIT */
        if (sd_side_path(fd, ".stopped", path) != 0) break;
        if (cdb[4] & 1) unlink(path);
        else close(open(path, O_CREAT | O_WRONLY, 0644));
        return;
    case 0x1C:                              /* RECEIVE DIAGNOSTIC RESULTS: page 00h only */
        if ((cdb[1] & 1) && cdb[2] != 0) break;
        page[3] = 1;
        c->done = sd_copy(data, len, page, 5, (unsigned)get_be(cdb + 3, 2));
        return;
    case 0x1D:                              /* SEND DIAGNOSTIC */
        if (get_be(cdb + 3, 2) != 0) {
            sd_sense(c, 0x05, 0x26, 0x00, -1); /* no diagnostic page can be sent */
            return;
        }
        n = cdb[1] >> 5;
        if (cdb[1] & 0x04) {
            if (sd_self_test(fd, 0) != 0) sd_sense(c, 0x04, 0x3E, 0x03, -1);
            return;
        }
        if (n == 1 || n == 2) {
            sd_self_test(fd, n);
            return;
        }
        if (n == 5 || n == 6) {
            if (sd_self_test(fd, n) != 0) sd_sense(c, 0x04, 0x3E, 0x03, -1); /* LOGICAL UNIT FAILED SELF-TEST */
            return;
        }
        if (n == 0 || n == 4) return;
        break;
    case 0x25:                              /* READ CAPACITY(10) */
        put_be(page, total - 1 > 0xFFFFFFFF ? 0xFFFFFFFF : total - 1, 4);
        put_be(page + 4, ATA_SECTOR, 4);
        c->done = sd_copy(data, len, page, 8, 8);
        return;
    case 0x9E:                              /* READ CAPACITY(16) */
        if ((cdb[1] & 0x1F) != 0x10) break;
        put_be(page, total - 1, 8);
        put_be(page + 8, ATA_SECTOR, 4);
        c->done = sd_copy(data, len, page, 32, (unsigned)get_be(cdb + 10, 4));
        return;
    case 0x28: case 0x88: case 0x2A: case 0x8A:
    case 0x2F: case 0x8F:                   /* READ, WRITE, VERIFY without byte check */
        bad = (op & 0x1F) == 0x0A ? -1 : sd_first_bad(fd, lba, count);
        if ((op & 0x1F) != 0x0F) c->done = ata_rw(fd, (op & 0x1F) == 0x0A, lba, count, bad, data, len);
        if (bad < 0) return;
        sd_state(fd)->uncorrected++;
        sd_sense(c, 0x03, 0x11, 0x00, bad);  /* MEDIUM ERROR: UNRECOVERED READ ERROR */
        return;
    case 0x4C:                              /* LOG SELECT: PCR resets the counters */
        if (cdb[1] & 0x02) sd_state(fd)->uncorrected = 0;
        return;
    case 0x4D:                              /* LOG SENSE */
        if (cdb[3] != 0 || (n = sd_log_page(fd, cdb[2] & 0x3F, page)) < 0) break;
        c->done = sd_copy(data, len, page, (unsigned)n, (unsigned)get_be(cdb + 7, 2));
        return;
    case 0x85:
        if (!sat) {
            sd_sense(c, 0x05, 0x20, 0x00, -1);
            return;
        }
        sd_ata_pass_through(fd, cdb, data, len, c);
        return;
    default:
        sd_sense(c, 0x05, 0x20, 0x00, -1);  /* INVALID COMMAND OPERATION CODE */
        return;
    }
    sd_sense(c, 0x05, 0x24, 0x00, -1);      /* INVALID FIELD IN CDB */
}
