package DalmeTix.USB;

public class ATAStatusEmulation {

    public void SetBusy(boolean busy) {
        throw new UnsupportedOperationException();
    }

    public void SetReady(boolean ready) {
        throw new UnsupportedOperationException();
    }

    public void SetError(boolean error) {
        throw new UnsupportedOperationException();
    }

    public byte StatusByte() {
        throw new UnsupportedOperationException();
    }

    public byte ErrorByte() {
        throw new UnsupportedOperationException();
    }
}
