/*
 * Stand-in for the disks behind HDDChannel's I/O ports (the native library "Ports"). It emulates
 * the ATA task-file registers of each channel that asked for its ports, with drives backed by
 * image files in $DALMETIX_ROOT/disks/ named <base port in hex>-master.img or -slave.img. The
 * sectors listed in <base port in hex>-master.bad (or -slave.bad), one decimal LBA a line, fail
 * to read and to verify.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define SECTOR 512
#define MAX_CHANNELS 8
#define MAX_BAD_SECTORS 64
#define ALT_OFFSET 8

#define BSY 0x80
#define DRDY 0x40
#define DSC 0x10
#define DRQ 0x08
#define ERR 0x01

#define UNC 0x40
#define IDNF 0x10
#define ABRT 0x04

#define IDENTIFY_DEVICE 0xEC
#define READ_SECTORS 0x20
#define WRITE_SECTORS 0x30
#define READ_VERIFY_SECTORS 0x40

typedef struct
{
    int fd;                 /* -1: no image in this slot */
    char name[32];          /* image file name without its extension */
    long sectors;
    long bad[MAX_BAD_SECTORS];
    int badCount;
    unsigned char status, error;
    unsigned char buffer[SECTOR];
    int position;           /* next byte of the buffer to move through the data port */
    int command;            /* the command whose data moves, 0 when none */
    long lba;               /* the sector in the buffer */
    long remaining;         /* sectors still to move, the buffered one included */
} Drive;

typedef struct
{
    int base, alt;
    unsigned char regs[8];  /* features, count, LBA low/mid/high and device, as written */
    Drive drives[2];
} Channel;

static Channel channels[MAX_CHANNELS];
static int channelCount;
static Channel *lastChannel;

static Channel *FindChannel(int port, int *offset)
{
    for (int i = 0; i < channelCount; i++)
    {
        Channel *channel = &channels[i];
        if (port >= channel->base && port < channel->base + 8)
        {
            *offset = port - channel->base;
            return channel;
        }
        if (port == channel->alt)
        {
            *offset = ALT_OFFSET;
            return channel;
        }
    }
    return NULL;
}

static Drive *Selected(Channel *channel)
{
    return &channel->drives[(channel->regs[6] >> 4) & 1];
}

static void OpenDrive(Drive *drive, int base, const char *location)
{
    const char *root = getenv("DALMETIX_ROOT");
    char path[4096];
    struct stat info;

    snprintf(drive->name, sizeof drive->name, "%x-%s", base, location);
    snprintf(path, sizeof path, "%s/disks/%s.img", root ? root : "", drive->name);
    drive->fd = open(path, O_RDWR);
    if (drive->fd < 0 || fstat(drive->fd, &info) != 0)
        return;
    drive->sectors = info.st_size / SECTOR;
    drive->status = DRDY | DSC;

    snprintf(path, sizeof path, "%s/disks/%s.bad", root ? root : "", drive->name);
    FILE *bad = fopen(path, "r");
    if (bad == NULL)
        return;
    while (drive->badCount < MAX_BAD_SECTORS &&
           fscanf(bad, "%ld", &drive->bad[drive->badCount]) == 1)
        drive->badCount++;
    fclose(bad);
}

static int SectorError(Drive *drive, long lba)
{
    if (lba >= drive->sectors)
        return IDNF;
    for (int i = 0; i < drive->badCount; i++)
        if (drive->bad[i] == lba)
            return UNC;
    return 0;
}

static void Fail(Drive *drive, int error)
{
    drive->status = DRDY | DSC | ERR;
    drive->error = error;
    drive->command = 0;
}

/* Readies the sector at drive->lba for the data port, or fails the command. */
static void NextSector(Drive *drive)
{
    int error = SectorError(drive, drive->lba);
    if (drive->command == WRITE_SECTORS && error == UNC)
        error = 0;
    if (error)
    {
        Fail(drive, error);
        return;
    }
    if (drive->command == READ_SECTORS &&
        pread(drive->fd, drive->buffer, SECTOR, drive->lba * SECTOR) != SECTOR)
    {
        Fail(drive, UNC);
        return;
    }
    drive->status = DRDY | DSC | DRQ;
}

static void SectorDone(Drive *drive)
{
    drive->position = 0;
    if (drive->command == WRITE_SECTORS &&
        pwrite(drive->fd, drive->buffer, SECTOR, drive->lba * SECTOR) != SECTOR)
    {
        Fail(drive, UNC);
        return;
    }
    drive->lba++;
    if (--drive->remaining == 0)
    {
        drive->status = DRDY | DSC;
        drive->command = 0;
        return;
    }
    NextSector(drive);
}

/* Moves one byte through the data port: value < 0 reads one. */
static int MoveByte(Drive *drive, int value)
{
    if (!(drive->status & DRQ))
        return 0xFF;
    int result = drive->buffer[drive->position];
    if (value >= 0)
        drive->buffer[drive->position] = (unsigned char) value;
    if (++drive->position == SECTOR)
        SectorDone(drive);
    return result;
}

static void PutWord(unsigned char *buffer, int word, int value)
{
    buffer[2 * word] = value & 0xFF;
    buffer[2 * word + 1] = (value >> 8) & 0xFF;
}

/* An ATA string: the first character of each word in its high byte, padded with spaces. */
static void PutString(unsigned char *buffer, int firstWord, int words, const char *text)
{
    size_t length = strlen(text);
    for (int i = 0; i < 2 * words; i++)
        buffer[2 * firstWord + (i ^ 1)] = i < (int) length ? text[i] : ' ';
}

