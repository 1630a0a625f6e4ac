/*
 * Wraps a bound book service behind one process-wide agent, and also launches three deep links.
 * Every public call passes through safeRun. safeRun either runs the work at once or parks it in
 * mDelayRunnableList until onServiceConnected sets mHasConnect and drains the list in arrival
 * order. Results reach QueryCallback on the main thread. Only queryPreloadBooks moves the remote
 * call itself onto a worker thread. When the remote binder dies, the connection state is cleared
 * on the main thread and the service is bound again, so later calls queue until it reconnects.
 */
package com.evlerio.home.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Client-side entry point that binds to the service in com.evlerio.home and forwards queries over
 * IDkHome. All work passes through the main looper, so the connection flag and the pending queue
 * are only touched on the main thread.
 */
public class DkHomeAgent {

    /**
     * The single instance for the process; init sets it once and nothing here resets it.
     */
    private static DkHomeAgent sAgent = null;

    /**
     * Synchronized on the class so that two concurrent first calls cannot build two agents; once
     * the agent exists, later calls return it and ignore their context argument.
     */
    public static synchronized DkHomeAgent init(Context context) {
        if (context == null)
            throw new RuntimeException("上下文为空，初始化失败");

        if (sAgent != null)
            return sAgent;

        // Construction starts the bind immediately, so calls made right after init are queued
        // rather than lost.
        sAgent = new DkHomeAgent(context);
        return sAgent;
    }

    /**
     * The binder call runs synchronously on the main thread inside safeRun, and the returned list
     * is copied before it is handed to the callback. A RemoteException is reported as SERVER_ERROR
     * with a null result.
     */
    public void queryBookshelfBooks(final QueryCallback<List<DkHomeBookInfo>> callback) {
        safeRun(new Runnable() {
            @Override
            public void run() {
                try {
                    List<DkHomeBookInfo> infos = mAsInterface.getBookshelfBooks();
                    List<DkHomeBookInfo> resultList = new ArrayList<>(infos);

                    if (callback != null)
                        callback.onQueryBack(DkHomeAgent.this, ErrorCode.OK, resultList);

                } catch (RemoteException e) {
                    if (callback != null)
                        callback.onQueryBack(DkHomeAgent.this, ErrorCode.SERVER_ERROR, null);
                }
            }
        });
    }

