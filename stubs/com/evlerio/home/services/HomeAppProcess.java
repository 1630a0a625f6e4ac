/*
 * Stand-in for the home app's process and the binder hand-off between it and the caller's app.
 * Robolectric runs one process, so start() creates DkHomeAgentService and gives bindService, for
 * that service's component, this plain Binder: it holds no local interface and only forwards
 * transactions, so IDkHome.Stub.asInterface gives the Proxy and every call crosses a Parcel, as on
 * a device. kill() ends the process: later transactions throw DeadObjectException and linked death
 * recipients are told.
 */
package com.evlerio.home.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class HomeAppProcess extends Binder {

    private static HomeAppProcess sRunning;

    private final IBinder mService;
    private final List<DeathRecipient> mDeathRecipients = new ArrayList<>();
    private boolean mDead;

    private HomeAppProcess(IBinder service) {
        mService = service;
    }

    /** Starts the home app's process for app's bindService; one that ran before is killed. */
    public static HomeAppProcess start(Application app) {
        Intent intent = new Intent().setClassName("com.evlerio.home", DkHomeAgentService.class.getName());
        IBinder service = Robolectric.buildService(DkHomeAgentService.class, intent).create().get().onBind(intent);
        HomeAppProcess earlier = sRunning;
        sRunning = new HomeAppProcess(service);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), sRunning);
        if (earlier != null)
            earlier.kill();
        return sRunning;
    }

    public void kill() {
        mDead = true;
        for (DeathRecipient recipient : new ArrayList<>(mDeathRecipients))
            recipient.binderDied();
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (mDead)
            throw new DeadObjectException();
        return mService.transact(code, data, reply, flags);
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        mDeathRecipients.add(recipient);
    }

    @Override
    public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
        return mDeathRecipients.remove(recipient);
    }
}
