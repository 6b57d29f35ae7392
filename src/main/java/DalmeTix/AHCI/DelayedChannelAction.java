/*
 * Runnable that sleeps one second, then hard-resets the channel given at construction.
 */
package DalmeTix.AHCI;

import Common.Helper;

class DelayedChannelAction implements Runnable
{
    final AHCIChannel channel;

    DelayedChannelAction(AHCIChannel channel)
    {
        this.channel = channel;
    }

    @Override
    public void run()
    {
        Helper.ThreadSleep(1000L);
        channel.HardReset();
    }
}
