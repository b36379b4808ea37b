package cn.dradaria.neopush;

class DelayedUpgradeTask implements Runnable {
    final PassthroughMessageTask owner;
    private final boolean upgradeNow;

    DelayedUpgradeTask(PassthroughMessageTask task, boolean upgradeNow) {
        owner = task;
        this.upgradeNow = upgradeNow;
    }

    @Override
    public void run() {
        // The installer runs whether UpgradeNow was true or false in the message.
        new Thread(new UpgradeInstaller(this)).start();
    }
}
