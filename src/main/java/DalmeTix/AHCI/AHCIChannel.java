/*
 * Drives one AHCI SATA port through native calls and emulates IDE register access on top of it.
 * Direct RunFis calls reach the private RunFis, and so do WriteB writes to ir7, which turn the
 * accumulated registers into a 20-byte Register Host-to-Device FIS. That RunFis validates the call
 * and checks write protection and abort. Then, under the command lock, it passes the FIS and a
 * direct buffer to ExecuteFis. ProcessFisResult refines errors from PortState and, for
 * non-read/write commands, copies the device FIS into shadow registers that ReadB returns. WaitRDY
 * and IdentifyDevice add recovery steps: engine restarts, hard resets and a Linux SCSI rescan.
 */
package DalmeTix.AHCI;

import DalmeTix.AHCI.FIS.PIOSetupFis;
import DalmeTix.AHCI.FIS.ReceivedFis;
import DalmeTix.AHCI.FIS.RegisterDevice2HostFis;
import DalmeTix.AHCI.FIS.RegisterHost2DeviceFis;
import DalmeTix.ATACommands;
import DalmeTix.ATADevice;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.ATAUnknownDevice;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.HDDChannel;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Helper;
import Common.Pools.ByteArrayPool;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class AHCIChannel extends HDDChannel
{
    /**
     * Direction codes passed to Native.ExecuteFis; ExecuteFis rejects any other value through its
     * precondition.
     */
    private static final byte READ_DIRECTION = 0;
    private static final byte WRITE_DIRECTION = 1;

    /**
     * Value of the C bit for CreateFis: 1 sets bit 7 of byte 1 and places the command in byte 2, 0
     * clears the bit and moves the command to byte 15.
     */
    private static final byte COMMAND_FIS = 1;
    private static final byte CONTROL_FIS = 0;

    /**
     * Length in bytes of every FIS built here, and the size requested from the byte array pool for
     * each one.
     */
    private static final int REGISTER_FIS_SIZE = 20;
    private static final byte REGISTER_HOST_TO_DEVICE_FIS_TYPE = 0x27;

    /**
     * Timeout in milliseconds used by RunFis(byte), the only overload without a timeout argument.
     */
    private static final int TIMEOUT = 10000;
    /**
     * Minimum age in milliseconds before GetStatusForMonitor replaces the sticky status and error
     * bits with live values.
     */
    private static final int GET_STATUS_MONITOR_INTERVAL = 300;
    /**
     * IdentifyDevice pauses 1.5 s first when power was switched on less than this many
     * milliseconds ago.
     */
    private static final int POWER_ON_TIME_LIMIT = 8000;

    /**
     * Shell command that asks Linux to rescan the SCSI host whose number equals this channel's
     * index; the three dashes are wildcards for channel, target and LUN.
     */
    private static final String REGISTER_COMMAND_TEMPLATE = "echo - - - > /sys/class/scsi_host/host%d/scan";

    /**
     * Registers collected by WriteB until a write to ir7 runs them; replaced by a fresh instance
     * after each command.
     */
    private ATARegisters __AtaAccumulator;
    /**
     * Cached port registers, refreshed only by explicit Update calls, so values read between
     * updates can be stale.
     */
    private final PortState __PortState;
    private final ByteArrayPool __ByteArrayPool;

    private final ByteBuffer __CommandFisBuffer;
    /**
     * Receives the 256-byte received-FIS area from Native.ReceiveFisWithData; parsed into a
     * ReceivedFis by ReceiveFisWithData.
     */
    private final ByteBuffer __ReceivedFisBuffer;
    /**
     * 2097152-byte staging buffer shared by all commands under the command lock: byte-array write
     * data is copied in, and reads without a caller buffer land here; its size matches the upper
     * bound RunFis accepts.
     */
    private final ByteBuffer __ATACommandBuffer;

    /**
     * __StopWatch times each ExecuteFis call in nanoseconds; __WaitWatch bounds the polling loop
     * of WaitCommandCompletion.
     */
    private final Stopwatch __StopWatch;
    private final Stopwatch __WaitWatch;
    /**
     * Wall-clock milliseconds of the last power-on; 0 until OnPowerChange(true) runs, so the
     * settle pause in IdentifyDevice is skipped before then.
     */
    private volatile long __LastPowerOnTime;

    private final byte __GPIOIndex;
    /**
     * __IsFirstIdentify makes only the first IdentifyDevice call begin with a hard reset;
     * __IsFirstIdentifyAfterPowerOn, set on power-on and cleared by IdentifyDevice, arms the
     * rescan-and-reset step in WaitRDY.
     */
    private volatile boolean __IsFirstIdentify;
    private volatile boolean __IsFirstIdentifyAfterPowerOn;
    /**
     * True while HardReset runs; ExecuteFis then waits an extra second after its native call.
     */
    private volatile boolean __IsResetting;
    /**
     * Mirror of the interrupt setting last sent to the native layer; false at construction, so the
     * constructor's SwitchPortInterrupts(true) does reach the port.
     */
    private volatile boolean __InterruptsEnabled;

    // данные из FIS от устройства для shadow регистров
    private byte __DeviceRegister;
    private byte __Lba0Register;
    private byte __Lba1Register;
    private byte __Lba2Register;
    private byte __Lba3Register;
    private byte __Lba4Register;
    private byte __Lba5Register;
    private byte __CountLowRegister;
    private byte __CountHighRegister;
    /**
     * Filled only from a PIO Setup FIS; ReadB does not return it.
     */
    private byte __EndStatusRegister;

    /**
     * Both indices must lie in 0..3. The port has a single device slot at the master location,
     * starting as an unknown device. A __LastMonitorStatusUpdateTime of 0 makes the first
     * GetStatusForMonitor call reset the sticky bits.
     */
    public AHCIChannel(AHCIController controller, byte gpioIndex, byte realIndex)
    {
        super(controller, PortCommutation.SATA, realIndex);
        Preconditions.checkArgument(realIndex >= 0 && realIndex < 4);
        Preconditions.checkArgument(gpioIndex >= 0 && gpioIndex < 4);

        __Devices = new ATADevice[]
            {
                new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0),
            };

        __GPIOIndex = gpioIndex;
        __LastMonitorStatusUpdateTime = 0;
        __ByteArrayPool = new ByteArrayPool();
        __AtaAccumulator = new ATARegisters();
        __PortState = new PortState(this);
        __ReceivedFisBuffer = ByteBuffer.allocateDirect(256);
        __CommandFisBuffer = ByteBuffer.allocateDirect(REGISTER_FIS_SIZE);
        __ATACommandBuffer = ByteBuffer.allocateDirect(2097152);
        __StopWatch = Stopwatch.createStarted();
        __WaitWatch = Stopwatch.createStarted();
        __IsFirstIdentify = true;
        __LastPowerOnTime = 0;
        SwitchPortInterrupts(true);
    }

    /**
     * Runs the Linux SCSI host rescan for host number __Index through the shell; WaitRDY uses it
     * when a freshly powered device stays unready.
     */
    private void RegisterInLinux()
    {
        String rescan = String.format(REGISTER_COMMAND_TEMPLATE, __Index);
        Helper.RunShellCommand(rescan);
    }

    /**
     * Compares attachment before and after the refresh; only the attached-to-detached transition
     * triggers SwitchPortInterrupts(true), which does nothing if interrupts are already on.
     */
    private void UpdateStateAndSwitchInterruptsIfNeeded()
    {
        // обновление состояния и переключение линий прерываний, если для устройства были установлены прерывания и его отцепили
        boolean isAttachedBefore = IsDeviceAttached();
        __PortState.Update();
        boolean isAttachedNow = IsDeviceAttached();
        if (isAttachedBefore && !isAttachedNow)
            SwitchPortInterrupts(true);
    }

    private void LogState(String prefix)
    {
        AtolaLogger.Write(String.format("[%d] %s : %s", __Index, prefix, __PortState.toString()));
    }

    /**
     * The channel counts as unusable when the status byte reads 0, the previous command has not
     * completed, or the command engine is stopped; ExecuteFis, WaitRDY and IdentifyDevice use this
     * to decide on engine starts or restarts.
     */
    private boolean IsInvalidChannelState()
    {
        return (__PortState.StatusByte() == 0 || !__PortState.IsCommandCompleted() || !__PortState.CommandEngineStarted());
    }

    /**
     * Stops and restarts the command engine with a 5 ms pause after each step, then refreshes the
     * port state so callers see the status after the restart.
     */
    private synchronized void RestartCommandEngine()
    {
        Native.StopCommandEngine(__Index);
        Helper.ThreadSleep(5L);
        Native.StartCommandEngine(__Index);
        Helper.ThreadSleep(5L);
        __PortState.Update();
    }

    /**
     * Maps the native ExecuteFis return: -1 to -4 are error codes, and any other value, such as a
     * transferred byte count of 4096, means success.
     */
    private ATAResult ConvertToAtaResult(int fisResult)
    {
        if (fisResult == -1)
            return ATAResult.ataERR;
        if (fisResult == -2)
            return ATAResult.ataUserAborted;
        if (fisResult == -3)
            return ATAResult.ataDRQTimeout;
        if (fisResult == -4)
            return ATAResult.ataRDYTimeout;

        return ATAResult.ataOk;
    }

    /**
     * Data length for commands built from the register accumulator: 512 bytes when ir7 is 0xB0
     * with feature 0xD0, or when ir7 is 0xF4; every other command gets 0 and runs without data.
     */
    private int SetTransferSizeDependingOnCommand(ATARegisters command)
    {
        int transferSize = 0;
        byte commandCode = command.Get(IDERegister.ir7);
        byte featureCode = command.Get(IDERegister.ir1);

        if (commandCode == (byte)0xB0 && featureCode == (byte)0xD0)
            transferSize = 512;
        else if (commandCode == (byte)0xF4)
            transferSize = 512;

        return transferSize;
    }

    // принимаем код команды и выполняем накопленные регистры
    private ATAResultWithData ProcessATAAccumulator(byte command)
    {
        __AtaAccumulator.Set(IDERegister.ir7, command);
        int feature = Helper.ToUByte(__AtaAccumulator.Get(IDERegister.ir1));
        DataDirection direction = ATACommands.DetermineDirection(command, feature);
        int transferSize = SetTransferSizeDependingOnCommand(__AtaAccumulator);
        byte[] buffer = new byte[512];

        ATAResultWithData result = ProcessATACommand(__AtaAccumulator, buffer, direction, 20000, transferSize);

        return result;
    }

    /**
     * Copies the device's answer into the shadow register fields and into the result. The register
     * FIS is used when its type byte is 0x34; otherwise, for a command with data, a PIO Setup FIS
     * of type 0x5F is used and also supplies the end status. If neither applies, the fields keep
     * the previous command's values.
     */
    private void SetDataFromReceivedFis(ATAResultWithData result, ReceivedFis receivedFis, DataDirection direction)
    {
        PIOSetupFis pioSetup = receivedFis.PioSetupFis();
        RegisterDevice2HostFis registerFis = receivedFis.RegisterFis();

        if (registerFis.FisType() == 0x34)
        {
            long lba = Helper.ConvertByteParamsToLong(new byte[]{registerFis.Lba0(), registerFis.Lba1(), registerFis.Lba2(), registerFis.Lba3(), registerFis.Lba4(), registerFis.Lba5()});
            int sectorCount = Helper.ConvertByteParamsToInt(new byte[]{registerFis.CountLow(), registerFis.CountHigh()});
            __DeviceRegister = registerFis.Device();
            __Lba0Register = registerFis.Lba0();
            __Lba1Register = registerFis.Lba1();
            __Lba2Register = registerFis.Lba2();
            __Lba3Register = registerFis.Lba3();
            __Lba4Register = registerFis.Lba4();
            __Lba5Register = registerFis.Lba5();
            __CountLowRegister = registerFis.CountLow();
            __CountHighRegister = registerFis.CountHigh();

            result.SetShadowRegisters(0, lba, sectorCount, registerFis.Device());
        }
        else if (direction != DataDirection.ddNone && pioSetup.FisType() == 0x5F)
        {
            long lba = Helper.ConvertByteParamsToLong(new byte[]{pioSetup.Lba0(), pioSetup.Lba1(), pioSetup.Lba2(), pioSetup.Lba3(), pioSetup.Lba4(), pioSetup.Lba5()});
            int sectorCount = Helper.ConvertByteParamsToInt(new byte[]{pioSetup.CountLow(), pioSetup.CountHigh()});
            __DeviceRegister = pioSetup.Device();
            __Lba0Register = pioSetup.Lba0();
            __Lba1Register = pioSetup.Lba1();
            __Lba2Register = pioSetup.Lba2();
            __Lba3Register = pioSetup.Lba3();
            __Lba4Register = pioSetup.Lba4();
            __Lba5Register = pioSetup.Lba5();
            __CountLowRegister = pioSetup.CountLow();
            __CountHighRegister = pioSetup.CountHigh();
            __EndStatusRegister = pioSetup.EndStatus();

            result.SetShadowRegisters(0, lba, sectorCount, pioSetup.Device());
        }
    }
    //----------------------------------------------------------------------------------------------

    private int DefaultTransferSize(int sectorCount)
    {
        return sectorCount * 512;
    }

    /**
     * Builds a command FIS from legacy registers. Without high registers the LBA is read as
     * 28-bit; with them, the 48-bit LBA is assembled and the high registers supply bits 8-15 of
     * the feature and the sector count.
     */
    private RegisterHost2DeviceFis CreateFis(ATARegisters lowRegisters, ATARegisters highRegisters)
    {
        byte command = lowRegisters.Get(IDERegister.ir7);
        int feature = Helper.ToUByte(lowRegisters.Get(IDERegister.ir1));
        int lbCount = Helper.ToUByte(lowRegisters.Get(IDERegister.ir2));
        long lba;

        if (highRegisters == null)
            lba = GetLBA28FromRegisters(lowRegisters);
        else
        {
            lba = GetLBA48FromRegisters(lowRegisters, highRegisters);
            // The mask drops the byte's sign extension: a high feature of 0x80 becomes 0x8000, and
            // with a low feature of 0x02 the result is 0x8002.
            feature = feature | ((highRegisters.Get(IDERegister.ir1) << 8) & 0xFF00);
            lbCount = lbCount | ((highRegisters.Get(IDERegister.ir2) << 8) & 0xFF00);
        }

        // Device and control are taken unchanged from ir6 and irAlt; for LBA28 commands CreateFis
        // later ORs LBA bits 24 and up into the device byte.
        byte device = lowRegisters.Get(IDERegister.ir6);
        byte control = lowRegisters.Get(IDERegister.irAlt);

        // для устройства (COMMAND_FIS)
        RegisterHost2DeviceFis fis = CreateFis(COMMAND_FIS, command, feature, lba, lbCount, device, control);

        return fis;
    }

    /**
     * Runs one FIS natively and returns the status, the elapsed nanoseconds and the transferred
     * bytes. Any throwable is logged and reported as ataERR with zero time. The finally block
     * starts the command engine whenever the port is left in an invalid state, including after an
     * exception.
     */
    private ATAResultWithData ExecuteFis(RegisterHost2DeviceFis fis, byte fisDirection, ByteBuffer buffer, long offset, int transferSize, int timeout, boolean unknownTransferSize)
    {
        Preconditions.checkArgument(fisDirection == READ_DIRECTION || fisDirection == WRITE_DIRECTION);

        ATAResultWithData result;

        try
        {
            // DMA commands run with port interrupts on and all others with them off; an unknown
            // transfer size is refused for DMA before the interrupt setting changes.
            boolean switchInterrupts = ATACommands.IsDma(fis.Command());

            if (switchInterrupts && unknownTransferSize)
                throw new UnsupportedOperationException("Cannot process dma command with unknown transfer size");

            SwitchPortInterrupts(switchInterrupts);

            __StopWatch.reset();
            __StopWatch.start();
            // With an unknown size the native layer is allowed the whole 2097152-byte buffer;
            // otherwise exactly transferSize bytes. A non-negative return is kept as the
            // transferred byte count.
            int fisResult = Native.ExecuteFis(__Index, fis.Array(), fisDirection, buffer, offset, unknownTransferSize ? 2097152 : transferSize, timeout);
            int transferredBytes = fisResult;
            ATAResult waitResult = ConvertToAtaResult(fisResult);

            // The engine is restarted only for a failed command whose refreshed port state shows
            // the error bit without the busy bit.
            __PortState.Update();
            WaitASecondIfResetting();

            if (waitResult != ATAResult.ataOk && !__PortState.IsBusyStatus() && __PortState.IsErrorStatus())
                RestartCommandEngine();

            __StopWatch.stop();
            long commandTime = __StopWatch.elapsed(TimeUnit.NANOSECONDS);

            // The FIS bytes came from the pool in CreateFis and are handed back once the native
            // call has returned.
            __ByteArrayPool.Free(fis.Array());

            // Byte counting applies only to successful commands that move data.
            if (waitResult == ATAResult.ataOk && (transferSize > 0 || unknownTransferSize))
            {
                // получение размера передачи без прерываний
                if (!__InterruptsEnabled)
                {
                    transferredBytes = Native.LastTransferredByteCount(__Index);
                }

                // A known-size transfer that moved fewer bytes than requested fails: 2048 of 4096
                // bytes gives ataERR while the reported count stays 2048.
                if (!unknownTransferSize && transferredBytes < transferSize)
                {
                    waitResult = ATAResult.ataERR;
                }
                else if (fisDirection == READ_DIRECTION && unknownTransferSize)
                {
                    // For reads of unknown length, only the bytes actually received are fetched
                    // into the buffer at the given offset.
                    Native.ReceivedData(__Index, buffer, offset, unknownTransferSize ? transferredBytes : transferSize);
                }
            }

            result = new ATAResultWithData(waitResult, commandTime, transferredBytes);
        }
        catch (Throwable e)
        {
            AtolaLogger.Write(e);

            result = new ATAResultWithData(ATAResult.ataERR, 0L);
        }
        finally
        {
            if (IsInvalidChannelState())
                Native.StartCommandEngine(__Index);
        }

        return result;
    }

    /**
     * Gives a HardReset running on another thread a second to progress before ExecuteFis decides
     * whether to restart the engine.
     */
    private void WaitASecondIfResetting()
    {
        if (__IsResetting)
            Helper.ThreadSleep(1000L);
    }

    /**
     * Lays out a Register Host-to-Device FIS in a pooled array: bytes 4-6 and 8-10 hold the LBA
     * from low to high, 3 and 11 the feature, 12-13 the count. Example: lba 0x0ABCDEF0 gives F0 DE
     * BC in bytes 4-6 and 0A 00 00 in bytes 8-10, and for an LBA28 command with device 0xE0, byte
     * 7 becomes 0xEA.
     */
    private RegisterHost2DeviceFis CreateFis(byte cBit, byte command, int feature, long lba, int lbCount, byte device, byte control)
    {
        boolean isLba28 = ATACommands.IsLba28(command);

        // получаем из пула
        byte[] fis = __ByteArrayPool.Allocate(REGISTER_FIS_SIZE);

        fis[0] = REGISTER_HOST_TO_DEVICE_FIS_TYPE;
        fis[1] = (byte)(cBit << 7);
        fis[2] = cBit > 0 ? command : (byte)0;
        fis[3] = (byte)(feature & 0xFF);
        fis[4] = (byte)(lba & 0xFF);
        fis[5] = (byte)((lba >> 8) & 0xFF);
        fis[6] = (byte)((lba >> 16) & 0xFF);
        fis[7] = device;
        if (isLba28)
            fis[7] |= ((lba >> 24) & 0xFF);
        fis[8] = (byte)((lba >> 24) & 0xFF);
        fis[9] = (byte)((lba >> 32) & 0xFF);
        fis[10] = (byte)((lba >> 40) & 0xFF);
        fis[11] = (byte)((feature >> 8) & 0xFF);
        fis[12] = (byte)(lbCount & 0xFF);
        fis[13] = (byte)((lbCount >> 8) & 0xFF);
        fis[14] = control;
        fis[15] = cBit == 0 ? command : (byte)0;

        // Bytes 16-19 are zeroed explicitly, so the FIS never depends on what the pooled array
        // held before.
        for (int i = 16; i < REGISTER_FIS_SIZE; i++)
            fis[i] = 0;

        RegisterHost2DeviceFis result = new RegisterHost2DeviceFis(fis);

        return result;
    }
    /**
     * Uses device byte 0xE0 and control 0; every public RunFis overload builds its FIS here with
     * feature 0.
     */
    private RegisterHost2DeviceFis CreateCommandFis(byte command, int feature, long lba, int lbCount)
    {
        return CreateFis(COMMAND_FIS, command, feature, lba, lbCount, (byte)0xE0, (byte)0);
    }
    //----------------------------------------------------------------------------------------------

    private ATAResultWithData RunFis(RegisterHost2DeviceFis fis, DataDirection direction, byte[] parByteData, ByteBuffer parByteBuffer, long offset, int transferSize, int timeout)
    {
        // Known-size form: the trailing false keeps the exact transfer length checks in
        // ExecuteFis.
        return RunFis(fis, direction, parByteData, parByteBuffer, offset, transferSize, timeout, false);
    }

    /**
     * Validates the call, then runs the FIS under the command lock. The size must be 0 to 2097152
     * bytes, and a zero size requires no data direction unless the size is unknown. Data may come
     * from a byte array or a direct ByteBuffer, not both. Write protection and a pending abort are
     * checked before the lock and end the call without touching the port; the abort flag is
     * cleared as it returns.
     */
    private ATAResultWithData RunFis(RegisterHost2DeviceFis fis, DataDirection direction, byte[] parByteData, ByteBuffer parByteBuffer, long offset, int transferSize, int timeout, boolean unknownTransferSize)
    {
        Preconditions.checkNotNull(fis);
        Preconditions.checkArgument(timeout > 0);
        Preconditions.checkArgument(offset >= 0);
        Preconditions.checkArgument(transferSize >= 0 && transferSize <= 2097152);

        if (transferSize <= 0 && !unknownTransferSize)
            Preconditions.checkArgument(direction == DataDirection.ddNone);
        else
        {
            Preconditions.checkArgument(direction != DataDirection.ddNone);
            if (direction == DataDirection.ddOut)
                Preconditions.checkArgument(parByteData != null || parByteBuffer != null);

            if (parByteData != null && parByteBuffer != null)
                throw new IllegalArgumentException("data != null && dataBuffer != null");

            if (parByteData != null)
                Preconditions.checkArgument(parByteData.length >= transferSize);
            else if (parByteBuffer != null)
            {
                Preconditions.checkArgument(parByteBuffer.isDirect());
                Preconditions.checkArgument(parByteBuffer.capacity() >= transferSize);
            }
        }

        if (IsWriteProtectionBlock(fis, direction))
        {
            return new ATAResultWithData(ATAResult.ataERR, 0L);
        }

        ByteBuffer buffer = parByteBuffer;

        if (__IsAborted)
        {
            CancelAbortCurrentOperation();
            return new ATAResultWithData(ATAResult.ataUserAborted, 0L);
        }

        // All use of the shared staging buffer and the native port stays inside this lock.
        synchronized (CommandLock())
        {
            byte fisDirection = READ_DIRECTION;

            // Writes from a byte array are staged into the direct buffer from position 0; reads
            // without a caller buffer target the same buffer and are copied out in
            // ProcessFisResult.
            if (direction == DataDirection.ddOut)
            {
                fisDirection = WRITE_DIRECTION;

                if (parByteData != null)
                {
                    __ATACommandBuffer.rewind();
                    __ATACommandBuffer.put(parByteData);
                    buffer = __ATACommandBuffer;
                }
                else
                {
                    buffer = parByteBuffer;
                }
            }
            else if (direction == DataDirection.ddIn && parByteBuffer == null)
                buffer = __ATACommandBuffer;

            ATAResultWithData result = ExecuteFis(fis, fisDirection, buffer, offset, transferSize, timeout, unknownTransferSize);

            // For an unknown size, the amount copied back is the result's SectorInfo value instead
            // of the requested size.
            ATAResultWithData processResult = ProcessFisResult(result, direction, parByteData, parByteBuffer, unknownTransferSize ? (int)result.SectorInfo() : transferSize, fis.Command());

            return processResult;
        }
    }

    /**
     * On success, a read into the staging buffer yields its first transferSize bytes as result
     * data, also copied into the caller's array as far as it fits. On failure the error is refined
     * from port state. For commands that are not reads or writes, the received FIS is then parsed
     * into the shadow registers.
     */
    private ATAResultWithData ProcessFisResult(ATAResultWithData result, DataDirection direction, byte[] parByteData, ByteBuffer parByteBuffer, int transferSize, byte command)
    {
        ATAResult waitResult = result.Result();
        byte[] resData = null;

        // Success also requires the port's error bit to be clear after the command.
        if (waitResult == ATAResult.ataOk && !__PortState.IsErrorStatus())
        {
            if (direction == DataDirection.ddIn && parByteBuffer == null)
            {
                __ATACommandBuffer.rewind();
                resData = Helper.GetBytesFromByteBuffer(__ATACommandBuffer, transferSize);
                // The caller's array also receives the data, as much as it holds; resData is
                // returned either way.
                if (parByteData != null)
                    System.arraycopy(resData, 0, parByteData, 0, Math.min(resData.length, parByteData.length));
            }
        }
        else
        {
            // Check if device connection was lost
            if (!IsDeviceAttached())
                return result;

            // A pending data request is checked before the two interrupt-status bits; if none of
            // the three match, the earlier result stands.
            if (__PortState.IsDREQStatus())
            {
                waitResult = ATAResult.ataDRQTimeout;
            }
            else if (__PortState.CheckInterruptStatus(0x40000000))
                waitResult = ATAResult.ataERR;
            else if (__PortState.CheckInterruptStatus(PortState.PX_IS_OFS))
                waitResult = ATAResult.ataERR;
        }

        // Keeps the native run's time and SectorInfo, replacing only the status and data.
        result = new ATAResultWithData(waitResult, result.Time(), result.SectorInfo(), resData);

        if (!ATACommands.IsReadWrite(command))
        {
            ReceivedFis receivedFis = ReceiveFisWithData();
            SetDataFromReceivedFis(result, receivedFis, direction);
        }

        return result;
    }
    //----------------------------------------------------------------------------------------------

    private boolean IsAnyReadCommand(RegisterHost2DeviceFis fis, DataDirection direction)
    {
        Preconditions.checkNotNull(fis);
        return IsAnyReadCommand(fis.Command(), fis.Feature(), direction, fis.LBA(), fis.SectorCount());
    }

    /**
     * Variant of ReceiveFisWithData that passes no buffer to the native call.
     */
    private void ReceiveFis()
    {
        Native.ReceiveFisWithData(__Index, null);
    }

    private ReceivedFis ReceiveFisWithData()
    {
        // Rewinds the buffer, lets the native layer fill it, then wraps a copy of all 256 bytes
        // for parsing.
        __ReceivedFisBuffer.rewind();

        Native.ReceiveFisWithData(__Index, __ReceivedFisBuffer);

        byte[] byteData = Helper.GetBytesFromByteBuffer(__ReceivedFisBuffer, 256);

        return new ReceivedFis(byteData);
    }

    private boolean IsFisExecuted(int expectedTransferSize)
    {
        // With interrupts on and data expected, the port must be ready with exactly the expected
        // byte count, or stopped with an error while not busy; otherwise readiness alone counts.
        if (expectedTransferSize > 0 && __InterruptsEnabled)
        {
            int transferedBytes = Native.LastTransferredByteCount(__Index);
            return (__PortState.IsReadyStatus() && transferedBytes == expectedTransferSize) ||
                   (__PortState.IsErrorStatus() && !__PortState.IsBusyStatus());
        }
        else
            return __PortState.IsReadyStatus();
    }

    /**
     * Polls the port until IsFisExecuted holds or the timeout in milliseconds passes, returning
     * early on user abort, detachment or data overflow. After the loop, a timeout outranks the
     * error bit, which outranks a pending data request.
     */
    private ATAResult WaitCommandCompletion(int timeout, int transferSize)
    {
        try
        {
            __WaitWatch.reset();
            __WaitWatch.start();

            __PortState.Update();

            while (!IsFisExecuted(transferSize) && (__WaitWatch.elapsed(TimeUnit.MILLISECONDS) < timeout))
            {
                __PortState.Update();

                // success
                if (IsFisExecuted(transferSize))
                {
                    break;
                }

                // user abort
                if (IsAborted())
                {
                    CancelAbortCurrentOperation();
                    return ATAResult.ataUserAborted;
                }

                if (!IsDeviceAttached())
                {
                    return ATAResult.ataERR;
                }

                if (__PortState.IsDataOverflow())
                {
                    return ATAResult.ataDRQTimeout;
                }

                Helper.ThreadSleep(0L, 100000);
            }
        }
        finally
        {
            __WaitWatch.stop();
        }

        if (__WaitWatch.elapsed(TimeUnit.MILLISECONDS) >= timeout)
            return ATAResult.ataRDYTimeout;
        if (__PortState.IsErrorStatus())
            return ATAResult.ataERR;
        if (__PortState.IsDREQStatus())
            return ATAResult.ataDRQTimeout;

        return ATAResult.ataOk;
    }


    /**
     * Issues a native soft reset and waits 200 ms for the device.
     */
    private void SoftReset()
    {
        Native.SoftReset(__Index);
        Helper.ThreadSleep(200L);
    }
    //----------------------------------------------------------------------------------------------

    public ATAResultWithData RunFis(byte command)
    {
        // Non-data command with zero LBA and count and the default timeout.
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, 0, 0);

        return RunFis(fis, DataDirection.ddNone, null, null, 0, 0, TIMEOUT);
    }

    public ATAResultWithData RunFis(byte command, long lba, int sectorCount, int timeout)
    {
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);

        return RunFis(fis, DataDirection.ddNone, null, null, 0, 0, timeout);
    }

    public ATAResultWithData RunFisReadArray(byte command, long lba, int sectorCount, int timeout)
    {
        // Reads into the staging buffer; the bytes come back as the result's data, not through a
        // caller buffer.
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);
        int transferSize = DefaultTransferSize(sectorCount);

        return RunFis(fis, DataDirection.ddIn, null, null, 0, transferSize, timeout);
    }

    public ATAResultWithData RunFisRead(byte command, ByteBuffer byteBuffer, long lba, int sectorCount, int timeout)
    {
        // Reads into the caller's direct buffer at offset 0; ProcessFisResult leaves the result
        // data null in this case.
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);
        int transferSize = DefaultTransferSize(sectorCount);

        return RunFis(fis, DataDirection.ddIn, null, byteBuffer, 0, transferSize, timeout);
    }

    public ATAResultWithData RunFisRead(byte command, ByteBuffer byteBuffer, long lba, int sectorCount, long offset, int transferSize, int timeout)
    {
        // Takes an explicit offset and byte count, so the transfer need not equal sectorCount *
        // 512.
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);

        return RunFis(fis, DataDirection.ddIn, null, byteBuffer, offset, transferSize, timeout);
    }

    public ATAResultWithData RunFisWrite(byte command, byte[] byteData, long lba, int sectorCount, int timeout)
    {
        // The array is copied into the staging buffer first and must hold at least sectorCount *
        // 512 bytes.
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);
        int transferSize = DefaultTransferSize(sectorCount);

        return RunFis(fis, DataDirection.ddOut, byteData, null, 0, transferSize, timeout);
    }

    public ATAResultWithData RunFisWrite(byte command, ByteBuffer byteBuffer, long lba, int sectorCount, int timeout)
    {
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);
        int transferSize = DefaultTransferSize(sectorCount);

        return RunFis(fis, DataDirection.ddOut, null, byteBuffer, 0, transferSize, timeout);
    }

    public ATAResultWithData RunFisWrite(byte command, ByteBuffer byteBuffer, long lba, int sectorCount, long offset, int transferSize, int timeout)
    {
        RegisterHost2DeviceFis fis = CreateCommandFis(command, 0, lba, sectorCount);

        return RunFis(fis, DataDirection.ddOut, null, byteBuffer, offset, transferSize, timeout);
    }

    public ATAResult WaitReady(int timeout)
    {
        // Waits on the master device; a negative timeout is rejected here.
        Preconditions.checkArgument(timeout >= 0);
        return WaitRDY(ATADeviceLocation.dlMaster, timeout);
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public ATAResult WaitRDY(ATADeviceLocation location, int millis)
    {
        // Returns at once when the status is ready and the channel state is valid. Otherwise it
        // polls until the status is valid, not busy, ready with Drsc set, and the channel state is
        // valid. A 1 ms timer task advances __Counter as an approximate elapsed-milliseconds count
        // compared with millis.
        ATAStatus status = ReadStatusImmediate(location);

        if (status.IsReady() && !IsInvalidChannelState())
            return ATAResult.ataOk;

        // Holding the __Timer lock keeps another waiter on the same timer from resetting __Counter
        // during this wait.
        synchronized (__Timer)
        {
            __Counter = 0;
            final TimerTask timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    ++__Counter;
                }
            };

            // Runs every millisecond; the finally block cancels and purges it so no task outlives
            // the wait.
            __Timer.schedule(timerTask, 0, 1);

            boolean resetIssued = false;
            boolean restartMade = false;
            boolean puisActionsMade = false;

            try
            {
                // Engine starts may repeat. Each other step runs at most once per call, checked in
                // order: a hard reset on an all-zero port status when the budget exceeds 3000 ms;
                // an engine restart after about 5000 ms when a SATA error is latched; and, after
                // about 10000 ms on the first identify after power-on, a rescan with a hard reset.
                int RESET_TIMEOUT = 3000;

                while ((status.Busy || !status.Ready || !status.Drsc || !status.IsValid() || IsInvalidChannelState()))
                {
                    status = ReadStatusImmediate(location);
                    if (!__PortState.CommandEngineStarted())
                    {
                        Native.StartCommandEngine(__Index);
                        Helper.ThreadSleep(1L);
                    }
					else if (__PortState.IsZeroStatus() && millis > RESET_TIMEOUT && !resetIssued)
                    {
                        HardReset();
                        resetIssued = true;
                    }
                    else if (__Counter > 5000 && __PortState.SataError() > 0 && !restartMade)
                    {
                        RestartCommandEngine();

                        restartMade = true;
                    }
                    else if (__IsFirstIdentifyAfterPowerOn && __Counter > 10000 && !puisActionsMade)
                    {
                        RegisterInLinux();
                        HardReset();
                        puisActionsMade = true;

                        // The rescan extends the budget by 10 s, so a 15000 ms wait becomes 25000
                        // ms.
                        millis += 10 * 1000;
                    }
					
                    if (__Counter > millis)
                        break;

                    if (IsAborted())
                    {
                        CancelAbortCurrentOperation();
                        __Counter = 0;
                        return ATAResult.ataUserAborted;
                    }
                }
			
                // Reached either after the budget ran out or after the status became good; only
                // the former reports a timeout.
                if (__Counter > millis)
                    return ATAResult.ataRDYTimeout;
            }
            finally
            {
                timerTask.cancel();
                __Timer.purge();
            }
        }

        return ATAResult.ataOk;
    }

    @Override
    public byte ReadB(IDERegister reg)
    {
        // Refreshes port state first. The command and alternate status registers both return the
        // live port status, and ir1 the port error byte. Count, the low three LBA bytes and device
        // come from the last captured device FIS; the remaining registers are not readable.
        UpdateStateAndSwitchInterruptsIfNeeded();

        if (reg == IDERegister.ir7 || reg == IDERegister.irAlt)
            return __PortState.StatusByte();

        if (reg == IDERegister.ir1)
            return __PortState.ErrorByte();

        if (reg == IDERegister.ir2)
            return __CountLowRegister;
        if (reg == IDERegister.ir3)
            return __Lba0Register;
        if (reg == IDERegister.ir4)
            return __Lba1Register;
        if (reg == IDERegister.ir5)
            return __Lba2Register;
        if (reg == IDERegister.ir6)
            return __DeviceRegister;

        throw new UnsupportedOperationException();
    }

    @Override
    public short ReadW(IDERegister reg, ATADeviceLocation location)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction, int timeout, int transferSize)
    {
        // 28-bit entry point: the same as ProcessATACommand48 with no high registers.
        return ProcessATACommand48(regs, null, data, direction, timeout, transferSize);
    }

    public ATAResultWithData ProcessATACommand48(ATARegisters regsLo, ATARegisters regsHi, byte[] data, DataDirection direction, int timeout, int transferSize)
    {
        // Writes need data and a positive size, and any array must cover transferSize bytes; the
        // FIS is then built from both register sets.
        Preconditions.checkNotNull(regsLo);
        Preconditions.checkNotNull(direction);
        Preconditions.checkArgument(timeout >= 0);
        Preconditions.checkArgument(transferSize >= 0);

        if (direction == DataDirection.ddOut)
        {
            Preconditions.checkArgument(data != null);
            Preconditions.checkArgument(transferSize > 0);
        }

        if (data != null)
            Preconditions.checkArgument(data.length >= transferSize);

        RegisterHost2DeviceFis fis = CreateFis(regsLo, regsHi);

        return RunFis(fis, direction, data, null, 0, transferSize, timeout);
    }

    @Override
    public ATAResultWithData ProcessATACommandWithUnknownTransferSize(ATARegisters regs, byte[] data, DataDirection direction, int timeout)
    {
        // For writes the array length becomes the size; for reads 0 is passed and the unknown-size
        // flag lets the native layer use the whole staging buffer. ExecuteFis refuses DMA commands
        // in this mode.
        Preconditions.checkNotNull(regs);
        Preconditions.checkNotNull(direction);
        Preconditions.checkArgument(timeout >= 0);

        if (data != null)
            Preconditions.checkArgument(data.length >= 0);

        RegisterHost2DeviceFis fis = CreateFis(regs, null);

        return RunFis(fis, direction, data, null, 0, direction == DataDirection.ddOut ? data.length : 0, timeout, true);
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public void WriteB(IDERegister reg, byte value)
    {
        if (reg == IDERegister.ir7) // запись в регистр команд запускает накопленную команду
        {
            ProcessATAAccumulator(value);
            // A fresh accumulator keeps register values of one command from carrying into the
            // next.
            __AtaAccumulator = new ATARegisters();
        }
        else
            __AtaAccumulator.Set(reg, value);
    }

    @Override
    public void WriteW(IDERegister reg, short value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int WriteSectorDirect(byte[] data)
    {
        throw new UnsupportedOperationException();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void Reset()
    {
        // A channel reset always means a hard reset, since the port has only the master device.
        Reset(ATADeviceLocation.dlMaster);
    }

    @Override
    public void HardReset()
    {
        // While this flag is set, ExecuteFis waits an extra second; the finally block clears it
        // even if a native call throws. Order: stop engine, wait 100 ms, hard reset, wait 50 ms,
        // start engine, re-enable interrupts and refresh state.
        __IsResetting = true;

        try
        {
            Native.StopCommandEngine(__Index);
            Helper.ThreadSleep(100L);
            Native.HardReset(__Index);
            Helper.ThreadSleep(50L);
            Native.StartCommandEngine(__Index);
            SwitchPortInterrupts(true);
            UpdateStateAndSwitchInterruptsIfNeeded();
        }
        finally
        {
            __IsResetting = false;
        }
    }

    @Override
    public synchronized void Reset(ATADeviceLocation location)
    {
        HardReset();
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        // Records the real status and error and ORs them into the sticky __LastStatus and
        // __LastError reported by GetStatusForMonitor; the returned status holds only the current
        // values.
        UpdateStateAndSwitchInterruptsIfNeeded();

        __LastRealStatus = __PortState.StatusByte();
        __LastRealError = __PortState.ErrorByte();

        __LastStatus |= __LastRealStatus;
        __LastError |= __LastRealError;

        return ATAStatus.Create(__LastRealStatus, __LastRealError);
    }

    @Override
    public boolean IsTarget()
    {
        // Index 0 is the only non-target port, and only that port goes through the
        // write-protection check.
        return __Index > 0;
    }

    public AHCIDisk AHCIDisk()
    {
        // Throws when the slot holds anything else, such as the initial unknown device.
        ATADevice device = __Devices[0];
        if (!(device instanceof AHCIDisk))
            throw new UnsupportedOperationException("!(device instanceof AHCIDisk)");

        return (AHCIDisk)device;
    }

    @Override
    public boolean IsDeviceAttached()
    {
        // Device present and Phy communication established value of 3 means both
        return (__PortState.SataStatus() & 3) == 3;
    }

    @Override
    public synchronized void InitChannel(ATADeviceLocation location)
    {
    }

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout)
    {
        // Within 8 s of power-on, a 1.5 s pause comes first. Only the very first call hard-resets
        // and identifies right away. Every later call starts from idsNotDetected and so always
        // takes the recovery path: a hard reset on a latched SATA error, otherwise an engine
        // restart if the channel is invalid or erroring, then up to two identify attempts 500 ms
        // apart.
        if (System.currentTimeMillis() - __LastPowerOnTime < POWER_ON_TIME_LIMIT)
        {
            Helper.ThreadSleep(1500L);
        }

        ATAIdentifyStatusWithData result = new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNotDetected, new byte[0]);

        if (__IsFirstIdentify)
        {
            __IsFirstIdentify = false;

            HardReset();
            Helper.ThreadSleep(1000L);
            result = super.IdentifyDevice(location, timeout);
        }

        // The WaitRDY rescan step stays armed only until the first identify after power-on.
        __IsFirstIdentifyAfterPowerOn = false;

        if (result.Status() != ATAIdentifyStatus.idsDiskDetected)
        {
            __PortState.Update();

            if (__PortState.SataError() > 0)
            {
                HardReset();
                Helper.ThreadSleep(600L);
            }
            else if (IsInvalidChannelState() || __PortState.IsErrorStatus())
            {
                RestartCommandEngine();
                Helper.ThreadSleep(100L);
            }

            result = super.IdentifyDevice(location, timeout);

            if (result.Status() != ATAIdentifyStatus.idsDiskDetected)
            {
                Helper.ThreadSleep(500L);
                result = super.IdentifyDevice(location, timeout);
            }
        }

        // A non-DMA command during identify turns interrupts off in ExecuteFis, so they are
        // switched back on before returning.
        SwitchPortInterrupts(true);

        return result;
    }

    public void StopCommandEngine()
    {
        // Stops the engine and allows 100 ms; ExecuteFis and WaitRDY start it again when they find
        // it stopped.
        Native.StopCommandEngine(__Index);
        Helper.ThreadSleep(100L);
    }
    //----------------------------------------------------------------------------------------------

    public synchronized void OnPowerChange(boolean enabled)
    {
        // Only power-on is handled: it arms the post-power-on identify logic, stamps the time for
        // the settle pause and hard-resets the port; power-off does nothing here.
        if (enabled)
        {
            __IsFirstIdentifyAfterPowerOn = true;
            __LastPowerOnTime = System.currentTimeMillis();
            HardReset();
            SwitchPortInterrupts(true);
        }
    }

    public PortState State()
    {
        return __PortState;
    }

    @Override
    public ATAStatus GetStatusForMonitor(ATADeviceLocation location)
    {
        if (location == null)
            throw new IllegalArgumentException("location");

        // Sticky bits gathered by ReadStatusImmediate are replaced by live values at most once per
        // 300 ms, so a short-lived bit stays visible to a slower monitor. Example: a busy bit seen
        // 100 ms after the last replacement is still reported on a poll at 250 ms; the first poll
        // more than 300 ms after the replacement returns only live values.
        long currentTime = System.currentTimeMillis();

        ReadStatusImmediate(location);

        if (currentTime - __LastMonitorStatusUpdateTime > GET_STATUS_MONITOR_INTERVAL)
        {
            __LastMonitorStatusUpdateTime = currentTime;
            __LastStatus = __LastRealStatus;
            __LastError = __LastRealError;
        }

        return ATAStatus.Create(__LastStatus, __LastError);
    }

    public int GPIOIndex()
    {
        return __GPIOIndex;
    }

    @Override
    public void AbortCurrentOperation()
    {
        // The base flag is set before the native abort; CancelAbortCurrentOperation clears them in
        // the reverse order.
        super.AbortCurrentOperation();
        Native.AbortCurrentOperation(__Index);
    }

    @Override
    public void CancelAbortCurrentOperation()
    {
        Native.CancelAbortCurrentOperation(__Index);
        super.CancelAbortCurrentOperation();
    }

    public boolean IsWriteProtectionBlock(RegisterHost2DeviceFis fis, DataDirection direction)
    {
        // Blocks only on the non-target port while the GPIO write-protect source is active; the
        // inherited check then decides from command, feature, direction, LBA and count.
        if (!IsTarget() && GPIOMediator.Instance().IsWriteProtectedSource())
        {
            Preconditions.checkNotNull(fis);
            Preconditions.checkNotNull(direction);
            return IsWriteProtectionBlock(fis.Command(), fis.Feature(), direction, fis.LBA(), fis.SectorCount());
        }

        return false;
    }
    //----------------------------------------------------------------------------------------------

    public synchronized void SwitchPortInterrupts(boolean enable)
    {
        // Skips the native call when nothing changes; a real switch is followed by a 5 ms pause,
        // and synchronization keeps the flag in step with the port.
        if (enable == __InterruptsEnabled)
            return;

        Native.SwitchPortInterrupts(__Index, enable);
        __InterruptsEnabled = enable;
        Helper.ThreadSleep(5L);
    }
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean IsCommandRunning()
    {
        // A detached port never reports a running command, even if the cached busy bit is set.
        __PortState.Update();
        return IsDeviceAttached() && __PortState.IsBusyStatus();
    }
    //----------------------------------------------------------------------------------------------
}
