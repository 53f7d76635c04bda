/*
 * Runnable that GroupImpl posts to the briroto handler; running it calls orderChanged on the
 * group.
 */
package com.briroto.android.lib;

class OrderChangeTask implements Runnable {
    private GroupImpl group;

    public OrderChangeTask(GroupImpl group) {
        this.group = group;
    }

    @Override
    public void run() {
        group.orderChanged();
    }
}
