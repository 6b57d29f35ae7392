/*
 * Drives a Linux SCSI block device (/dev/sd plus the stored letters) in two ways: it builds CDB
 * byte arrays and sends them through a native pass-through call, and it runs smartctl, sdparm and
 * sg_reassign as shell commands and parses their text. Each CDB builder calls an ExecuteCommand
 * overload, and all of these end in the synchronized ExecuteCmd. ExecuteCmd opens the device
 * handle lazily, maps the data direction, times the native call and returns raw status bytes,
 * which CreateResult turns into a Result. The channel copy buffer is the default data buffer, so
 * data from one command must be copied out before the next command reuses it. Each CreateResult
 * records its result as the last operation result, and ScsiInquiry fills the inquiry and serial
 * data that the model, vendor, revision and serial getters read.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.SCSIReadSectorsCommand;
import DalmeTix.Commands.SCSIWriteSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IOMode;

import Common.ATAResultWithData;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.Result;
import Common.SCSIResultWithData;

import dalmetix.Enums.ATADeviceLocation;

import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads and writes go through SCSIReadSectorsCommand and SCSIWriteSectorsCommand objects and the
 * native ScsiRead and ScsiWrite calls, with the sector size passed as 512 bytes.
 */
public abstract class SCSIDisk extends ATADisk {

    //константы
    protected static final int SCSI_DATA_NONE = -1; //не передаем данные
    /**
     * ExecuteCmd maps DataDirection ddIn to FROM_DEVICE, ddOut to TO_DEVICE and anything else to
     * NONE before passing the flag to Native.ExecuteCommand.
     */
    protected static final int SCSI_DATA_TO_DEVICE = -2; //данные записываем в устройство
    protected static final int SCSI_DATA_FROM_DEVICE = -3; //данные читаем с устройства
    
    /**
     * Size of the zero-filled sense array that CreateResult gives to each Result it builds from a
     * native status.
     */
    protected static final int SENSE_BUFFER_LENGTH = 32;
    
    private static final int SENSE_ATA_RETURN = 9;
    
    /**
     * Prefix of the device path: with letters "b" the path is /dev/sdb, which is used both for the
     * native open and for every shell command.
     */
    protected static final String DEV_SD = "/dev/sd";
    
    /**
     * Changed by SetDiskLetters and UpdateScsiData; a change does not reopen a handle that is
     * already open, because OpenDevice only opens while the handle is below zero.
     */
    protected String __DeviceLetters;
    
    /**
     * Starts at -1, and CloseDevice sets it back to -1, which makes the next OpenDevice call open
     * the path again; reads and writes in OpenDevice and CloseDevice hold __OpenedDeviceLock.
     */
    protected int __OpenedDeviceID; //дескриптор текущего устройства, который возвращается при открытии
    private final Object __OpenedDeviceLock = new Object();
    
    /**
     * Starts as an empty array, so the model, vendor and revision getters return "" until
     * ScsiInquiry succeeds.
     */
    protected byte[] __InquiryData = {}; //данные, возвращенные командой ScsiInquiry()
    protected byte[] __SerialNumberData; //серийный номер
    /**
     * Written by every CreateResult overload and by ClearLastCommandResult; results built directly
     * with new Result, as in the shell-based methods and Trim, leave it unchanged.
     */
    protected Result __LastOperationResult; //последний результат работы
    /**
     * Shared by all commands on this disk; ExecuteCmd is synchronized, so only one command at a
     * time resets, starts and reads it.
     */
    protected final Stopwatch __StopWatch; //для измерения времени выполнения команд
    
    /**
     * True only while an ExecuteCommand call runs; volatile so that IsBusy called from another
     * thread sees the current value.
     */
    private volatile boolean __IsBusy;
    
    /**
     * The disk always sits at the master location with an empty identify array, and the handle
     * starts at -1 so that the first command opens the device.
     */
    public SCSIDisk(ATAChannel channel, String deviceLetters, int linuxDeviceId) {
        super(channel, ATADeviceLocation.dlMaster, linuxDeviceId, new byte[]{});
        
        __DeviceLetters = deviceLetters;
        SetByteBufferUsageMode();
        __OpenedDeviceID = -1;
        
        __StopWatch = Stopwatch.createUnstarted();
    }
    
    /**
     * Casts the inherited channel, so the disk must be created with a SCSIChannel or every call
     * that uses the copy buffer throws ClassCastException.
     */
    protected SCSIChannel SCSIChannel() {
        return (SCSIChannel)__Channel;
    }
    
    /**
     * Both overloads store the new result as the last operation result before returning it.
     */
    protected Result CreateResult(SCSIResultWithData resWithData) {
        Result result = new Result(resWithData);
        __LastOperationResult = result;
        return result;
    }
    
    protected Result CreateResult(SCSIResultWithData resWithData, ByteBuffer byteBuffer, int dataBufferSize) {
        Result result = new Result(resWithData, byteBuffer, dataBufferSize);
        __LastOperationResult = result;
        return result;
    }
    
