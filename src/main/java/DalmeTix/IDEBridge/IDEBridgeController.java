package DalmeTix.IDEBridge;

import DalmeTix.HDDController;

/**
 * The board's USB IDE bridge: one IDE channel, added by the recognizer.
 */
public class IDEBridgeController extends HDDController {
}
