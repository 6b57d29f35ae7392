package DalmeTix;

import DalmeTix.Commands.WriteSectorsCommand;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.SCSIResultWithData;

import Hashing.ChecksumCollection;
import Hashing.HashType;

import com.google.common.base.Preconditions;

import org.bouncycastle.crypto.digests.EncodableDigest;
import org.bouncycastle.crypto.digests.GeneralDigest;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the blocks that a source disk hands to this target disk in disk-to-disk copy mode, one at
 * a time: the disk sets the command, marks it writing and notifies the monitor; the thread runs
 * the command, hashes and searches what it wrote, frees its share of the block's CopyBuffer (one
 * use per hash calculator, or one) and records the result with the disk. It is writing from
 * SetWritingNow until all of that is done.
 *
 * The hash calculators, one per hash type, take the data written in the order it is written.
 *
 * The signature tree that EnableSignatureFinder takes is a list of signatures, one after another
 * to the end of the array, each one as its id (4 bytes, most significant first), its length (1
 * byte, 1 to 255) and its bytes. A signature is found at each sector written that begins with it;
 * where several do, the first in the list counts.
 */
public class ATADiskWritingThread extends Thread {
    private static final int SECTOR_SIZE = 512;

    private final ATADisk __Disk;
    private final Object __Monitor;
    private final Object __Lock = new Object();
    private volatile boolean __Stopped;
    private volatile boolean __IsWritingNow;
    private volatile WriteSectorsCommand __Command;
    private HashType[] __HashTypes;
    private GeneralDigest[] __Calculators;
    private byte[] __SignatureTree;
    private final Map<Long, Integer> __FoundSignatures = new HashMap<Long, Integer>();

    public ATADiskWritingThread(ATADisk disk, Object monitor) {
        super("Writing - " + disk.GetInformationId());
        __Disk = disk;
        __Monitor = monitor;
    }