    /**
     * Builds the result of a native command. A first status byte of 0 means success; otherwise the
     * elapsed time decides between timeout and error. With timeout 20000 and 20,500,000,000 ns
     * elapsed, 20500 ms is over the limit and gives scsiTimeout, while 1,000,000,000 ns gives
     * scsiError.
     */
    protected Result CreateResult(byte[] cdb, byte[] scsiCommandResult, DataDirection dataDirection, ByteBuffer dataBuffer, int dataBufferSize, int timeout, long commandTimeInNs) {
        if (scsiCommandResult == null) {
            throw new IllegalArgumentException("scsiCommandResult");
        }

        // A fresh array of SENSE_BUFFER_LENGTH zero bytes; this method does not fill it from the
        // device.
        byte[] senseBuffer = new byte[SENSE_BUFFER_LENGTH];
        // Integer division drops the remainder, so 20,000,999,999 ns counts as 20000 ms and is not
        // over a 20000 ms timeout.
        long commandTimeInMs = commandTimeInNs / 1000000;
        
        SCSIResult scsiResult;
        if (scsiCommandResult[0] == 0) {
            scsiResult = SCSIResult.scsiOk;
        } else {
            scsiResult = commandTimeInMs > timeout ? SCSIResult.scsiTimeout : SCSIResult.scsiError;
        }
                
        Result result = new Result(scsiResult, senseBuffer, dataBuffer, dataBufferSize);
        result.SetElapsedTimeInNs(commandTimeInNs);

        // Only reads mark the result as carrying bytes; writes and commands with no data keep the
        // default result kind.
        if (dataDirection == DataDirection.ddIn) {
            result.SetBytesResult();
        }
        
        __LastOperationResult = result;
        return result;
    }
    
    private void SetInquiryData(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }
        
