package DalmeTix;

/**
 * A controller of hard-disk channels (AHCI, USB, IDE bridge, SAS).
 */
public abstract class HDDController extends ATAController {
}
