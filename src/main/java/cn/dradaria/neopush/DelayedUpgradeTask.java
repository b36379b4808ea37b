package cn.dradaria.neopush;

class DelayedUpgradeTask implements Runnable {
    final PassthroughMessageTask owner;
    private final boolean upgradeNow;

    DelayedUpgradeTask(PassthroughMessageTask o,boolean z) {
        owner = o;
        upgradeNow = z;
    }

    @Override
    public void run() {
        // The installer runs only when UpgradeNow was false in the message; true does nothing
        // here.
        if (!upgradeNow) {
            new Thread(new UpgradeInstaller(this)).start();
        }
    }
}