        __InquiryData = data;
    }
    
    /**
     * Package-private so that other code in this package can store a serial; null is refused,
     * while an empty array gives an empty serial string.
     */
    void SetSerialNumberData(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }
        
        __SerialNumberData = data;
    }
    
    @Override
    public boolean IsBusy() {
        return __IsBusy;
    }
    
    /*
    Возвращает модель из данных INQUIRY (байты 16-31)
    */
    @Override
    public String Model() {
        if (__InquiryData == null || __InquiryData.length < 32) {
            return "";
        }
        
        byte[] bytes = new byte[16];
        System.arraycopy(__InquiryData, 16, bytes, 0, bytes.length);
        // new String(byte[]) decodes with the platform default charset, and trim removes the space
        // padding together with any control characters below space at either end.
        String result =  new String(bytes).trim();
        return result;
    }

    @Override
    public String FirmwareRevision() {
        // Needs at least 36 bytes because the revision is the four bytes at offsets 32 to 35.
        if (__InquiryData == null || __InquiryData.length < 36) {
            return "";
        }
        
        byte[] bytes = new byte[4];
        System.arraycopy(__InquiryData, 32, bytes, 0, bytes.length);
        String result =  new String(bytes).trim();
        return result;
    }

    @Override
    public String SerialNumber() {
        // Null until ScsiInquiry reads the serial page; the stored bytes are already cut at their
        // first zero byte.
        if (__SerialNumberData == null) {
            return "";
        }
        
        String result = new String(__SerialNumberData).trim();
        return result;
    }
    
    public String VendorId() {
        // The vendor id is the eight bytes at offsets 8 to 15, so at least 16 bytes are needed.
        if (__InquiryData == null || __InquiryData.length < 16) {
            return "";
        }
        
        byte[] bytes = new byte[8];
        System.arraycopy(__InquiryData, 8, bytes, 0, bytes.length);
        String result =  new String(bytes).trim();
        return result;
    }
    
    public String DeviceLetters() {
        return __DeviceLetters;
    }
    
    @Override
    public boolean LBA48Supported() {
        return true;
    }
    
    //режимы чтения/записи не используются, устройство открывается на чтение и запись
    @Override
    public int OpenDevice(boolean readMode, boolean writeMode) {
        return OpenDevice();
    }

    /*
        Открывает устройство /dev/sd<буквы>, если оно еще не открыто (дескриптор < 0).
        Дескриптор хранится в __OpenedDeviceID
    */
    public int OpenDevice() {
        // The lock makes the check and the open happen once even when two threads call together; a
        // negative handle from the native open leaves the field below zero, so the next call tries
        // again.
        synchronized (__OpenedDeviceLock) {
            if (__OpenedDeviceID < 0) {
                __OpenedDeviceID = Native.OpenDevice(DEV_SD + __DeviceLetters, true, true);
            }
        }
        return __OpenedDeviceID;
    }

    /*
    Закрываем устройство
    */
    public void CloseDevice() {
        synchronized (__OpenedDeviceLock) {
            // Closes through the parent Close and then marks the handle as -1 so that a later
            // OpenDevice opens the path again.
            if (__OpenedDeviceID > 0) {
                super.Close(__OpenedDeviceID);
                __OpenedDeviceID = -1;
            }
        }
    }
    
    //основная функция чтения
    public Result ReadSectorsTimeout(CopyBuffer copyBuffer, //буфер чтения
                                     byte LUN,
                                     ATADeviceLocation location,
                                     long LBA, //с какого сектора
                                     int LBCount, //число секторов на чтение
                                     IOMode mode,
                                     int timeOut //таймаут
    ) 
            throws ATADeviceException {
        // LBA 0 is accepted; a negative LBA or a count below one is refused before any command
        // object is made.
        if (LBA < 0) {
            throw new IllegalArgumentException("LBA < 0");
        }
        
        if (LBCount < 1) {
            throw new IllegalArgumentException("LBCount < 1");
        }
        
        //создаем объект команды чтения
        SCSIReadSectorsCommand command = new SCSIReadSectorsCommand(copyBuffer, this);
        
        //задаем параметры команды чтения
        command.Set(LBA, LBCount, mode, timeOut, false);
        
        // run is called on the current thread, so the read has finished by the time it returns.
        command.run(); //начинаем выполнять
        
        // The command hands back its copy buffer, whose status and byte buffer become the fields
        // of the result.
        copyBuffer = (CopyBuffer)command.Result();
        // The data size is LBCount times 512 bytes per sector, so 8 sectors give 4096 bytes.
        Result result = CreateResult(copyBuffer.Result(), copyBuffer.ByteBuffer(), LBCount * 512);
        result.SetBytesResult(); //теперь команда чтения возвращ. байты
        return result;
    }
    
    //упрощенный вызов чтения
    public Result ReadSectorsTimeout(long LBA, //с какого сектора
                                     int LBCount, //число секторов на чтение
                                     IOMode mode,
                                     int timeOut //таймаут
    ) throws ATADeviceException {
        if (mode == null) {
            throw new IllegalArgumentException("mode");
        }
        
        //получаем CopyBuffer из нашего текущего канала
        CopyBuffer buffer = SCSIChannel().CopyBuffer();
        return ReadSectorsTimeout(
            buffer,
            (byte)0, //нулевой LUN
            __Location, //расположение устройства
            LBA,
            LBCount,
            mode,
            timeOut);
    }
    
    /**
     * Sends a 10-byte CDB with the page code in the low six bits of byte 2 and the top two bits
     * fixed to 01, so pageCode 0x2F gives byte 2 = 0x6F. The allocation length goes big-endian
     * into bytes 7 and 8.
     */
    public Result ScsiLogSense(byte pageCode, byte subpageCode, int knownRespLen) {
        byte[] cdb = new byte[10];
        cdb[0] = 0x4d;
        cdb[1] = 0x0;
        cdb[2] = (byte)(0x40 | (pageCode & 0x3f));
        cdb[3] = subpageCode;
        cdb[4] = 0x0;
        cdb[5] = 0x0;
        cdb[6] = 0x0;
        cdb[9] = 0x0;
        int bufLen;

        if (knownRespLen > 0) {
            bufLen = knownRespLen;
        } else { /* For unknown response length do 2 step process */
            // The first request asks for only 4 bytes, the page header, whose bytes 2 and 3 hold
            // the page length.
            bufLen = 4;

            cdb[7] = (byte)((bufLen >> 8) & 0xff);
            cdb[8] = (byte)(bufLen & 0xff);
            Result result = ExecuteCommand(cdb, DataDirection.ddIn, bufLen, 20000);

            // The full length is the page length plus the 4 header bytes: header bytes 0x00 and
            // 0x3F give 63 + 4 = 67, and the odd value is then raised to 68.
            bufLen = ((Helper.ToUByte(result.DataBuffer().get(2)) << 8) +
                      Helper.ToUByte(result.DataBuffer().get(3)) + 4);

            // A failed first step, or a page length of zero (which gives exactly 4), falls back to
            // 252 bytes.
            if (4 == bufLen || !result.OK()) {
                bufLen = 252;
            }

            if (bufLen % 2 == 1) {/* odd, round up */
                ++bufLen;
            }
        }

        // The final request reuses the same CDB with the new length; when the caller passes a
        // known length, no probe is sent.
        cdb[7] = (byte)((bufLen >> 8) & 0xff);
        cdb[8] = (byte)(bufLen & 0xff);
        Result result = ExecuteCommand(cdb, DataDirection.ddIn, bufLen, 20000);
        
        return result;
    }
    
    //pcr = 0x02, sp = 0x01 во втором байте cdb
    public Result ScsiLogSelect(boolean pcr, boolean sp, byte pc, byte pageCode, byte subpageCode) {
        byte[] cdb = new byte[10];
        //[2]=0, [3]=0, [4]=0, [5]=0, [6]=0, [7]=bufLen>>8, [8]=bufLen
        int bufLen = 0;
        
        cdb[0] = (byte)(0x4c);
        cdb[1] = ((byte)((pcr ? 2 : 0) | (sp ? 1 : 0)));
        cdb[2] = (byte)(((pc << 6) & 0xc0) | (pageCode & 0x3f));
        cdb[3] = subpageCode;
        cdb[4] = 0x0;
        cdb[5] = 0x0;
        cdb[6] = 0x0;
        cdb[7] = (byte)((bufLen >> 8) & 0xff);
        cdb[8] = (byte)(bufLen & 0xff);
        cdb[9] = 0x0;
        
        Result result = ExecuteCommand(cdb, DataDirection.ddOut, bufLen, 20000);
        
        return result;
    }
    
    /**
     * functionCode selects the CDB. The values -1 and 0 set fixed byte 1 values, and -2 sends an
     * 8-byte parameter list. Any other value goes into the top three bits of byte 1, so 1 gives (1
     * & 7) << 5 = 0x20.
     */
    public Result ScsiSendDiagnostic(byte functionCode) {
        CopyBuffer buffer = SCSIChannel().CopyBuffer();
        byte[] cdb = new byte[6];
        cdb[0] = 0x1d; //opcode
        cdb[2] = 0;
        cdb[3] = 0;
        cdb[4] = 0;
        cdb[5] = 0; //control
        
        /* put parameter list length in cdb here (if non-zero). Some DEVICEs
           will tolerate an omitted parameter list length field when it should
           be present (i.e. they use the cdb's field instead), but this
           behaviour is not guaranteed. */
        if (-1 == functionCode) {
            cdb[1] = 0x04;
        } else {
            if (-2 == functionCode) {
                cdb[1] = 0x10;
                cdb[3] = 0;
                // Byte 4 holds the parameter list length, 8, which matches the eight bytes written
                // below and the size passed to ExecuteCommand.
                cdb[4] = 0x08;
                // The parameter list is written at absolute offsets 0 to 7 into the buffer
                // returned by the channel's CopyBuffer, the same call that the four-argument
                // ExecuteCommand uses for its data buffer.
                buffer.ByteBuffer().put(0, (byte)0x80);
                buffer.ByteBuffer().put(1, (byte)0);
                buffer.ByteBuffer().put(2, (byte)0);
                buffer.ByteBuffer().put(3, (byte)4);
                buffer.ByteBuffer().put(4, (byte)3);
                buffer.ByteBuffer().put(5, (byte)0);
                buffer.ByteBuffer().put(6, (byte)0);
                buffer.ByteBuffer().put(7, (byte)0);
            } else {
                if (0 != functionCode) {
                    cdb[1] = (byte)((functionCode & 0x7) << 5);
                } else /* functionCode = 0 */ {
                    cdb[1] = 0x10;
                }
            }
        }
        
        Result result;
        // Only -2 moves data; every code gets a timeout of 43,200,000 ms, which is 12 hours.
        if (-2 != functionCode) {
            result = ExecuteCommand(cdb, DataDirection.ddNone, 0, 43200000);
        } else {
            result = ExecuteCommand(cdb, DataDirection.ddOut, 8, 43200000);
        }
        
        return result;
    }
    
    /**
     * Reads up to 252 bytes; the length goes into bytes 3 and 4 as 0x00 and 0xFC.
     */
    public Result ScsiReceiveDiagnostic(byte pageCodeValid, byte pageCode) {
        byte[] cdb = new byte[6];
        int bufLen = 252;
        cdb[0] = 0x1c;
        cdb[1] = pageCodeValid; /* 0 (no PCV), 1 (set PCV) */
        cdb[2] = pageCode; /* ignored when PCV = 0 */
        cdb[3] = (byte)((bufLen >> 8) & 0xff);
        cdb[4] = (byte)(bufLen & 0xff);
        cdb[5] = 0x0;

        Result result = ExecuteCommand(cdb, DataDirection.ddIn, bufLen, 20000);

        return result;
    }
    
    /**
     * Runs smartctl -H on the device and reads its text. When the health marker is present, the
     * status is everything after it to the end of the output. Output that lacks the marker but
     * contains PASSED is reported as GOOD.
     */
    public Result SmartStatus() {
        String dev = DEV_SD + __DeviceLetters;
        String script;
        String out;
        String smartRes;
        Result res;
        String status;
        
        script = "smartctl -H " + dev;
        out = Helper.RunShellCommand(script);

        //проверяем результат
        smartRes = "SMART Health Status: ";
        if (out.contains(smartRes)) {
            res = new Result(true);
            status = out.substring(out.indexOf(smartRes) + smartRes.length());
            res.SetTextResult(status);
        } else if (out.contains("PASSED")) {
            res = new Result(true);
            status = "GOOD";
            res.SetTextResult(status);
        } else {
            // Any other output, including empty output, gives a failed result with no text.
            res = new Result(false);                        
        }
        
        return res;                                
    }
        
    /**
     * Maps the two flags to test code 1, 2, 5 or 6 and sends the code through ScsiSendDiagnostic.
     * Foreground extended is 6, which lands in byte 1 as 0xC0.
     */
    public Result SmartTest(boolean foreground, boolean extended) {
        byte testCode;
        
        //ищем код теста
        if (foreground) {
            if (extended) {
                testCode = 6;
            } else {
                testCode = 5;
            }
        } else if (extended) {
            testCode = 2;
        } else {
            testCode = 1;
        }

        Result res = ScsiSendDiagnostic(testCode);
        
        return res;
    }

    /**
     * The markers are checked in this order and the first match wins, its text replacing the
     * output. The no-such-device case leaves an empty string, so no text is set. Output that
     * matches none of them becomes the text of a successful result.
     */
    public Result CheckSmartEnabled(String smartctlOut) {
        Result res;
        
        if (smartctlOut.contains("Device does not support SMART")) {
            res = new Result(false);
            smartctlOut = "Smart unsupported";
        } else if (smartctlOut.contains("failed: No such device")) {
            res = new Result(false);
            smartctlOut = "";
        } else if (smartctlOut.contains("SMART Disabled")) {
            res = new Result(false);
            smartctlOut = "Smart disabled";
        } else {
            res = new Result(true);
        }        

        if (smartctlOut.length() > 0) {
            res.SetTextResult(smartctlOut);
        }

        return res;
    }
    
    public String Smartctl(String cmd, String... grep) {
        String dev = DEV_SD + __DeviceLetters;
        String script = cmd + " " + dev + " | grep -v smartctl | grep -v Copyright | grep -v === " +
            "| grep -v 'Try an additional '";
        
        for (String g : grep) {
            script += g;
        }
        
        String out = Helper.RunShellCommand(script);
        return out;
    }
    
    /**
     * Passes the filtered smartctl -a text through CheckSmartEnabled, so unsupported or disabled
     * SMART gives a failed result.
     */
    public Result ReadSmart() {
        String out = Smartctl("smartctl -a");
        Result res = CheckSmartEnabled(out);
        return res;        
    }
    
    public Result SmartErrors() {
        String out = Smartctl("smartctl -l error");
        Result res = CheckSmartEnabled(out);
        return res;        
    }
    
    public Result SwitchSmart(boolean status) {
        String dev = DEV_SD + __DeviceLetters;
        String setState = (status ? "on " : "off ") + dev;
        String script = "smartctl --smart=" + setState;
        String res = Helper.RunShellCommand(script);
        
        // Any output that contains "abled", as in Enabled or Disabled, counts as success.
        if (res.contains("abled")) {
            return new Result(true);
        }
        return new Result(false);
    }
    
    public Result SwitchWriteCache(boolean status) {
        String dev = DEV_SD + __DeviceLetters;
        // WCE is the write cache enable field that sdparm sets or clears; true sets it and false
        // clears it.
        String setState = (status ? "--set=WCE " : "--clear=WCE ") + dev;
        String script = "sdparm " + setState;
        
        // sdparm prints only the device's name line on success; an error names itself.
        String res = Helper.RunShellCommand(script);
        return new Result(!res.contains("error") && !res.contains("fail"));
    }
    
