/*
 * Tracks whether the device can reach the service by combining Android connectivity broadcasts
 * with a server init call and latency probes through native code. startMonitoring registers a
 * receiver and calls checkConnectivity, which moves to the main thread and launches
 * CheckConnectivityTask. That task fetches test machines, or reuses a recent list, and calls
 * startLatencyTest, which creates native testers and schedules a 500 ms timeout.
 * onLatencyTestComplete takes per-host results and the timeout call, averages latency per
 * datacenter, keeps those at or under 150 ms ranked fastest first, updates isConnectable through
 * setConnectable, frees the native testers and reports the averages to the server. isChecking ties
 * these steps together: startLatencyTest sets it and setConnectable clears it.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.DeviceInfo;
import com.belriza.api.model.InitResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Watches network state and, after an init call to the server, runs native latency tests against
 * the returned machines to rank datacenters. Broadcasts com.belriza.action.CONNECTIVITY_CHANGED
 * whenever isConnectable flips.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class ConnectionMonitor {

    private static final String TAG = ConnectionMonitor.class.getSimpleName();

    /**
     * A datacenter whose average latency is above this is left out of bestDatacenters; an average
     * of exactly 150 still passes because the check is strictly greater.
     */
    private static final int MAX_ALLOWED_LATENCY = 150; // in ms
    /**
     * Before this much time has passed since the round started, a result is held back unless every
     * machine has reported.
     */
    private static final int MIN_TEST_TIME = 250; // in ms
    /**
     * 300 * 1000 ms is five minutes, how long the fetched test machine list is reused before init
     * is called again; setting testMachinesFetchTime to 0 forces a refetch.
     */
    private static final int TEST_MACHINES_CACHE_TIME = 300 * 1000;

    /**
     * Only changed through setConnectable, which broadcasts when the value flips.
     */
    protected boolean isConnectable;
    /**
     * True while a latency round is open; it blocks a second round from starting and makes
     * onLatencyTestComplete ignore calls after the round has closed.
     */
    protected boolean isChecking;
    protected boolean isRunningBackgroundTask;
    protected boolean firstOnline;
    /**
     * Lowest single nonzero machine latency from the last round, including machines in datacenters
     * dropped by the cutoff; Integer.MAX_VALUE if no machine reported.
     */
    protected int minimumLatency;
    /**
     * Cleared and refilled in place each round, so callers of getBestDatacenters hold a list whose
     * contents change.
     */
    protected List<String> bestDatacenters;

    /**
     * Each machine's latency is reset to 0 at round start, and 0 later means no result arrived.
     */
    protected List<InitResponse.TestMachine> testMachines;
    protected long testMachinesFetchTime;
    private long startTime;
    private int numTestsCompleted;
    private int numTestsTotal;

    /**
     * Handles from native_cm_latency_test, filled where the round starts and freed in a runnable
     * on the main thread; both places lock on this list.
     */
    private List<Integer> latencyTesters;
    /**
     * Bound to the main looper, so every runnable posted here runs on the main thread whichever
     * thread posts it.
     */
    private Handler handler;
    private Context context;

    /**
     * On a connected network it queues a check 100 ms later and also runs one immediately; on
     * disconnect it only marks the monitor not connectable.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
                    Log.i(TAG, "Network changed, connectable");

                    // Kick off the connectivity check in 100ms.
                    handler.removeCallbacks(checkConnectivityRunnable);
                    // Removing first keeps at most one delayed check pending when broadcasts come
                    // in quick succession.
                    handler.postDelayed(checkConnectivityRunnable, 100);

                    checkConnectivity();
                } else {
                    Log.i(TAG, "Network disconnected");
                    setConnectable(false);
                }
            }
        }
    };

    // Re-runs the connectivity check.
    private Runnable checkConnectivityRunnable = new Runnable() {
        @Override
        public void run() {
            checkConnectivity();
        }
    };

    public ConnectionMonitor() {
        latencyTesters = new ArrayList<Integer>();
        handler = new Handler(Looper.getMainLooper());
        bestDatacenters = new ArrayList<String>();
        isConnectable = false;
        isChecking = false;
    }

    /**
     * The context is kept so stopMonitoring can unregister the receiver; the first check runs
     * right away rather than waiting for a broadcast.
     */
    public void startMonitoring(Context context) {
        this.context = context;
        context.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        checkConnectivity();
    }

    public void stopMonitoring() {
        // The null check and reset make a second stopMonitoring call do nothing.
        if (context != null) {
            context.unregisterReceiver(networkChangeReceiver);
            context = null;
        }
    }

    public boolean isConnectable() {
        return isConnectable;
    }

    public List<String> getBestDatacenters() {
        return bestDatacenters;
    }

    public int getMinimumLatency() {
        return minimumLatency;
    }

    /**
     * Clears isChecking in every case, which closes any open latency round. A broadcast goes out
     * only on a real change, so repeated disconnects that pass false each time send nothing after
     * the first.
     */
    protected void setConnectable(boolean connectable) {
        boolean stateChanged = connectable != isConnectable;
        isConnectable = connectable;
        isChecking = false;

        if (stateChanged) {
            Intent intent = new Intent();
            intent.setAction("com.belriza.action.CONNECTIVITY_CHANGED");

            VoxelSDK.getAppContext().sendBroadcast(intent);
        }

    }

    protected void checkConnectivity() {
        // AsyncTask.execute must be called on the main thread, so calls from other threads re-post
        // themselves there.
        if(Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    checkConnectivity();
                }
            });
        } else {
            // Cleared again in onPostExecute once the task finishes.
            isRunningBackgroundTask = true;
            CheckConnectivityTask fetchAdTask = new CheckConnectivityTask();
            fetchAdTask.execute();

            ConnectivityManager connMgr = (ConnectivityManager) VoxelSDK.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            try {
                // A SecurityException here only skips reporting the connection type; the task
                // above is already running.
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null) {
                    VoxelSDK.getApiClient().setConnectivity(networkInfo.getTypeName().toLowerCase(Locale.ENGLISH));
                }
            } catch (SecurityException e) {
                // ignored
            }
        }
    }

    // Special Voxel native network test code
    protected void startLatencyTest() {
        // A round already open or no machines yet makes this a no-op.
        if (isChecking) {
            return;

        } else if (testMachines == null) {
            return;
        }
        isChecking = true;

        startTime = System.currentTimeMillis();
        numTestsCompleted = 0;
        // Counts every machine, even those whose native tester failed to start, so a failed start
        // makes the round wait for the time limit or the timeout.
        numTestsTotal = testMachines.size();

        synchronized (latencyTesters) {
            latencyTesters.clear();

            for (InitResponse.TestMachine testMachine : testMachines) {
                // Resetting keeps a previous round's latency from being averaged into this one.
                testMachine.setLatency(0);
                int testerPtr = native_cm_latency_test(testMachine.getDatacenter(), testMachine.getHost(), testMachine.getPort());
                // A zero handle means no tester exists, so nothing is stored or later destroyed
                // for it.
                if (testerPtr != 0) {
                    latencyTesters.add(testerPtr);
                }
            }

            // Set a 500ms timeout to call this received callback.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A null host matches no machine, so this call goes straight to evaluation; at
                    // 500 ms it is past MIN_TEST_TIME and closes the round if it is still open.
                    onLatencyTestComplete(null, null, 0);
                }
            }, 500);
        }
    }

    // Callback for finished latency tests; a null host marks the timeout call.
    public void onLatencyTestComplete(final String datacenter, final String host, final int latency) {
        if (isChecking) {
            InitResponse.TestMachine finishedMachine = null;

            // Find the test machine in our list.
            for (InitResponse.TestMachine testMachine : testMachines) {
                if (testMachine.getHost().equals(host)) {
                    finishedMachine = testMachine;
                    break;
                }
            }

            // Results for known hosts are counted; an unknown non-null host is dropped without
            // closing the round, while the null-host timeout falls through.
            if (finishedMachine != null) {
                numTestsCompleted ++;
                finishedMachine.setLatency(latency);
            } else if (host != null) {
                Log.e(TAG, "Could not find machine for host: " + host + ", dc: " + datacenter);
                Log.i(TAG, "All machines: " + testMachines);
                return;
            }

            // Give at least MIN_TEST_TIME for all latency tests to complete.
            if (System.currentTimeMillis() - startTime < MIN_TEST_TIME && numTestsCompleted < numTestsTotal) {
                return;
            }

            Set<String> dcSet = new HashSet();
            int minAllowableLatency = Integer.MAX_VALUE;

            //get a list of all datacenters for this test
            for (InitResponse.TestMachine testMachine : testMachines) {
                dcSet.add(testMachine.getDatacenter());
            }
            // Built from a HashSet, so index order is arbitrary; the sort below fixes the final
            // order.
            final List<String> datacenters = new ArrayList<String>(dcSet);

            int latencySum[] = new int[datacenters.size()];
            int latencyCount[] = new int[datacenters.size()];

            for (InitResponse.TestMachine testMachine : testMachines) {
                // Machines with latency 0 gave no result and count toward neither the averages nor
                // the minimum.
                if (testMachine.getLatency() != 0) {
                    int datacenterIndex = datacenters.indexOf(testMachine.getDatacenter());
                    latencySum[datacenterIndex] += testMachine.getLatency();
                    latencyCount[datacenterIndex] += 1;

                    if (testMachine.getLatency() < minAllowableLatency) {
                        minAllowableLatency = testMachine.getLatency();
                    }
                }
            }

            List<LatencyEntry> latencyEntries = new ArrayList<LatencyEntry>();
            for (int i = 0; i < datacenters.size(); i++) {
                // Skips datacenters where no machine reported, which also keeps the division below
                // from dividing by zero.
                if (latencyCount[i] == 0 || latencySum[i] == 0) {
                    continue;
                }
                // Integer division, e.g. 40 and 45 ms average to 42; an average of 151 is then
                // dropped.
                int avgLatency = latencySum[i] / latencyCount[i];
                if (avgLatency > MAX_ALLOWED_LATENCY) {
                    continue;
                }

                LatencyEntry entry = new LatencyEntry();
                entry.datacenter = datacenters.get(i);
                entry.latency = avgLatency;
                latencyEntries.add(entry);
            }

            // Orders by average latency ascending, ties by datacenter name, so bestDatacenters
            // starts with the fastest.
            Collections.sort(latencyEntries);

            // create a list of all the best datacenters only
            bestDatacenters.clear();
            final Map<String, Integer> latencyByDC = new HashMap();
            for (LatencyEntry entry : latencyEntries) {
                bestDatacenters.add(entry.datacenter);
                latencyByDC.put(entry.datacenter, entry.latency);
            }
            minimumLatency = minAllowableLatency;

            Log.v(TAG, "preferred datacenters: " + bestDatacenters);

            //if we have a list of preferred datacenters we're connectable!
            setConnectable(!bestDatacenters.isEmpty());

            // setConnectable above has already closed the round; an empty list means not
            // connectable, and resetting the fetch time makes the next check call init again.
            if (!isConnectable) {
                // Next time, force re-fetch of the machines
                testMachinesFetchTime = 0;
            }

            // Destroy all native stuff on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the main thread; each handle is destroyed once and the list
                    // emptied so no handle is destroyed twice.
                    synchronized (latencyTesters) {
                        for (int pointer : latencyTesters) {
                            native_cm_latency_destroy(pointer);
                        }
                        latencyTesters.clear();
                    }
                }
            });

            // Only datacenters that passed the cutoff are sent, on a background thread;
            // isConnectable is read when the task runs.
            new PostTestCompletionTask().execute(latencyByDC);
        }
    }

    native private int native_cm_latency_test(String datacenter, String host, int port);
    native private void native_cm_latency_destroy(int ptr);

    /**
     * Sort key pairing a datacenter with its average latency.
     */
    static class LatencyEntry implements Comparable<LatencyEntry> {
        String datacenter;
        int latency;

        @Override
        public int compareTo(LatencyEntry another) {
            // Example: (eu, 40) sorts before (us, 55), and (a, 40) before (b, 40) by name.
            return latency == another.latency ? datacenter.compareTo(another.datacenter) : latency < another.latency ? -1 : 1;
        }
    }

    // Used to warn the backend about the test completion and the average latencies.
    private class PostTestCompletionTask extends AsyncTask<Map<String, Integer>, Void, Void> {
        @Override
        protected Void doInBackground(Map<String, Integer>... latencies) {
            // Only the first argument is read; an IOException is swallowed, so a failed report
            // changes no state.
            Map<String, Integer> latenciesMap = latencies[0];
            if (latenciesMap != null) {
                try {
                    VoxelSDK.getApiClient().latencyComplete(isConnectable, latenciesMap);
                } catch (IOException e) {
                    // ignore the latency complete exception
                }
            }
            return null;
        }
    }

    /**
     * Calls init when no machines are held or the list is over five minutes old, otherwise goes
     * straight to the latency test. It runs startLatencyTest on its background thread, which is
     * why that method's timeout and cleanup are posted through handler.
     */
    private class CheckConnectivityTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Example: with a fetch at 0 s, a check at 200 s reuses the list and one at 301 s
            // calls init again.
            if (testMachines == null || System.currentTimeMillis() - testMachinesFetchTime > TEST_MACHINES_CACHE_TIME) {

                InitResponse initResponse;
                try {
                    initResponse = VoxelSDK.getApiClient().init(DeviceInfo.getCurrentDevice(VoxelSDK.getAppContext()),
                            "2.1.0", DeviceInfo.getCurrentOrientation(VoxelSDK.getAppContext()));
                } catch (IOException e) {
                    // A thrown exception marks the monitor not connectable without scheduling a
                    // retry, unlike the unsuccessful-response path below.
                    setConnectable(false);

                    Log.v(TAG, "Could not initialize");
                    return null; // this result won't be used
                } catch (Exception e) {
                    setConnectable(false);
                    Log.v(TAG, "Could not initialize", e);
                    return null; // this result won't be used
                }

                if (!initResponse.isSuccess()) {
                    // Retries the whole check in ten seconds.
                    handler.postDelayed(checkConnectivityRunnable, 10 * 1000);

                    setConnectable(false);

                    Log.v(TAG, "Server failed, checking later");
                    return null; // this result won't be used
                }

                // These global flags are updated before the enabled check, so a disabled response
                // still sets them.
                VoxelSDK.blurEnabled = initResponse.isBlurEnabled();
                VoxelSDK.serverEnabled = initResponse.isEnabled();
                VoxelSDK.fetchAds = initResponse.isAdFetchingEnabled();

                // If the server isn't enabled no point in further network or latency checks.
                if (!initResponse.isEnabled()) {
                    setConnectable(false);
                    Log.v(TAG, "Server disabled client");

                    return null; // this result won't be used
                }

                VoxelSDK.getAdManager().setDisabledCampaigns(initResponse.getDisabledCampaigns());

                // Add new campaigns.
                for (CampaignInfo campaign : initResponse.getCampaigns()) {
                    VoxelSDK.getAdManager().addCampaign(campaign);
                }

                List<InitResponse.TestMachine> testMachines = initResponse.getTestMachines();
                // The local list shadows the field; the field is replaced only after both checks
                // below pass, though the fetch time is recorded first.
                testMachinesFetchTime = System.currentTimeMillis();

                if (!initResponse.shouldTestLatency()) {
                    // Skipping the test makes the monitor connectable without probing and leaves
                    // bestDatacenters as it was.
                    setConnectable(true);
                    Log.d(TAG, "Server indicates latency test should be skipped");

                    return null;  // this result won't be used
                } else if (testMachines == null || testMachines.size() == 0) {
                    setConnectable(false);
                    Log.d(TAG, "Server did not return any test machines");

                    return null; // this result won't be used
                }

                ConnectionMonitor.this.testMachines = testMachines;
            }

            // Once the connectivity check has retrieved the test machines it's time to run a latency test.
            if (ConnectionMonitor.this.testMachines != null) {
                // Returns early if a round is already open, e.g. when the delayed and immediate
                // checks from one broadcast overlap.
                startLatencyTest();

                isRunningBackgroundTask = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after doInBackground, whichever path it returned by.
            isRunningBackgroundTask = false;
        }
    }
}
