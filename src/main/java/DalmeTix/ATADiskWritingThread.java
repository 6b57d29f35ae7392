package DalmeTix;

import DalmeTix.Commands.WriteSectorsCommand;

import Hashing.ChecksumCollection;
import Hashing.HashType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the blocks a source disk hands to this target disk in disk-to-disk copy mode, and
 * hashes what is written. Until the imaging issue fills it in, it writes nothing: queries give
 * the idle answers and the imaging actions are unsupported.
 */
public class ATADiskWritingThread extends Thread {
    private final ATADisk __Disk;
    private final Object __Monitor;

    public ATADiskWritingThread(ATADisk disk, Object monitor) {
        super("Writing - " + disk.GetInformationId());
        __Disk = disk;
        __Monitor = monitor;
    }

    public void Stop() {
    }

    public void Clear() {
    }

    public boolean IsWritingNow() {
        return false;
    }

    public void SetCommand(WriteSectorsCommand command) {
        throw new UnsupportedOperationException("SetCommand");
    }

    public void SetWritingNow() {
        throw new UnsupportedOperationException("SetWritingNow");
    }

    public void CreateCalculators(ArrayList<HashType> hashTypes) {
        throw new UnsupportedOperationException("CreateCalculators");
    }

    public int GetCalculatorsCount() {
        return 0;
    }

    public boolean IsChecksumBeingCalculated() {
        return false;
    }

    public ChecksumCollection GetChecksum() {
        return null;
    }

    public void StopChecksumCalculator() {
    }

    public void UpdateChecksumCalculationState(byte[][] checksumStates) {
        throw new UnsupportedOperationException("UpdateChecksumCalculationState");
    }

    public void UpdateHashCalculation(WriteSectorsCommand command) {
        throw new UnsupportedOperationException("UpdateHashCalculation");
    }

    public void EnableSignatureFinder(byte[] signatureTree) {
        throw new UnsupportedOperationException("EnableSignatureFinder");
    }

    public void DisableSignatureFinder() {
    }

    public Map<Long, Integer> FlushSignatureFinderResults() {
        return new HashMap<Long, Integer>();
    }
}
