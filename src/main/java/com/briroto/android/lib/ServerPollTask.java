/*
 * Runnable that ServerWatcher posts after a failed request; each run submits one new poll.
 */
package com.briroto.android.lib;

class ServerPollTask implements Runnable {
    private ServerWatcher watcher;

    public ServerPollTask(ServerWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void run() {
        watcher.pollServer();
    }
}
