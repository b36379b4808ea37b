package cn.dradaria.neopush;

import cn.dradaria.analytic.util.NeoLog;

/**
 * The separate push app's self-upgrade, asked for by a control message. The embedded client has
 * no upgrade of its own (the host app updates itself), so this only logs.
 */
class UpgradeInstaller implements Runnable {
    final DelayedUpgradeTask owner;

    UpgradeInstaller(DelayedUpgradeTask task) {
        owner = task;
    }

    @Override
    public void run() {
        // Only logged; nothing is downloaded or installed.
        NeoLog.i("jdoe", "push app upgrade requested");
    }
}
