package com.tibco.tibrv;

/**
 * Keeps the long "E" pipe from the agent open over the HTTP tunnel: opens
 * it again each time the agent ends it, until the pipe is dead or closed.
 */
final class TibrvImplHttpPipeThread extends Thread
{
    private TibrvImplRvaHttp _rva;
    volatile boolean         valid = true;

    TibrvImplHttpPipeThread(TibrvImplRvaHttp rva)
    {
        super("TibrvImplHttpPipeThread");
        _rva = rva;
    }

    public void run()
    {
        // Reopens the pipe after each pipeDelay. The loop stops when openHttpPipe returns false,
        // when valid is cleared, or when the sleep is interrupted.
        while (valid) {
            if (!_rva.openHttpPipe(this))
                return;
            try {
                sleep(TibrvImplTimerRun.toMillis(_rva.pipeDelay));
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }
}
