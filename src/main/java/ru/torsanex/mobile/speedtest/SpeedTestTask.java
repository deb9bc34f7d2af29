/*
 * Runs one HTTP download speed test for a caller-chosen URL on an AsyncTask background thread,
 * tagging every result with the task index passed to execute. The socket's callbacks forward
 * progress, completion and errors to a SpeedTaskListener. Callbacks compare against the shared
 * startTime field, which is set just before the download starts. A test still reporting progress
 * after the time limit is stopped and reported as a timeout.
 */
package ru.torsanex.mobile.speedtest;

import android.os.AsyncTask;
import android.util.Log;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public class SpeedTestTask extends AsyncTask<Integer, Void, String> {
    private String mUrl;
    private SpeedTaskListener mSpeedTaskListener;
    private long startTime = 0;
    /**
     * Fifteen seconds, that is 15000 ms, checked only when a progress callback arrives.
     */
    private static final long MAX_TEST_TIME = TimeUnit.SECONDS.toMillis(15);

    public SpeedTestTask(SpeedTaskListener listener, String url) {
        mSpeedTaskListener = listener;
        mUrl = url;
    }

    @Override
    protected String doInBackground(Integer... params) {

        // The index must be passed to execute, since an empty argument list makes params[0] throw.
        final int taskIndex = params[0];
        final SpeedTestSocket speedTestSocket = new SpeedTestSocket();

        // add a listener to wait for speedtest completion and progress
        speedTestSocket.addSpeedTestListener(new ISpeedTestListener() {

            @Override
            public void onCompletion(SpeedTestReport report) {
                // called when download/upload is complete
                if (isCancelled()) return;
                Log.v("speedtest", "[COMPLETED] task= " + taskIndex);
                Log.v("speedtest", "[COMPLETED] rate in octet/s : " + report.getTransferRateOctet());
                Log.v("speedtest", "[COMPLETED] rate in bit/s   : " + report.getTransferRateBit());
                // The last argument is milliseconds since the download started.
                mSpeedTaskListener.onFinishStatus(taskIndex, report.getTransferRateBit(), System.currentTimeMillis() - startTime);
            }

            @Override
            public void onProgress(float percent, SpeedTestReport report) {
                // called to notify download/upload progress
                if (isCancelled()) return;
                Log.v("speedtest", "[PROGRESS] progress : " + percent + "% task= " + taskIndex);
                Log.v("speedtest", "[PROGRESS] rate in octet/s : " + report.getTransferRateOctet());
                Log.v("speedtest", "[PROGRESS] rate in bit/s   : " + report.getTransferRateBit());
                // The comparison is strict: progress at 15000 ms elapsed still updates, while
                // 15001 ms times out.
                if (System.currentTimeMillis() - startTime > MAX_TEST_TIME) {
                    speedTestSocket.forceStopTask();
                    // Cancelling makes every callback return early from then on, so onTimeout is
                    // the last report for this task.
                    cancel(true);
                    mSpeedTaskListener.onTimeout(taskIndex);
                } else {
                    mSpeedTaskListener.onUpdateStatus(taskIndex, percent, report.getTransferRateBit());
                }
            }

            @Override
            public void onError(SpeedTestError speedTestError, String errorMessage) {
                // called when a download/upload error occur
                if (isCancelled()) return;
                Log.v("speedtest", "[ERROR] task= " + taskIndex);
                mSpeedTaskListener.onError(taskIndex);
            }
        });


        // The start time is set right before the download starts so the elapsed-time checks
        // measure only the transfer.
        startTime = System.currentTimeMillis();
        speedTestSocket.startDownload(mUrl);
        return null;
    }

    /**
     * Each method receives the index the task was started with, so one listener can serve several
     * tasks.
     */
    public interface SpeedTaskListener {
        void onError(int taskIndex);

        void onUpdateStatus(int taskIndex, float progress, BigDecimal bitSpeed);

        void onFinishStatus(int taskIndex, BigDecimal bitSpeed, long time);

        void onTimeout(int taskIndex);
    }
}
