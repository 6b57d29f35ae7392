package Common;

import Common.Enums.ATAResult;
import Common.Enums.SCSIResult;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Helper
{
    /** Word 128 of IDENTIFY DEVICE data (security status), bit 2: the device is locked. */
    private static final int SECURITY_STATUS_OFFSET = 256;
    private static final int SECURITY_LOCKED = 0x04;

    /** Sleeps; an interrupt ends the sleep early and stays set on the thread. */
    public static void ThreadSleep(long millis)
    {
        ThreadSleep(millis, 0);
    }

    public static void ThreadSleep(long millis, int nanos)
    {
        try
        {
            Thread.sleep(millis, nanos);
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs command through bash -c and returns what it printed (standard output and error
     * together); "" if it could not be run.
     */
    public static String RunShellCommand(String command)
    {
        try
        {
            Process process = new ProcessBuilder("/bin/bash", "-c", command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return output;
        }
        catch (IOException ex)
        {
            AtolaLogger.WriteError(ex);
            return "";
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            return "";
        }
    }

    public static void LoadNativeLibrary(String name)
    {
        System.loadLibrary(name);
    }

    /**
     * The first name, in name order, in directory whose name contains pattern; null if none. Device
     * folders are picked this way: "host" for host6, ":0" for LUN 0 of 6:0:0:0.
     */
    public static String GetFirstFile(File directory, String pattern)
    {
        String[] names = GetFiles(directory, pattern);
        return ((names == null) || (names.length == 0)) ? null : names[0];
    }

    /** The names, in name order, in directory that contain pattern; null if it cannot be listed. */
    public static String[] GetFiles(File directory, String pattern)
    {
        String[] names = directory.list((dir, name) -> name.contains(pattern));
        if (names != null)
        {
            Arrays.sort(names);
        }
        return names;
    }

    public static String ReadTextFile(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Swaps the two bytes of each 16-bit word in place, as ATA strings store them. */
    public static void SwapWordBytes(byte[] data)
    {
        for (int i = 0; i + 1 < data.length; i += 2)
        {
            byte b = data[i];
            data[i] = data[i + 1];
            data[i + 1] = b;
        }
    }

    /** The whole content of buffer, from index 0 to its capacity. */
    public static byte[] GetBytesFromByteBuffer(ByteBuffer buffer)
    {
        return GetBytesFromByteBuffer(buffer, buffer.capacity());
    }

    /** The first length bytes of buffer, from index 0; the buffer's position is left as it is. */
    public static byte[] GetBytesFromByteBuffer(ByteBuffer buffer, int length)
    {
        byte[] result = new byte[length];
        GetBytesFromByteBuffer(buffer, result);
        return result;
    }

    /** Fills destination with the first bytes of buffer, from index 0. */
    public static void GetBytesFromByteBuffer(ByteBuffer buffer, byte[] destination)
    {
        ByteBuffer view = buffer.duplicate();
        view.clear();
        view.get(destination);
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] ConvertToArray(List<T> list, Class<T> type)
    {
        return list.toArray((T[])Array.newInstance(type, list.size()));
    }

    /** A big-endian (most significant byte first) number. */
    public static long ConvertToLongMsb(byte[] bytes)
    {
        long result = 0;
        for (byte b : bytes)
        {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    /** A little-endian number from register bytes given low byte first, e.g. count low, high. */
    public static int ConvertByteParamsToInt(byte[] bytes)
    {
        return (int)ConvertByteParamsToLong(bytes);
    }

    /** A little-endian number from register bytes given low byte first, e.g. LBA bytes 0-5. */
    public static long ConvertByteParamsToLong(byte[] bytes)
    {
        long result = 0;
        for (int i = bytes.length - 1; i >= 0; i--)
        {
            result = (result << 8) | (bytes[i] & 0xFF);
        }
        return result;
    }

    /**
     * The SCSI form of an ATA outcome: bytes processed from SectorInfo, the command time as long
     * result, and the data if the result has any.
     */
    public static SCSIResultWithData ConvertToSCSIResultWithData(ATAResultWithData result)
    {
        SCSIResult scsiResult;
        switch (result.Result())
        {
            case ataOk:
                scsiResult = SCSIResult.scsiOk;
                break;
            case ataDRQTimeout:
            case ataRDYTimeout:
                scsiResult = SCSIResult.scsiTimeout;
                break;
            case ataUserAborted:
                scsiResult = SCSIResult.scsiAborted;
                break;
            case ataHangUp:
                scsiResult = SCSIResult.scsiLinuxDeviceDisabled;
                break;
            default:
                scsiResult = SCSIResult.scsiError;
                break;
        }

        SCSIResultWithData scsiResultWithData = new SCSIResultWithData(scsiResult, result.Data(), (int)result.SectorInfo());
        scsiResultWithData.SetLongResult(result.Time());
        return scsiResultWithData;
    }

    /**
     * The ATA form of a SCSI outcome: the elapsed time in ns, the number result as SectorInfo, and
     * the bytes if the result gives any. A device that is gone (disabled or without power) is a
     * hang-up.
     */
    public static ATAResultWithData ConvertToATAResultWithData(Result result)
    {
        ATAResult ataResult;
        switch (result.SCSIResult())
        {
            case scsiOk:
                ataResult = ATAResult.ataOk;
                break;
            case scsiTimeout:
                ataResult = ATAResult.ataRDYTimeout;
                break;
            case scsiAborted:
                ataResult = ATAResult.ataUserAborted;
                break;
            case scsiLinuxDeviceDisabled:
            case sourcePowerOff:
            case targetPowerOff:
                ataResult = ATAResult.ataHangUp;
                break;
            default:
                ataResult = ATAResult.ataERR;
                break;
        }

        return new ATAResultWithData(ataResult, result.ElapsedTime(TimeUnit.NANOSECONDS), result.Number(), result.Bytes());
    }

    /**
     * Fills the first sectorCount sectors of data (as far as it reaches) with pattern repeated.
     * The pattern is hexadecimal digits giving the bytes: "0" gives zeros, "DEADBEEF" the bytes DE
     * AD BE EF.
     */
    public static void FillByteDataWithPattern(byte[] data, String pattern, int sectorCount)
    {
        FillByteDataWithPattern(ByteBuffer.wrap(data), pattern, sectorCount);
    }

    public static void FillByteDataWithPattern(ByteBuffer data, String pattern, int sectorCount)
    {
        byte[] bytes = ParseHexPattern(pattern);
        int length = (int)Math.min((long)sectorCount * 512, data.capacity());
        for (int i = 0; i < length; i++)
        {
            data.put(i, bytes[i % bytes.length]);
        }
    }

    private static byte[] ParseHexPattern(String pattern)
    {
        Preconditions.checkArgument(!pattern.isEmpty(), "empty pattern");
        String digits = (pattern.length() % 2 == 0) ? pattern : "0" + pattern;
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte)Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** True when IDENTIFY DEVICE data says the device is locked (security word 128, bit 2). */
    public static boolean IsDiskLocked(byte[] identify)
    {
        Preconditions.checkNotNull(identify);
        return (identify.length > SECURITY_STATUS_OFFSET) && ((identify[SECURITY_STATUS_OFFSET] & SECURITY_LOCKED) != 0);
    }

    public static int ToUByte(byte value)
    {
        return value & 0xFF;
    }
}
