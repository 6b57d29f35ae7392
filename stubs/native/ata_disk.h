/*
 * The ATA disk of the stand-ins, shared by the SATA disks on the AHCI controller (AHCI.c) and the
 * disks that answer ATA PASS-THROUGH (scsi_disk.h: behind a SAT layer, or behind the IDE bridge).
 * A disk is an image file of 512-byte sectors (capacity = file size); its stand-in gives the names
 * and features that IDENTIFY tells, and which sectors are unreadable. It carries out IDENTIFY
 * DEVICE, READ/WRITE SECTORS (EXT), READ/WRITE DMA (EXT), READ VERIFY SECTORS (EXT), READ NATIVE
 * MAX ADDRESS (EXT) and DATA SET MANAGEMENT (TRIM); others are aborted. Past the disk's end a
 * command ends with IDNF; a read or verify stops at an unreadable sector with UNC and its LBA in
 * the registers. Include this file before any other header.
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <stdint.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <linux/falloc.h>

#define ATA_SECTOR 512

/* What IDENTIFY tells beyond the common set: DATA SET MANAGEMENT with TRIM, the SCT transport. */
enum { ATA_TRIM = 1, ATA_SCT = 2 };

/* The ATA task file of a command: inputs, and status/error (and the LBA it tells) after it. */
struct ata_regs {
    int ext;
    uint16_t feature, count;
    uint64_t lba;
    uint8_t device, command, status, error;
};

/* A disk: its open image, what IDENTIFY tells of it, and the first unreadable sector of a range
   (-1 for none) as its stand-in keeps them; owner is the stand-in's own state of the disk. */
struct ata_disk {
    int fd;
    const char *model, *serial, *firmware;
    int features;
    int64_t (*first_bad)(struct ata_disk *disk, uint64_t lba, uint64_t count);
    void *owner;
};

static uint64_t ata_sectors(int fd) {
    struct stat st;
    return fstat(fd, &st) == 0 ? (uint64_t)st.st_size / ATA_SECTOR : 0;
}

static void ata_word(uint8_t *id, int word, unsigned value) {
    id[word * 2] = (uint8_t)value;
    id[word * 2 + 1] = (uint8_t)(value >> 8);
}

/* An ATA string: two characters per word, the first in the high byte, padded with spaces. */
static void ata_string(uint8_t *id, int word, int words, const char *s) {
    size_t n = strlen(s);
    for (int i = 0; i < words * 2; i++) id[word * 2 + (i ^ 1)] = i < (int)n ? s[i] : ' ';
}

/* IDENTIFY DEVICE data: LBA48, DMA and UDMA, SMART, and the words' integrity checksum. */
static void ata_identify(const struct ata_disk *disk, uint8_t *id) {
    static const unsigned short words[][2] = {
        {0, 0x0040}, {47, 0x8010}, {49, 0x0300}, {53, 0x0006}, {63, 0x0007}, {64, 0x0003},
        {80, 0x01F0}, {82, 0x0001}, {83, 0x4400}, {84, 0x4000}, {85, 0x0001}, {86, 0x0400},
        {87, 0x4000}, {88, 0x207F}, {106, 0x4000},
    };
    uint64_t n = ata_sectors(disk->fd), lba28 = n < 0x0FFFFFFF ? n : 0x0FFFFFFF;
    uint8_t sum = 0;
    memset(id, 0, ATA_SECTOR);
    for (size_t i = 0; i < sizeof words / sizeof words[0]; i++) ata_word(id, words[i][0], words[i][1]);
    ata_string(id, 10, 10, disk->serial);
    ata_string(id, 23, 4, disk->firmware);
    ata_string(id, 27, 20, disk->model);
    ata_word(id, 60, lba28 & 0xFFFF);
    ata_word(id, 61, lba28 >> 16);
    for (int i = 0; i < 4; i++) ata_word(id, 100 + i, (n >> (16 * i)) & 0xFFFF);
    ata_word(id, 169, disk->features & ATA_TRIM ? 0x0001 : 0);
    ata_word(id, 206, disk->features & ATA_SCT ? 0x0003 : 0);
    id[510] = 0xA5;
    for (int i = 0; i < 511; i++) sum += id[i];
    id[511] = (uint8_t)-sum;
}