    @Override
    public void run() {
        while (!__Stopped) {
            synchronized (__Monitor) {
                while (!__IsWritingNow && !__Stopped) {
                    try {
                        __Monitor.wait(1000);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
            if (__Stopped) {
                break;
            }
            try {
                Write(__Command);
            } catch (RuntimeException ex) {
                AtolaLogger.WriteError(ex);
            } finally {
                __IsWritingNow = false;
            }
        }
    }

    private void Write(WriteSectorsCommand command) {
        command.run();
        SCSIResultWithData result = (SCSIResultWithData)command.Result();
        CopyBuffer buffer = command.CopyBuffer();

        // A Postponed write found its buffer already freed: nothing was written and nothing is ours.
        if ((result.SCSIResult() != SCSIResult.Postponed) && (buffer != null)) {
            if (!command.IsUnreadableBlockSkipped()) {
                synchronized (__Lock) {
                    if ((__Calculators != null) || (__SignatureTree != null)) {
                        byte[] data = Helper.GetBytesFromByteBuffer(buffer.ByteBuffer(), command.LBCount() * SECTOR_SIZE);
                        Hash(data, data.length);
                        FindSignatures(command.LBA(), data);
                    }
                }
            }
            for (int i = Math.max(1, GetCalculatorsCount()); i > 0; i--) {
                CopyBufferManager.Instance().Free(buffer);
            }
        }
        __Disk.AddWrittenSectorToCache(result, command.LBA());
    }

    private void Hash(byte[] data, int length) {
        if (__Calculators != null) {
            for (GeneralDigest calculator : __Calculators) {
                calculator.update(data, 0, length);
            }
        }
    }

    private void FindSignatures(long LBA, byte[] data) {
        if (__SignatureTree == null) {
            return;
        }
        for (int offset = 0; offset < data.length; offset += SECTOR_SIZE) {
            int position = 0;
            while (position < __SignatureTree.length) {
                int length = __SignatureTree[position + 4] & 0xFF;
                int start = position + 5;
                if (Arrays.equals(__SignatureTree, start, start + length, data, offset, offset + length)) {
                    __FoundSignatures.put(LBA + offset / SECTOR_SIZE, ByteBuffer.wrap(__SignatureTree, position, 4).getInt());
                    break;
                }
                position = start + length;
            }
        }
    }

    public void Stop() {
        __Stopped = true;
    }

    /** Drops the signatures found and not yet flushed. */
    public void Clear() {
        synchronized (__Lock) {
            __FoundSignatures.clear();
        }
    }

    public boolean IsWritingNow() {
        return __IsWritingNow;
    }

    public void SetCommand(WriteSectorsCommand command) {
        __Command = command;
    }

    public void SetWritingNow() {
        __IsWritingNow = true;
    }

    /** Starts hashing anew, one calculator per hash type in the order given. */
    public void CreateCalculators(ArrayList<HashType> hashTypes) {
        synchronized (__Lock) {
            __HashTypes = hashTypes.toArray(new HashType[0]);
            __Calculators = new GeneralDigest[__HashTypes.length];
            for (int i = 0; i < __Calculators.length; i++) {
                __Calculators[i] = __HashTypes[i].CreateCalculator(null);
            }
        }
    }

    public int GetCalculatorsCount() {
        synchronized (__Lock) {
            return (__Calculators == null) ? 0 : __Calculators.length;
        }
    }

    public boolean IsChecksumBeingCalculated() {
        return GetCalculatorsCount() > 0;
    }

    /** The hashes of the data so far and the calculators' states, or null when none is calculated. */
    public ChecksumCollection GetChecksum() {
        synchronized (__Lock) {
            if (__Calculators == null) {
                return null;
            }
            ChecksumCollection result = new ChecksumCollection();
            for (int i = 0; i < __Calculators.length; i++) {
                GeneralDigest copy = (GeneralDigest)__Calculators[i].copy();
                byte[] checksum = new byte[copy.getDigestSize()];
                copy.doFinal(checksum, 0);
                result.Add(__HashTypes[i], checksum, ((EncodableDigest)__Calculators[i]).getEncodedState());
            }
            return result;
        }
    }

    public void StopChecksumCalculator() {
        synchronized (__Lock) {
            __Calculators = null;
            __HashTypes = null;
        }
    }

    /**
     * Goes on hashing from saved states (ChecksumCollection.States()), one per calculator that
     * CreateCalculators made, in the same order.
     */
    public void UpdateChecksumCalculationState(byte[][] checksumStates) {
        synchronized (__Lock) {
            Preconditions.checkState(__Calculators != null, "no hash is calculated");
            Preconditions.checkArgument(checksumStates.length == __Calculators.length, "one state per calculator");
            for (int i = 0; i < __Calculators.length; i++) {
                __Calculators[i] = __HashTypes[i].CreateCalculator(checksumStates[i]);
            }
        }
    }

    /** Hashes the data of a write command that ran outside this thread. */
    public void UpdateHashCalculation(WriteSectorsCommand command) {
        synchronized (__Lock) {
            Hash(command.ByteData(), command.LBCount() * SECTOR_SIZE);
        }
    }

    public void EnableSignatureFinder(byte[] signatureTree) {
        int position = 0;
        while (position < signatureTree.length) {
            Preconditions.checkArgument(position + 5 < signatureTree.length, "signature without bytes at %s", position);
            int length = signatureTree[position + 4] & 0xFF;
            Preconditions.checkArgument(length > 0, "signature of no bytes at %s", position);
            position += 5 + length;
        }
        Preconditions.checkArgument(position == signatureTree.length, "last signature cut short");
        synchronized (__Lock) {
            __SignatureTree = signatureTree.clone();
            __FoundSignatures.clear();
        }
    }

    public void DisableSignatureFinder() {
        synchronized (__Lock) {
            __SignatureTree = null;
        }
    }

    /** The signatures found since the last flush: LBA of the sector to the signature's id. */
    public Map<Long, Integer> FlushSignatureFinderResults() {
        synchronized (__Lock) {
            Map<Long, Integer> result = new HashMap<Long, Integer>(__FoundSignatures);
            __FoundSignatures.clear();
            return result;
        }
    }
}
