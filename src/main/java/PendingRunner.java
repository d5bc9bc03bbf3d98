public final class PendingRunner implements Runnable {
    private static volatile int pendingIndex = -1;
    private static boolean stopped;

    public final void run() {
        stopped = false;
        while(!stopped) {
            // -1 means nothing is queued, and a later setPending before playback replaces the
            // earlier index.
            if(pendingIndex != -1) {
                int index;
                // Taken and cleared under the lock, so an index queued while it plays is kept.
                synchronized (this) {
                    index = pendingIndex;
                    pendingIndex = -1;
                }
                GameCanvas.startTrack(index);
            }

            Thread.yield();
        }
    }

    public final synchronized void setPending(int index) {
      pendingIndex = index;
   }
}