/*
 * Moves count sectors at lba between the image and data (at most len bytes); a read stops before
 * bad, its first unreadable sector (-1: none). Gives the bytes moved.
 */
static unsigned ata_rw(int fd, int write, uint64_t lba, uint64_t count, int64_t bad, uint8_t *data, unsigned len) {
    uint64_t n = bad >= 0 ? (uint64_t)bad - lba : count;
    ssize_t moved;
    if (n * ATA_SECTOR > len) n = len / ATA_SECTOR;
    moved = write ? pwrite(fd, data, n * ATA_SECTOR, lba * ATA_SECTOR) : pread(fd, data, n * ATA_SECTOR, lba * ATA_SECTOR);
    return moved > 0 ? (unsigned)moved : 0;
}

/* DATA SET MANAGEMENT, TRIM: each 8-byte entry is a 48-bit LBA and a 16-bit count, little-endian. */
static int ata_trim(int fd, const uint8_t *list, unsigned len) {
    uint64_t total = ata_sectors(fd);
    for (unsigned i = 0; i + 8 <= len; i += 8) {
        uint64_t lba = 0, count = list[i + 6] | list[i + 7] << 8;
        for (int b = 5; b >= 0; b--) lba = lba << 8 | list[i + b];
        if (count == 0) continue;
        if (lba + count > total) return -1;
        if (fallocate(fd, FALLOC_FL_PUNCH_HOLE | FALLOC_FL_KEEP_SIZE, lba * ATA_SECTOR, count * ATA_SECTOR) != 0) return -1;
    }
    return 0;
}

/* Runs an ATA command on the disk with its data (len bytes at most); done gets the bytes moved. */
static void ata_exec(struct ata_disk *disk, struct ata_regs *r, uint8_t *data, unsigned len, unsigned *done) {
    uint64_t count = r->count ? r->count : (r->ext ? 65536 : 256), total = ata_sectors(disk->fd);
    int write = r->command == 0xCA || (r->command & 0xF0) == 0x30;
    int64_t bad;
    r->status = 0x50;
    r->error = 0;
    switch (r->command) {
    case 0xEC:
        if (len >= ATA_SECTOR) {
            ata_identify(disk, data);
            *done = ATA_SECTOR;
            return;
        }
        break;
    case 0xF8: case 0x27:                   /* READ NATIVE MAX ADDRESS (EXT) */
        r->lba = r->command == 0xF8 && total - 1 > 0x0FFFFFFF ? 0x0FFFFFFF : total - 1;
        return;
    case 0x20: case 0x24: case 0x25: case 0xC8:
    case 0x30: case 0x34: case 0x35: case 0xCA:
    case 0x40: case 0x42:
        if (r->lba + count > total) {
            r->status = 0x51;
            r->error = 0x10;                /* IDNF */
            return;
        }
        bad = write ? -1 : disk->first_bad(disk, r->lba, count);
        if ((r->command & 0xF0) != 0x40) *done = ata_rw(disk->fd, write, r->lba, count, bad, data, len);
        if (bad >= 0) {
            r->status = 0x51;
            r->error = 0x40;                /* UNC */
            r->lba = (uint64_t)bad;
        }
        return;
    case 0x06:
        if (len > count * ATA_SECTOR) len = (unsigned)(count * ATA_SECTOR);
        if ((r->feature & 1) && ata_trim(disk->fd, data, len) == 0) {
            *done = len;
            return;
        }
        break;
    }
    r->status = 0x51;
    r->error = 0x04;                        /* ABRT */
}