/*
    Выполняет SCSI INQUIRY и сохраняет данные в __InquiryData,
    затем запрашивает страницу VPD 80h и сохраняет серийный номер в __SerialNumberData
    */
    public Result ScsiInquiry() {
        byte control = 0;
        byte pageCode = (byte) 0x80;
        byte allocationLength = 96;
        byte[] cdb = new byte[6];
        // INQUIRY with an allocation length of 96 in byte 4; the reply lands in the channel copy
        // buffer.
        cdb[0] = 0x12;
        cdb[1] = 0;
        cdb[2] = 0;
        cdb[3] = 0;
        cdb[4] = allocationLength;
        cdb[5] = control;

        Result result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength, 20000);
        
        if (result.SCSIResult() == SCSIResult.scsiOk) {
            byte[] inquiryData = new byte[allocationLength];
            // The bytes are copied out before the serial-page command reuses the same copy buffer.
            Helper.GetBytesFromByteBuffer(result.DataBuffer(), inquiryData);            

            SetInquiryData(inquiryData);

            //если дополнительная длина данных больше 31
            if (inquiryData[4] > 31) {
                //запрашиваем страницу VPD 80h (серийный номер)
                cdb[1] = 0x01;
                cdb[2] = pageCode; //80h

                // result now holds the serial-page reply, so whenever that page is requested the
                // method returns that result rather than the INQUIRY one.
                result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength, 20000);

                if (result.OK()) {
                    byte[] serialData = new byte[allocationLength];
                    Helper.GetBytesFromByteBuffer(result.DataBuffer(), serialData);            

                    // Byte 3 of the page is the serial length and the serial text starts at byte
                    // 4; the length is read as a signed byte.
                    byte serialLength = serialData[3];
                    byte[] serialNumber = new byte[serialLength];

                    System.arraycopy(serialData, 4, serialNumber, 0, serialLength);
                    //серийный номер может иметь в конце нули, их надо обрезать
                    
                    //ищем первый 0-ой символ в серийном номере
                    int firstZero = -1;
                    
                    // For example, the bytes A, B, 1, 2, 0, 0 have their first zero at index 4, so
                    // the serial is cut to the four bytes AB12.
                    for (int i = 0; i < serialLength; i++) {
                        if (serialNumber[i] == 0) {
                            firstZero = i;
                            break;
                        }
                    }
                    
                    if (firstZero != -1) {
                        //обрезаем по первому нулю
                        serialNumber = Arrays.copyOf(serialNumber, firstZero);
                    }

                    SetSerialNumberData(serialNumber);
                }                
            }
        }
        
        return result;
    }
    
    /**
     * All six CDB bytes are zero and no data moves; the default 20000 ms timeout applies.
     */
    Result ScsiTestUnitReady() {
        byte[] cdb = new byte[6];
        cdb[0] = 0x0;
        cdb[1] = 0x0;
        cdb[2] = 0x0;
        cdb[3] = 0x0;
        cdb[4] = 0x0;
        cdb[5] = 0x0;
        
        Result result = ExecuteCommand(cdb, 20000);
        
        return result;    
    }
    
    /**
     * fmtpinfo fills the top two bits of byte 1 and dlist_format the low three, with longlist
     * 0x20, fmtdata 0x10 and cmplst 0x08 ORed in. For example, fmtpinfo 0 with fmtdata, cmplst and
     * format 0 gives 0x18.
     */
    Result ScsiFormatUnit(byte fmtpinfo, boolean longlist, boolean fmtdata, boolean cmplst, byte dlist_format) {
        byte[] cdb = new byte[6];
        cdb[0] = 0x4;
        cdb[1] = (byte)((fmtpinfo << 6) | (dlist_format & 0x7));
        if (longlist) {
            cdb[1] |= 0x20;
        }
        if (fmtdata) {
            cdb[1] |= 0x10;
        }
        if (cmplst) {
            cdb[1] |= 0x08;
        }
        cdb[2] = 0x0;
        cdb[3] = 0x0;
        cdb[4] = 0x0;
        cdb[5] = 0x0;
        
        Result result = ExecuteCommand(cdb, 12 * 60 * 60 * 1000); //wait up to 12 hours       
        
        return result;
    }

    /**
     * Empty output from sg_reassign counts as success; any output is kept as the text of a failed
     * result.
     */
    public Result Reassign(long lba) {
        String dev = DEV_SD + __DeviceLetters;
        String script = "sg_reassign -a " + lba + " " + dev;
        String res = Helper.RunShellCommand(script);
        
        Result result;
        if (res.isEmpty()) {
            result = new Result(true);
        } else {
            result = new Result(false);
            result.SetTextResult(res);
        }                    
        
        return result;
    }
    
    public Result PList() {
        String dev = DEV_SD + __DeviceLetters;
        String script = "sg_reassign -p " + dev;
        String res = Helper.RunShellCommand(script);
        
        String mark = ">> Elements in primary defect list: ";
        if (res.contains(mark)) {
            Result result = new Result(true);
            // The count is the text after the marker up to the end of its line, so ">> Elements in
            // primary defect list: 12" gives 12; text that is not a number makes Long.parseLong
            // throw NumberFormatException.
            long pcount = Long.parseLong(res.substring(res.indexOf(mark) + mark.length()).split("\n")[0].trim());
            result.SetNumberResult(pcount);
            return result;
        } else {
            return new Result(false);
        }
    }
    
    public Result GList() {
        String dev = DEV_SD + __DeviceLetters;
        String script = "sg_reassign -g " + dev;
        String res = Helper.RunShellCommand(script);
        
        String mark = ">> Elements in grown defect list: ";
        if (res.contains(mark)) {
            Result result = new Result(true);
            // Same parsing as PList, applied to the grown-defect marker.
            long gcount = Long.parseLong(res.substring(res.indexOf(mark) + mark.length()).split("\n")[0].trim());
            result.SetNumberResult(gcount);
            return result;
        } else {
            return new Result(false);
        }
    }
    
    @Override
    public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException {
        throw new UnsupportedOperationException("Use SCSIVerifySectors instead");
    }
