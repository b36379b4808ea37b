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
        // The installer runs whether UpgradeNow was true or false in the message.
        new Thread(new UpgradeInstaller(this)).start();
    }
}
