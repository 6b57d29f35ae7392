package DalmeTix;

import java.util.ArrayList;
import java.util.List;

/**
 * A disk controller: the channels it owns, in the order the recognizer adds them.
 */
public abstract class ATAController {
    private final List<ATAChannel> __Channels = new ArrayList<ATAChannel>();

    /**
     * The live list; the recognizer adds the channels to it.
     */
    public List<ATAChannel> Channels() {
        return __Channels;
    }
}