/*
SCSI Read Capacity
    
*/
    public Result ScsiReadCapacity() {
        CopyBuffer buffer = SCSIChannel().CopyBuffer();
        byte[] cdb = new byte[16];
        // A 16-byte CDB with the allocation length 32 in byte 13 alone, because bytes 10 to 12 of
        // the length are zero.
        cdb[0] = (byte)0x9e;
        cdb[1] = 0x10;
        int allocationLength = 32; //длина ответа
        cdb[10] = 0; cdb[11] = 0; cdb[12] = 0; 
        cdb[13] = (byte)allocationLength;
        byte pmi = 0;
        cdb[14] = pmi; /* 0 -> max_lba : last addressable lba block */

        Result result = ExecuteCommand(cdb, DataDirection.ddIn, allocationLength);
        
        // The response starts with the last addressable LBA as an 8-byte big-endian value. It is
        // read from the channel copy buffer that ExecuteCommand used; a failed command gives 0.
        byte[] maxLbaBytes = new byte[8];
        buffer.ByteBuffer().position(0);
        buffer.ByteBuffer().get(maxLbaBytes, 0, maxLbaBytes.length);
        
        long maxLba = result.OK() ? Helper.ConvertToLongMsb(maxLbaBytes) : 0;
        result.SetNumberResult(maxLba);
        return result;
    }

    public boolean SecurityEraseSupported() {
        return false;
    }
    
    /**
     * Below zero while the device is not open.
     */
    public int OpenedDeviceId() {
        return __OpenedDeviceID;
    }
    
    //значение берется из READ CAPACITY
    @Override
    public long SectorCount() {
        // Each call sends a new READ CAPACITY command to the device; the count is one more than
        // the last LBA, and 0 when the command fails.
        Result result = ScsiReadCapacity();
        // For a last LBA of 1,953,525,167, the count is 1,953,525,168.
        return result.OK() ? result.Number() + 1 : 0;
    }
    
    /*
    возвращает результат последней команды
    */
    public Result LastCommandResult() {
        return __LastOperationResult;
    }
    
    public boolean ReadUsingPassThroughCommand() {
        // Returns false as long as LBA48Supported returns true, as it does in this class.
        return !LBA48Supported();
    }
    
    public void ClearLastCommandResult() {
        // Replaces the stored result with a success, which LastCommandResult then returns until
        // the next CreateResult call.
        __LastOperationResult = new Result(true); 
    }
    
    void SetDiskLetters(String diskLetters) {
        __DeviceLetters = diskLetters;
    }
    
    public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, ByteBuffer buffer, int dataBufferSize, int timeout) {
        // Sends from offset 0 of the given buffer.
        return ExecuteCommand(cdb, dataDirection, buffer, dataBufferSize, 0, timeout);
    }
    
    //cdb, направление обмена, буфер с данными, размер данных от 0 до емкости буфера
    public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, ByteBuffer buffer, int dataBufferSize, int offset, int timeout) {
        // AtomicReference serves as an out parameter that ExecuteCmd fills with the elapsed
        // nanoseconds.
        AtomicReference<Long> commandTime = new AtomicReference<>(0L);
        
        // The flag is cleared in finally, so it also drops when ExecuteCmd or CreateResult throws.
        __IsBusy = true;
        try {
            byte[] cmdResult = ExecuteCmd(cdb, dataDirection, buffer, dataBufferSize, offset, timeout, commandTime);
            Result result = CreateResult(cdb, cmdResult, dataDirection, buffer, dataBufferSize, timeout, commandTime.get()); 
            return result;
        } finally {
            __IsBusy = false;
        }
    }
    
    /*
    Выполняет SCSI команду
    
    */
    protected synchronized byte[] ExecuteCmd(byte[] cdb, DataDirection dataDirection, ByteBuffer buffer, int dataBufferSize, int offset, int timeout, AtomicReference<Long> commandTime) {
        // dataBufferSize may range from 0 to the buffer capacity; 0 is used for commands that move
        // no data.
        if ((dataBufferSize < 0) || dataBufferSize > buffer.capacity()) {
            throw new IllegalArgumentException("dataBufferSize");
        }
        
        int deviceId = OpenDevice(); //получаем дескриптор открытого устройства
        int dataTransferFlag;
        
        if (dataDirection == DataDirection.ddIn) {
            dataTransferFlag = SCSI_DATA_FROM_DEVICE;
        } else if (dataDirection == DataDirection.ddOut) {
            dataTransferFlag = SCSI_DATA_TO_DEVICE;
        } else {
            dataTransferFlag = SCSI_DATA_NONE;
        }
        
        //засекаем и запускаем секундомер
        __StopWatch.reset();
        __StopWatch.start();
        
        byte[] cmdResult = Native.ExecuteCommand(deviceId, cdb, cdb.length, dataTransferFlag, buffer, dataBufferSize, offset, timeout);
        
        __StopWatch.stop();
        commandTime.set(__StopWatch.elapsed(TimeUnit.NANOSECONDS)); //запоминаем, сколько времени прошло с момента запуска команды
                    
        return cmdResult;
    }
    
    /*
    Выполняем команду, буфер данных берем из copy buffer этого канала
    */
    public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, int dataBufferSize, int timeout) {
        // Uses the channel copy buffer, so the next command that uses it overwrites its contents.
        return ExecuteCommand(cdb, dataDirection, SCSIChannel().CopyBuffer().ByteBuffer(), dataBufferSize, timeout);
    }
    
    public Result ExecuteCommand(byte[] cdb, int timeout) {
        if (cdb == null) {
            throw new IllegalArgumentException("cdb");
        }
        // The command moves no data and uses a size of 0.
        return ExecuteCommand(cdb, DataDirection.ddNone, 0, timeout);
    }
    
    public Result ExecuteCommand(byte[] cdb) {
        if (cdb == null) {
            throw new IllegalArgumentException("cdb");
        }
        return ExecuteCommand(cdb, DataDirection.ddNone, 0, 20000);
    }
    
    public Result ExecuteCommand(byte[] cdb, DataDirection dataDirection, int dataBufferSize) {
        return ExecuteCommand(cdb, dataDirection, dataBufferSize, 20000);
    }
    
    /*
    Обновляет идентификатор устройства и буквы диска
    */
    public void UpdateScsiData(int linuxDeviceId, String diskLetters) {        
        // Only the stored id and letters change; a handle that is already open stays in use until
        // CloseDevice.
        __OSDeviceId = linuxDeviceId;
        __DeviceLetters = diskLetters;
    }
    
    /*
    TRIM блока командой DATA SET MANAGEMENT: буфер из 64 диапазонов по 8 байт
    (6 байт LBA и 2 байта числа секторов)
    */
    public Result Trim(Block block) {
        if (block == null) {
            throw new IllegalArgumentException("block");
        }
        
        // Each pass fills one 512-byte buffer with up to 64 ranges of at most 65535 sectors each,
        // so one command covers up to 4,194,240 sectors; passes repeat until lba moves past
        // block.LastLBA().
        int MAX_TRIM_RANGE = 65535; //максимальное число секторов в одном диапазоне
        int BUFFER_SIZE = 512;
        int RANGE_COUNT = BUFFER_SIZE / 8;
        Result result = new Result(true);
        long lba = block.LBA();
        CopyBuffer buffer = new CopyBuffer(BUFFER_SIZE);
        
        buffer.SetStaticByteBufferType();
        
        buffer.ByteBuffer().position(0);
        
        long differenceBetweenLastLbaNewOne;
        long lbCountSector = 0;
        long totalTime = 0;
        
        while (lba <= block.LastLBA()) {
            buffer.ByteBuffer().position(0);
            // Zeroing all 64 entries means that entries after the last filled range have zero LBA
            // and zero count.
            for (int i = 0; i < RANGE_COUNT; i++) { //обнуляем 64 записи по 8 байт
                buffer.ByteBuffer().putLong(0L);
            }

            buffer.ByteBuffer().position(0);

            for (int rangeCounter = 0; rangeCounter < RANGE_COUNT; rangeCounter++) {
                // For example, LBA 0 to LastLBA 200000 gives three ranges of 65535 sectors and
                // then 200000 - 196605 + 1 = 3396 sectors. lba then becomes 200001, so both loops
                // end after one command.
                differenceBetweenLastLbaNewOne = block.LastLBA() - lba + 1;
                lbCountSector = (differenceBetweenLastLbaNewOne <= MAX_TRIM_RANGE)
                        ? differenceBetweenLastLbaNewOne : MAX_TRIM_RANGE;

                //LBA, от младшего байта к старшему
                buffer.ByteBuffer().put((byte)(lba & 0xff));
                buffer.ByteBuffer().put((byte)((lba >> 8) & 0xff));
                buffer.ByteBuffer().put((byte)((lba >> 16) & 0xff)); 
                buffer.ByteBuffer().put((byte)((lba >> 24) & 0xff));
                buffer.ByteBuffer().put((byte)((lba >> 32) & 0xff));
                buffer.ByteBuffer().put((byte)((lba >> 40) & 0xff));

                //число секторов
                buffer.ByteBuffer().put((byte)(lbCountSector & 0xff));
                buffer.ByteBuffer().put((byte)((lbCountSector >> 8) & 0xff));

                lba += lbCountSector;

                if (lba > block.LastLBA())
                    break;
            }

            byte[] cdb = SCSIChannel.Create48BitCommand(
                    ATACommands.DATA_SET_MANAGEMENT,
                    DataDirection.ddOut, //to device
                    true,
                    0, //Start LBA
                    1); //sector count

            // The abort check runs before each command, and an abort returns scsiAborted without
            // the time collected so far.
            if (IsAborted()) {
                return new Result(SCSIResult.scsiAborted);
            }

            cdb[4] = 1; //бит TRIM
            Result res = ExecuteCommand(cdb, DataDirection.ddOut, buffer.ByteBuffer(), BUFFER_SIZE, 20000);
            // The elapsed times of all commands are summed and set on the final result, so a
            // failing command's own time is replaced by the total.
            totalTime += res.ElapsedTime(TimeUnit.NANOSECONDS);
            if (!res.OK()) {
                result = res;
                break;
            }
        }
        
        result.SetElapsedTimeInNs(totalTime);
        return result;    
    }

    @Override
    public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout) {
        CopyBuffer buffer = SCSIChannel().CopyBuffer();
        byte[] cdb = new byte[16];
        // A 16-byte CDB with the LBA big-endian in bytes 2 to 9 and the count big-endian in bytes
        // 10 to 13, so a count of 256 gives 0x00 0x00 0x01 0x00. sectorCount is a short, so a
        // negative value is sign-extended and fills bytes 10 and 11 with 0xFF.
        cdb[0] = (byte)0x8f;
        cdb[2] = (byte)((LBA >> 56) & 0xff);
        cdb[3] = (byte)((LBA >> 48) & 0xff);
        cdb[4] = (byte)((LBA >> 40) & 0xff);
        cdb[5] = (byte)((LBA >> 32) & 0xff);
        cdb[6] = (byte)((LBA >> 24) & 0xff);
        cdb[7] = (byte)((LBA >> 16) & 0xff);
        cdb[8] = (byte)((LBA >> 8) & 0xff);
        cdb[9] = (byte)(LBA & 0xff);
            
        //число секторов
        cdb[10] = (byte)((sectorCount >> 24) & 0xff);
        cdb[11] = (byte)((sectorCount >> 16) & 0xff);
        cdb[12] = (byte)((sectorCount >> 8) & 0xff);
        cdb[13] = (byte)(sectorCount & 0xff);
        cdb[14] = 0;
            
        // No data moves, so the size is 0 on the copy buffer; the Result is then converted to the
        // ATA result type that the overridden method returns.
        Result res = ExecuteCommand(cdb, DataDirection.ddNone, buffer.ByteBuffer(), 0, timeout);

        ATAResultWithData result = Helper.ConvertToATAResultWithData(res);
        return result;
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String GetInformationId() {
        // For example, OS device id 3 gives "SCSI 3".
        return "SCSI " + Integer.toString(__OSDeviceId);        
    }

    protected Result StartStopUnit(boolean startDevice) {
        // A start is refused without sending anything when the identify data is missing, is not
        // 512 bytes long, or reports a locked disk; a stop skips this check.
        if (startDevice) {
            //сначала проверяем, не заблокирован ли диск
            if ((this.IdentifyData() == null) ||
                (IdentifyData().length != 512) ||
                Helper.IsDiskLocked(IdentifyData())
            ) {
                return new Result(SCSIResult.scsiAborted);
            }
        }

        byte immed = 1; //do not wait for activation to complete
        byte start = (byte)(startDevice ? 1 : 0); //1 - активировать устройство
        byte control = 0;
        
        byte[] cdb = new byte[6];

        //opcode for SCSI START STOP UNIT
        cdb[0] = 0x1b;

        //IMMED
        cdb[1] = immed;

        //бит START
        cdb[4] = start;

        cdb[5] = control;

        Result result = ExecuteCommand(cdb, 20000);
        
        return result;
    }
    
    public Result SpinDown() {
        return StartStopUnit(false);
    }
    
    public Result SpinUp() {
        return StartStopUnit(true);
    }
    
    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
        // The sector size passed to the native read is 512 bytes.
        return DalmeTix.Native.ScsiRead(buffer, deviceId, LBA48Supported, LBA, LBCount, 512);
    }
    
    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
        return DalmeTix.Native.ScsiWrite(deviceId, LBA48Supported, buffer, LBA, LBCount, 512);
    }

    /**
     * The disk's own read command: it reads into the channel copy buffer.
     */
    @Override
    public ReadSectorsCommand CreateReadSectorsCommand(boolean useAtaDiskMode, long LBA, int LBCount, IOMode mode, int timeout, boolean useReadLong, int allocationCount) {
        SCSIReadSectorsCommand command = new SCSIReadSectorsCommand(SCSIChannel().CopyBuffer(), this);
        command.Set(LBA, LBCount, mode, timeout, useReadLong);
        return command;
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        // The write command receives the caller's copy buffer, whereas the read factory always
        // uses the channel copy buffer.
        return new SCSIWriteSectorsCommand(this, copyBuffer, LBA, LBCount, timeout);
    }

    @Override
    public boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command) {
        // Tells whether a command is of the SCSI type that this disk's factory builds.
        return command instanceof SCSIReadSectorsCommand;
    }
    
    @Override
    public boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command) {
        return command instanceof SCSIWriteSectorsCommand;
    }
    
}
