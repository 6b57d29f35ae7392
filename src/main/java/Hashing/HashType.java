package Hashing;

import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

public enum HashType
{
    MD5,
    SHA1,
    SHA256;

    /**
     * A calculator of this hash: a new one when state is null, else one that goes on from a
     * running state that an earlier calculator of this type saved (getEncodedState).
     */
    public GeneralDigest CreateCalculator(byte[] state)
    {
        switch (this)
        {
            case MD5:
                return (state == null) ? new MD5Digest() : new MD5Digest(state);
            case SHA1:
                return (state == null) ? new SHA1Digest() : new SHA1Digest(state);
            default:
                return (state == null) ? new SHA256Digest() : new SHA256Digest(state);
        }
    }
}