static void Identify(Drive *drive)
{
    memset(drive->buffer, 0, SECTOR);
    PutWord(drive->buffer, 0, 0x0040);
    PutString(drive->buffer, 10, 10, drive->name);
    PutString(drive->buffer, 23, 4, "1.0");
    PutString(drive->buffer, 27, 20, drive->name);
    PutWord(drive->buffer, 49, 0x0200);
    PutWord(drive->buffer, 60, drive->sectors & 0xFFFF);
    PutWord(drive->buffer, 61, (drive->sectors >> 16) & 0xFFFF);
    drive->command = IDENTIFY_DEVICE;
    drive->remaining = 1;
    drive->status = DRDY | DSC | DRQ;
}

static void Command(Channel *channel, int command)
{
    Drive *drive = Selected(channel);
    if (drive->fd < 0)
        return;

    drive->error = 0;
    drive->position = 0;
    drive->command = 0;
    drive->lba = channel->regs[3] | channel->regs[4] << 8 | channel->regs[5] << 16 |
                 (long) (channel->regs[6] & 0x0F) << 24;
    drive->remaining = channel->regs[2] ? channel->regs[2] : 256;

    switch (command)
    {
    case IDENTIFY_DEVICE:
        Identify(drive);
        break;
    case READ_SECTORS:
    case WRITE_SECTORS:
        drive->command = command;
        NextSector(drive);
        break;
    case READ_VERIFY_SECTORS:
        drive->status = DRDY | DSC;
        for (; drive->remaining > 0; drive->remaining--, drive->lba++)
        {
            int error = SectorError(drive, drive->lba);
            if (error)
            {
                Fail(drive, error);
                break;
            }
        }
        break;
    default:
        Fail(drive, ABRT);
    }
}

/* SRST brings both drives back to idle. */
static void SoftReset(Channel *channel)
{
    for (int i = 0; i < 2; i++)
    {
        Drive *drive = &channel->drives[i];
        if (drive->fd < 0)
            continue;
        drive->status = DRDY | DSC;
        drive->error = 0;
        drive->command = 0;
        drive->position = 0;
    }
}

JNIEXPORT jint JNICALL Java_dalmetix_HDDChannel_AskPermissions(
    JNIEnv *env, jobject self, jint startPort, jint quantity)
{
    if (quantity == 1)
    {
        if (lastChannel == NULL)
            return -1;
        lastChannel->alt = startPort;
        return 0;
    }

    Channel *channel = NULL;
    for (int i = 0; i < channelCount; i++)
        if (channels[i].base == startPort)
            channel = &channels[i];
    if (channel == NULL)
    {
        if (channelCount == MAX_CHANNELS)
            return -1;
        channel = &channels[channelCount++];
    }
    else
    {
        for (int i = 0; i < 2; i++)
            if (channel->drives[i].fd >= 0)
                close(channel->drives[i].fd);
    }

    memset(channel, 0, sizeof *channel);
    channel->base = startPort;
    channel->alt = -1;
    OpenDrive(&channel->drives[0], startPort, "master");
    OpenDrive(&channel->drives[1], startPort, "slave");
    lastChannel = channel;
    return 0;
}

JNIEXPORT jbyte JNICALL Java_dalmetix_HDDChannel_ReadRegister(JNIEnv *env, jobject self, jint port)
{
    int offset;
    Channel *channel = FindChannel(port, &offset);
    if (channel == NULL)
        return (jbyte) 0xFF;

    Drive *drive = Selected(channel);
    switch (offset)
    {
    case 0:
        return (jbyte) MoveByte(drive, -1);
    case 1:
        return (jbyte) drive->error;
    case 7:
    case ALT_OFFSET:
        return (jbyte) drive->status;
    default:
        return (jbyte) channel->regs[offset];
    }
}

JNIEXPORT void JNICALL Java_dalmetix_HDDChannel_WriteRegister(
    JNIEnv *env, jobject self, jbyte value, jint port)
{
    int offset;
    Channel *channel = FindChannel(port, &offset);
    if (channel == NULL)
        return;

    unsigned char byte = (unsigned char) value;
    if (offset == 0)
        MoveByte(Selected(channel), byte);
    else if (offset == 7)
        Command(channel, byte);
    else if (offset == ALT_OFFSET)
    {
        if (byte & 0x04)
            SoftReset(channel);
    }
    else
        channel->regs[offset] = byte;
}

JNIEXPORT jshort JNICALL Java_dalmetix_HDDChannel_ReadWordRegister(
    JNIEnv *env, jobject self, jint port)
{
    int offset;
    Channel *channel = FindChannel(port, &offset);
    if (channel == NULL || offset != 0)
        return (jshort) (Java_dalmetix_HDDChannel_ReadRegister(env, self, port) & 0xFF);

    Drive *drive = Selected(channel);
    int low = MoveByte(drive, -1);
    return (jshort) (low | MoveByte(drive, -1) << 8);
}

JNIEXPORT void JNICALL Java_dalmetix_HDDChannel_WriteWordRegister(
    JNIEnv *env, jobject self, jshort value, jint port)
{
    int offset;
    Channel *channel = FindChannel(port, &offset);
    if (channel == NULL || offset != 0)
    {
        Java_dalmetix_HDDChannel_WriteRegister(env, self, (jbyte) value, port);
        return;
    }

    Drive *drive = Selected(channel);
    MoveByte(drive, value & 0xFF);
    MoveByte(drive, (value >> 8) & 0xFF);
}
