// Stand-in for Leanplum's start task (owner of the start callback y): no server, the start completes locally.
package com.leanplum;

final class x implements Runnable {
    @Override
    public void run() {
        new y(this).onResponse(true);
    }
}