    public void queryPreloadBooks(final QueryCallback<List<DkHomeBookInfo>> callback) {
        safeRun(new Runnable() {
            @Override
            public void run() {
                // Snapshot taken on the main thread, so the worker keeps this binder even if the
                // death recipient later sets mAsInterface to null.
                final IDkHome asInterface = mAsInterface;
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            List<DkHomeBookInfo> infos = asInterface.getPreloadBooks();
                            List<DkHomeBookInfo> resultList = new ArrayList<>(infos);

                            // Going back through safeRun delivers the callback on the main thread;
                            // if the connection dropped meanwhile, the callback waits in the queue
                            // until the next connect.
                            safeRun(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null)
                                        callback.onQueryBack(DkHomeAgent.this, ErrorCode.OK, resultList);
                                }
                            });

                        } catch (RemoteException e) {
                            safeRun(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null)
                                        callback.onQueryBack(DkHomeAgent.this, ErrorCode.SERVER_ERROR, null);
                                }
                            });
                        }
                    }
                };
                thread.start();
            }
        });
    }

    public void queryRecommendBooks(final QueryCallback<List<DkHomeBookInfo>> callback) {
        safeRun(new Runnable() {
            @Override
            public void run() {
                try {
                    List<DkHomeBookInfo> infos = mAsInterface.getRecommendBooks();
                    List<DkHomeBookInfo> resultList = new ArrayList<>(infos);

                    if (callback != null)
                        callback.onQueryBack(DkHomeAgent.this, ErrorCode.OK, resultList);

                } catch (RemoteException e) {
                    if (callback != null)
                        callback.onQueryBack(DkHomeAgent.this, ErrorCode.SERVER_ERROR, null);
                }
            }
        });
    }

    /**
     * key is written to the Parcel unchanged, null included, and the service reads it back in
     * onTransact.
     */
    public void searchBooks(final String key, final QueryCallback<List<DkHomeBookInfo>> callback) {
        safeRun(new Runnable() {
            @Override
            public void run() {
                try {
                    List<DkHomeBookInfo> infos = mAsInterface.getSearchBooks(key);
                    List<DkHomeBookInfo> resultList = new ArrayList<>(infos);
                    if (callback != null)
                        callback.onQueryBack(DkHomeAgent.this, ErrorCode.OK, resultList);

                } catch (RemoteException e) {
                    if (callback != null)
                        callback.onQueryBack(DkHomeAgent.this, ErrorCode.SERVER_ERROR, null);
                }
            }
        });
    }

    /**
     * This call uses no binder, yet it still waits in the queue until the service connects. The
     * launch runs later on the main looper, so an exception rethrown below surfaces there, not to
     * this method's caller.
     */
    public void gotoBookshelf() throws Exception {

        safeRun(new Runnable() {
            @Override
            public void run() {
                try {
                    String uriStr = "evlerio-home://home/shelf/";
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uriStr));
                    // startActivity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
                    // otherwise Android refuses the launch.
                    if (!(mContext instanceof Activity))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    Log.d(DK_LOG_TAG, "goto bookshelf error");
                    e.printStackTrace();
                    throw e;
                }
            }
        });
    }

    public void gotoBookstore() throws Exception {

        safeRun(new Runnable() {
            @Override
            public void run() {
                try {
                    String uriStr = "evlerio-home://home/store/";
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uriStr));
                    if (!(mContext instanceof Activity))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    Log.d(DK_LOG_TAG, "goto store error");
                    e.printStackTrace();
                    throw e;
                }
            }
        });
    }

    public void openBook(final String bookId) throws Exception {

        safeRun(new Runnable() {
            @Override
            public void run() {
                try {
                    String uriStr = "evlerio-reader://read/book/" + bookId;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.putExtra("miback", true);
                    intent.setData(Uri.parse(uriStr));
                    if (!(mContext instanceof Activity))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    Log.d(DK_LOG_TAG, "openBook error");
                    e.printStackTrace();
                    throw e;
                }
            }
        });
    }

    /**
     * Instance field initializers run before this body even though they appear later in the class,
     * so mServiceConnection and mainHandler already exist here. mAsInterface is still null, so the
     * bind always starts.
     */
    private DkHomeAgent(Context context) {
        mContext = context;
        if (mAsInterface == null) {
            bindService();
        }
    }

    /**
     * Binds by explicit package and class name, and BIND_AUTO_CREATE creates the service if it is
     * not running. A failure is only logged, leaving queued work waiting.
     */
    private void bindService() {
        try {
            Intent aidlIntent = new Intent();
            aidlIntent.setClassName(DK_PACKAGE_NAME, DK_SERVICE_NAME);
            mContext.bindService(aidlIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.d(DK_LOG_TAG, "connect error");
        }
    }

    // Runs on the main thread; queued until the service is connected.
    private void safeRun(final Runnable runnable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is read inside the posted runnable, so the flag and the queue are only
                // touched on the main thread.
                if (!mHasConnect) {
                    // Queued work runs later in onServiceConnected, in the order it was added.
                    mDelayRunnableList.add(runnable);
                } else {
                    runnable.run();
                }
            }
        });
    }

    private Context mContext;
    private IDkHome mAsInterface;
    private static final String DK_PACKAGE_NAME = "com.evlerio.home";
    private static final String DK_SERVICE_NAME = "com.evlerio.home.services.DkHomeAgentService";
    private static final String DK_LOG_TAG = "dk_sdk_log";
    private boolean mHasConnect = false;
    private LinkedList<Runnable> mDelayRunnableList = new LinkedList<>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * binderDied arrives on a binder thread, so only the unlink happens there; the state reset is
     * posted to the main thread where the flag and queue live.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            mAsInterface.asBinder().unlinkToDeath(mDeathRecipient, 0);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAsInterface = null;
                    // Clearing the flag before rebinding makes new calls queue instead of reaching
                    // the dead binder.
                    mHasConnect = false;
                    bindService();
                }
            });
        }
    };

    /**
     * ServiceConnection callbacks arrive on the main thread, which keeps the flag and queue
     * single-threaded. onServiceDisconnected only logs and leaves mHasConnect set; the reset is
     * left to the death recipient.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(DK_LOG_TAG, "### aidl disconnected.");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            IDkHome readerInterface = IDkHome.Stub.asInterface(service);
            if (readerInterface != null) {
                mAsInterface = readerInterface;
                // Set before draining, so that any safeRun posted by drained work finds the flag
                // true and runs directly.
                mHasConnect = true;

                while (!mDelayRunnableList.isEmpty()) {
                    // poll takes from the head while safeRun adds at the tail, so queued calls run
                    // first-in, first-out.
                    mDelayRunnableList.poll().run();
                }

                try {
                    // Registers mDeathRecipient so that a later death of the remote process
                    // triggers the reset-and-rebind path.
                    mAsInterface.asBinder().linkToDeath(mDeathRecipient, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                // asInterface returns null only for a null binder; the binding is dropped and
                // queued work stays queued.
                mContext.unbindService(mServiceConnection);
                mHasConnect = false;
            }
        }
    };

}
