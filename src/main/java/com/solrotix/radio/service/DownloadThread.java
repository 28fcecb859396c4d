/*
 * Downloads one clip's remote audio to a local file on a background thread, and keeps the clip's
 * provider row and any ResultReceiver up to date. The constructor reads the clip from the cursor
 * into a Request, which writes a first status to the row. run holds a partial wake lock and calls
 * executeDownload until an attempt completes; a RetryDownload from a redirect just loops with the
 * new URI. Each attempt prepares the file, sends the GET, checks status and headers, creates the
 * destination and streams the body with throttled progress. Every stop is a StopRequestException,
 * and the finally block closes everything and reports the outcome to DownloadService.
 */
package com.solrotix.radio.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;

import com.solrotix.radio.R;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.util.EspnHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * One instance handles one clip. A setCancelStatus(true) from another thread is checked before
 * each attempt and after every chunk written.
 */
public class DownloadThread extends Thread {

    /**
     * A progress push needs more than this many bytes since the last push, and also more than
     * MIN_PROGRESS_TIME milliseconds.
     */
    public static final int MIN_PROGRESS_STEP = 4096;
    public static final long MIN_PROGRESS_TIME = 300;

    private static final String TAG = "DownloadThread";
    private static final int BUFFER_SIZE = 4096;

    /**
     * Carries the status that run reports. isStatusError treats 0 as failure, and
     * checkPausedOrCanceled uses 1, the same value run starts with for success.
     */
    class StopRequestException extends Exception {
        public int mFinalStatus;

        public StopRequestException(int finalStatus, String message) {
            super(message);
            mFinalStatus = finalStatus;
        }

        public StopRequestException(int finalStatus, String message, Throwable t) {
            super(message, t);
            mFinalStatus = finalStatus;
        }
    }

    /**
     * Extends Throwable rather than Exception, so no catch of Exception takes it. run catches it
     * to start another attempt after a redirect.
     */
    private class RetryDownload extends Throwable {}

    /**
     * Stores information about specific requests made by the application
     */
    public class Request {

        /**
         * Holds an absolute file path, not a URI, once setDestinationFromBase has run; it is null
         * until then.
         */
        public String mDestinationUri;
        public long mCurrentBytes;
        /**
         * Set from Content-Length by readResponseHeaders, together with state.mTotalBytes.
         */
        public long mTotalBytes;

        public Long mShowKey;
        public Long mClipKey;
        public String mRemoteUri;

        public String mETag;
        /**
         * Added, in insertion order, to every attempt's request by addRequestHeaders.
         */
        private final List<Pair<String, String>> mRequestHeaders = new ArrayList<Pair<String, String>>();

        /**
         * Reads the cursor's first row, so the outer mCursor must be assigned before construction.
         * initializeDownloadFields writes to the database before the null check below, so the row
         * is updated even when the constructor then throws.
         */
        public Request() {
            mCursor.moveToFirst();
            mRemoteUri = mCursor.getString(11);
            mClipKey = mCursor.getLong(1);
            mShowKey = mCursor.getLong(12);

            initializeDownloadFields();

            if (mRemoteUri == null) {
                throw new NullPointerException();
            }
        }

        /**
         * Set the Destination for a downloaded file
         */
        public Request setDestinationUri(String uri) {
            mDestinationUri = uri;
            return this;
        }

        /**
         * External storage is used only when the SD card preference is set and the card is
         * mounted; otherwise the app's internal files directory is used. The fileName value becomes
         * the file name under the show directory.
         */
        public Request setDestinationFileDir(Context context, String fileName) throws StopRequestException {
            final String state = Environment.getExternalStorageState();
            final Request destinationFileDir;
            if(DownloadService.getSDCardPreference() && state.equals(Environment.MEDIA_MOUNTED)) {
                destinationFileDir = this.setDestinationInExternalFileDir(context,
                        null, fileName);
            }else {
                destinationFileDir = this.setDestinationInInternalFileDir(context, fileName);
            }
            return destinationFileDir;
        }

        /**
         * Places the downloaded file under the app's directory on external storage
         */
        public Request setDestinationInExternalFileDir(Context context, String dirType,
                String subPath) throws StopRequestException {
            // Example: show key 7 and file name "123.mp3" give <external
            // root>/EXTERNAL_FILE_PATH/7/123.mp3.
            String path = Environment.getExternalStorageDirectory().getPath();
            File destPath = new File(path, EXTERNAL_FILE_PATH);
            setDestinationFromBase(destPath, subPath);
            return this;
        }

        /**
         * Allows for destination in internal file storage
         */
        public Request setDestinationInInternalFileDir(Context context, String subPath) throws StopRequestException {
            // With the same inputs the result is <files dir>/audio/7/123.mp3.
            String path = context.getFilesDir().getPath();
            File destPath = new File(path, INTERNAL_FILE_PATH);
            setDestinationFromBase(destPath, subPath);
            return this;
        }

        /**
         * Builds base/showKey/subPath. When the show directory is new, it creates the directory
         * and an empty .nomedia marker, then creates the file and stores its absolute path in
         * mDestinationUri. It reads mShowKey through the outer mRequest, so it works only after
         * the DownloadThread constructor has finished. A failure to create the directory or the
         * file becomes a StopRequestException with status 0.
         */
        private void setDestinationFromBase(File base, String subPath) throws StopRequestException {
            if (subPath == null) {
                throw new NullPointerException("fileName cannot be null");
            }

            //generate destination
            Uri baseUri = Uri.fromFile(base);
            Uri withShowKeyAppended = Uri.withAppendedPath(baseUri, mRequest.mShowKey.toString());

            try {
                File dirPath = new File(withShowKeyAppended.getPath());
                if(!dirPath.exists()){
                    if (!dirPath.mkdirs()) {
                        throw new StopRequestException(0, "directory " + dirPath.getPath() +
                                " could not be created");
                    }
                    //write .nomedia file to exclude ESPN dir from MediaScanner
                    File nomediaFile = new File(dirPath, ".nomedia");
                    nomediaFile.createNewFile();
                }

                Uri withFilenameAppended = Uri.withAppendedPath(withShowKeyAppended, subPath);
                File destinationFile = new File(withFilenameAppended.getPath());

                // createNewFile leaves an existing file untouched. processResponseHeaders later
                // opens it without append, which empties it.
                destinationFile.createNewFile();
                mDestinationUri = destinationFile.getAbsolutePath();

            } catch (IOException e) {
                e.printStackTrace();
                throw new StopRequestException(0, "i/o error generating file");
            }


        }

        /**
         * Sets is_downloading to 2 for this clip and notifies the downloads, shows and clip URIs.
         * updateDatabaseFromHeaders later sets the field to 1, and handleEndOfStream sets it to 0.
         */
        public void initializeDownloadFields() {
            ContentValues values = new ContentValues();
            values.put("is_downloading", 2);

            Uri uri = EspnRadioContract.Clips.buildClipUri(mClipKey.toString());
            mResolver.update(uri, values, null, null);

            mContext.getContentResolver().notifyChange(EspnRadioContract.Clips.DOWNLOADS_URI, null);
            mContext.getContentResolver().notifyChange(EspnRadioContract.Shows.CONTENT_URI, null);
            mContext.getContentResolver().notifyChange(uri, null);
        }

        /**
         * Add custom headers for this download to the HTTP request
         */
        public Request addRequestHeader(String header, String value) {
            if (header == null) {
                throw new NullPointerException("header cannot be null");
            }
            if (header.contains(":")) {
                throw new IllegalArgumentException("header may not contain ':'");
            }
            if (value == null) {
                value = "";
            }
            mRequestHeaders.add(Pair.create(header, value));
            return this;
        }

        public List<Pair<String, String>> getHeaders() {
            return mRequestHeaders;
        }

        public Long getClipKey(){
            return mClipKey;
        }

        public String getRemoteUri(){ return mRemoteUri; }
    }

    /**
     * The assignment order matters. Request's constructor reads mCursor and calls
     * initializeDownloadFields, which uses mResolver and mContext, so these must be set before new
     * Request(). All later row updates use mClipUri, while initializeDownloadFields builds its own
     * URI from the clip key.
     */
    public DownloadThread(Context context, ContentResolver resolver, Cursor cursor, Uri clipUri){
        mCursor = cursor;
        mClipUri = clipUri;
        mContext = context;
        mResolver = resolver;
        mRequest = new Request();
    }

    /**
     * The extension runs from the last '.' before the first '?' up to that '?', and the clip key
     * replaces the rest. For example, ".../b.mp3?x=1.2" with clip key 123 gives "123.mp3". A last
     * path segment without a '.' gives no extension: ".../b?x=1" gives "123".
     */
    private String generateFilename(Uri uri, String remoteUri) {
        //check for existing file extension
        int firstQuestionMark = remoteUri.indexOf("?");
        // Only the part before the first '?' is searched, so dots inside query values are ignored.
        int pathEnd = firstQuestionMark == -1 ? remoteUri.length() : firstQuestionMark;
        int lastDot = remoteUri.lastIndexOf(".", pathEnd);
        String extensionFilename;

        if (lastDot <= remoteUri.lastIndexOf("/", pathEnd)) {
            //the last path segment has no dot, so there is no extension
            extensionFilename = "";
        } else if (firstQuestionMark == -1) {
            //if there are no GET args, set the extension
            extensionFilename = remoteUri.substring(lastDot, remoteUri.length());
        } else {
            extensionFilename = remoteUri.substring(lastDot, firstQuestionMark);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(mRequest.mClipKey);
        sb.append(extensionFilename);

        return sb.toString();
    }

    /**
     * Becomes true once run has entered its download loop, and stays true afterwards.
     */
    public boolean getStartedState() {
        return isStarted;
    }

    /**
     * Optional. When unset, reportProgress still updates the database but sends nothing.
     */
    public void setReceiver(ResultReceiver receiver) {
        mReceiver = receiver;
    }

    /**
     * Runs the download until it finishes, fails or is cancelled.
     */

    @Override
    public void run() {
        // A cancel before run starts returns without a wake lock, an HTTP client or any
        // DownloadService message.
        if(isCancelled){
            return;
        }

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        State state = new State(mRequest);
        EspnHttpClient client = null;
        // Starts at 1, so an attempt that finishes without a StopRequestException is reported as
        // success. Only the caught exception can change it.
        int finalStatus = 1;
        PowerManager.WakeLock wakeLock = null;
        boolean finished = false;

        /** Initialize wakeLock **/
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

        try {
            // A partial wake lock keeps the CPU running while the screen is off. It is released
            // last, in the finally block.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadThread");
            wakeLock.acquire();

            client = EspnHttpClient.newInstance(DEFAULT_USER_AGENT);

            // Each pass builds a fresh HttpGet from state.mRequestUri, so a redirect that updated
            // it is followed on the next pass. The state object carries across passes.
            while (!finished) {

                isStarted = true;
                checkPausedOrCanceled(state);
                HttpGet request = new HttpGet(state.mRequestUri);

                try {
                    executeDownload(state, client, request);
                    finished = true;
                } catch (RetryDownload ex) {
                    // handleRedirect increments the count before throwing. So up to 10 redirects
                    // are followed, and the 11th stops the download with status 0.
                    if (state.mRedirectCount > 10) {
                        throw new StopRequestException(0, "File could not be downloaded, please try again later");
                    }
                } finally {
                    // Aborting releases the connection whether the attempt succeeded, redirected
                    // or threw.
                    request.abort();
                }
            }

        } catch (StopRequestException error) {
            final String errorMsg = error.getMessage();
            String msg = "Aborting request for download: " + mRequest.mClipKey + ": " + errorMsg;
            // Only StopRequestException is caught here. Other exceptions leave run after the
            // finally block.
            finalStatus = error.mFinalStatus;
            // fall through to finally block
        } finally {
            if (client != null) {
                client.close();
            }
            // The stream is closed before the delete below, so no open handle remains on the
            // partial file.
            closeDestination(state);
            // On status 0, the partial file is deleted, DownloadService receives message 5 for
            // this clip, and a local broadcast carries the error string resource. Any other
            // status, cancel included, sends message 3 and keeps the file.
            if (isStatusError(finalStatus)) {
                if (state.mFilename != null) {
                    new File(state.mFilename).delete();
                    state.mFilename = null;
                }

                Intent anIntent = new Intent(mContext, DownloadService.class);
                anIntent.setData(mClipUri).putExtra(DownloadService.SEND_MSG_ID, 5);
                mContext.startService(anIntent);

                Intent broadcastIntent = new Intent("com.solrotix.radio.downloads");
                broadcastIntent.putExtra("broadcast_resource", R.string.dialog_download_error);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
            } else {
				Intent anIntent = new Intent(mContext, DownloadService.class);
				anIntent.setData(mClipUri).putExtra(DownloadService.SEND_MSG_ID, 3);
				mContext.startService(anIntent);
			}

            if (wakeLock != null) {
                wakeLock.release();
            }
        }
    }

    /**
     * One attempt, whose steps depend on each other in order. setupDestinationFile sets
     * mContinuingDownload and mCurrentBytes. addRequestHeaders turns these into Range and
     * If-Match, and handleExceptionalStatus then expects 206 instead of 200.
     * processResponseHeaders must open the file before transferData writes to it.
     */
    private void executeDownload(State state, EspnHttpClient client, HttpGet request) throws StopRequestException, RetryDownload {
        InnerState innerState = new InnerState();
        byte data[] = new byte[BUFFER_SIZE];

        setupDestinationFile(state, innerState);

        addRequestHeaders(state, request);

        // When the bytes already on disk equal the known total, no request is sent and run treats
        // the attempt as finished. While the total is still -1 this cannot match.
        if (state.mCurrentBytes == state.mTotalBytes) {
            return;
        }

        checkConnectivity();

        HttpResponse response = sendRequest(state, client, request);
        handleExceptionalStatus(state, innerState, response);
        processResponseHeaders(state, innerState, response);

        InputStream entityStream = openResponseEntity(state, response);

        transferData(state, innerState, data, entityStream);
    }

    private void checkConnectivity() throws StopRequestException {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // no active network is reported as null
        if (info == null || !info.isAvailable()) {
            throw new StopRequestException(0, "network error");
        }
    }

    /**
     * Transfers data from the inputStream to the destination file.
     */
    private void transferData(State state, InnerState innerState, byte[] data, InputStream entityStream) throws StopRequestException {
        // Loops until read returns -1. Each chunk is written, counted and reported, then followed
        // by a cancel check. A cancel therefore takes effect between chunks, with the bytes
        // written so far left in the file.
        for (; ; ) {
            int bytesRead = readFromResponse(state, innerState, data, entityStream);
            if (bytesRead == -1) { // success, end of stream already reached
                handleEndOfStream(state, innerState);
                return;
            }

            state.mGotData = true;
            writeDataToDestination(state, data, bytesRead);
            state.mCurrentBytes += bytesRead;
            reportProgress(state, innerState);

            checkPausedOrCanceled(state);
        }
    }

    /**
     * Internal helper to close the destination stream.
     */
    private void closeDestination(State state) {
        try {
            if (state.mStream != null) {
                state.mStream.close();
                state.mStream = null;
            }
        } catch (IOException ex) {
            // nothing can really be done if the file can't be closed
        }
    }

    /**
     * An IllegalArgumentException from execute, such as for a malformed request URI, fails with
     * status 0. I/O errors take their status from getFinalStatusForHttpError.
     */
    private HttpResponse sendRequest(State state, EspnHttpClient client, HttpGet request) throws StopRequestException {
        try {
            return client.execute(request);

        } catch (IllegalArgumentException ex) {
            throw new StopRequestException(0, "while trying to execute request: " + ex.toString(), ex);
        } catch (IOException ex) {
            logNetworkState();
            throw new StopRequestException(getFinalStatusForHttpError(state), "while trying to execute request: "
                    + ex.toString(), ex);
        }
    }

    /**
     * Ignores its argument and returns 0, so every network failure counts as an error in run.
     */
    private int getFinalStatusForHttpError(State state) {
        return 0;
    }

    /**
     * Reads the response headers and opens the destination file for a download that is not being resumed.
     */
    private void processResponseHeaders(State state, InnerState innerState, HttpResponse response) throws StopRequestException {
        // A resumed download already has an append stream open from setupDestinationFile, so the
        // headers, the file name and the database fields are left as they are.
        if (state.mContinuingDownload) {
            return; // processing not required
        }

        readResponseHeaders(state, innerState, response);

        // Example: request URI ".../show.mp3?token=1" with clip key 123 yields "123.mp3", under
        // the show directory that setDestinationFileDir chooses.
        String filename = generateFilename(mClipUri, state.mRequestUri);
        mRequest.setDestinationFileDir(mContext, filename);
        state.mFilename = mRequest.mDestinationUri;

        try {
            File destinationFile = new File(state.mFilename);
            destinationFile.createNewFile();
            // Opening without append empties any earlier file; this path runs only for a fresh
            // download.
            state.mStream = new FileOutputStream(destinationFile);

        } catch (FileNotFoundException exc) {
            throw new StopRequestException(0, "error while opening destination file");
        } catch (IOException e) {
            // Other I/O failures are printed and ignored. If mStream is still null,
            // writeDataToDestination opens the file in append mode on the first chunk.
            e.printStackTrace();
        }

        // Runs after readResponseHeaders, so the stored total comes from Content-Length.
        updateDatabaseFromHeaders(state, innerState);
    }

    /**
     * Stores the file path and total size, sets is_downloading to 1, then notifies the clip,
     * clips, shows and downloads URIs.
     */
    private void updateDatabaseFromHeaders(State state, InnerState innerState) {
        ContentValues values = new ContentValues();
        values.put("audio_filename", state.mFilename);
        values.put("audio_data_size_total", state.mTotalBytes);
        values.put("is_downloading", 1);

        mContext.getContentResolver().update(mClipUri, values, null, null);

        mContext.getContentResolver().notifyChange(mClipUri, null);
        mContext.getContentResolver().notifyChange(EspnRadioContract.Clips.CONTENT_URI, null);
        mContext.getContentResolver().notifyChange(EspnRadioContract.Shows.CONTENT_URI, null);
        mContext.getContentResolver().notifyChange(EspnRadioContract.Clips.DOWNLOADS_URI, null);
    }

    /**
     * Read headers from the HTTP response and store them into local state.
     */
    private void readResponseHeaders(State state, InnerState innerState, HttpResponse response) throws StopRequestException
    {
        Header header = response.getFirstHeader("Content-Disposition");
        if (header != null) {
            innerState.mHeaderContentDisposition = header.getValue();
        }
        header = response.getFirstHeader("Content-Location");
        if (header != null) {
            innerState.mHeaderContentLocation = header.getValue();
        }
        // Content-Length sets both the state total and the request total. A value parseLong cannot
        // read throws NumberFormatException, and an absent header fails the download with status
        // 0.
        header = response.getFirstHeader("Content-Length");
        if (header != null) {
            innerState.mHeaderContentLength = header.getValue();
            state.mTotalBytes = mRequest.mTotalBytes = Long.parseLong(innerState.mHeaderContentLength);
        }

        if (innerState.mHeaderContentLength == null) {
            throw new StopRequestException(0, "can't know the size of download, giving up, perhaps add check for transfer encoding");
        }
    }

    /**
     * Only cancellation is checked. It maps to status 1, which run does not treat as an error.
     */
    private void checkPausedOrCanceled(State state) throws StopRequestException {
        if (isCancelled) {
            throw new StopRequestException(1,
                    "thread interrupt() was called.  Cancel download");
        }
    }

    /**
     * Called from another thread. run sees the change at its next check, either before an attempt
     * or after the next chunk.
     */
    public void setCancelStatus(boolean status) {
        isCancelled = status;
    }

    public void throwStopException() {
    }

    /**
     * Both limits must be exceeded. With 4096-byte reads, the first push comes after the second
     * chunk, at 8192 bytes, since 4096 is not more than 4096. mTimeLastNotification starts at 0,
     * so the time test passes at first. Each push writes the downloaded count and sends result
     * code 1 with current_bytes, total_bytes and the clip key under current_uri.
     */
    private void reportProgress(State state, InnerState innerState) {
        final long now = System.currentTimeMillis();

        //push new value on the Database
        if (state.mCurrentBytes - state.mBytesNotified > MIN_PROGRESS_STEP
                && now - state.mTimeLastNotification > MIN_PROGRESS_TIME) {

            ContentValues values = new ContentValues();
            values.put("audio_data_size_downloaded", state.mCurrentBytes);
            mContext.getContentResolver().update(mClipUri, values, null, null);

            state.mBytesNotified = state.mCurrentBytes;
            state.mTimeLastNotification = now;

            Bundle resultData = new Bundle();
            resultData.putLong("current_bytes", state.mCurrentBytes);
            resultData.putLong("total_bytes", state.mTotalBytes);
            resultData.putLong("current_uri", mRequest.mClipKey);

            if (mReceiver != null) {
                mReceiver.send(1, resultData);
            }
        }
    }

    /**
     * Opens an append stream lazily when none exists, so bytes land after whatever the file
     * already holds. A write failure stops the download with status 0.
     */
    private void writeDataToDestination(State state, byte[] data, int bytesRead) throws StopRequestException {
        try {
            if (state.mStream == null) {
                state.mStream = new FileOutputStream(state.mFilename, true);
            }
            state.mStream.write(data, 0, bytesRead);
        } catch (IOException ex) {
            throw new StopRequestException(0, "couldn't write stream to disk, check I/O");
        }
    }

    /**
     * Called when we've reached the end of the HTTP response stream, to update the database.
     */
    private void handleEndOfStream(State state, InnerState innerState) throws StopRequestException {
        // Marks the clip as downloaded with its final byte count and is_downloading 0, then
        // notifies observers. It also closes the cursor handed to the constructor; this success
        // path is the only place that does so.
        ContentValues values = new ContentValues();
        values.put("audio_data_size_downloaded", state.mCurrentBytes);

        values.put("is_downloaded", 1);
        values.put("is_downloading", 0);

        mContext.getContentResolver().update(mClipUri, values, null, null);

        mContext.getContentResolver().notifyChange(EspnRadioContract.Clips.DOWNLOADS_URI, null);
        mContext.getContentResolver().notifyChange(EspnRadioContract.Shows.CONTENT_URI, null);
        mContext.getContentResolver().notifyChange(mClipUri, null);
        mCursor.close();
    }

    /**
     * Read some data from the HTTP response stream, handling I/O errors.
     */
    private int readFromResponse(State state, InnerState innerState, byte[] data, InputStream entityStream) throws StopRequestException {
        try {
            // read(byte[]) blocks until at least one byte arrives or the stream ends, so it
            // returns a positive count or -1.
            return entityStream.read(data);
        } catch (IOException ex) {
            // Before failing, the count received so far is saved to the row.
            ContentValues values = new ContentValues();
            values.put("audio_data_size_downloaded", state.mCurrentBytes);
            mContext.getContentResolver().update(mClipUri, values, null, null);

            int finalStatus = getFinalStatusForHttpError(state);
            throw new StopRequestException(finalStatus, "while reading response: " + ex.toString(), ex);
        }
    }

    private InputStream openResponseEntity(State state, HttpResponse response) throws StopRequestException {
        try {
            // An I/O error while opening the body fails with the status from
            // getFinalStatusForHttpError.
            return response.getEntity().getContent();
        } catch (IOException ex) {
            logNetworkState();
            int finalStatus = getFinalStatusForHttpError(state);
            throw new StopRequestException(finalStatus, "while getting entity: " + ex.toString(), ex);
        }
    }

    private void logNetworkState() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Add custom headers for this download to the HTTP request
     */
    private void addRequestHeaders(State state, HttpGet request) {

        // Custom headers go on every attempt. On a resume, Range asks for the bytes after those
        // already on disk: 5000 bytes written gives "bytes=5000-". If-Match sends the stored ETag
        // when there is one, so the server returns partial content only for the same entity.
        for (Pair<String, String> header : mRequest.getHeaders()) {
            request.addHeader(header.first, header.second);
        }

        if (state.mContinuingDownload) {
            if (state.mHeaderETag != null) {
                request.addHeader("If-Match", state.mHeaderETag);

            }
            request.addHeader("Range", "bytes=" + state.mCurrentBytes + "-");

        }
    }

    /**
     * Prepare the target file. An existing non-empty file is reopened for appending so the
     * download can resume; an empty one is deleted.
     */
    private void setupDestinationFile(State state, InnerState innerState) throws StopRequestException {
        // A null or empty name means there is no earlier file, so the download starts fresh.
        if (!TextUtils.isEmpty(state.mFilename)) {

            //check for pre-existing files

            File origFile = new File(state.mFilename);
            if (origFile.exists()) {
                long fileLength = origFile.length();
                if (fileLength == 0) {
                    // file is empty, should attempt re-download
                    origFile.delete();
                    state.mFilename = null;
                } else {
                    try {
                        state.mStream = new FileOutputStream(state.mFilename, true);
                    } catch (FileNotFoundException exc) {
                        throw new StopRequestException(0, "Trying to resume a download that can't be resumed");
                    }
                    // The file's length becomes the resume offset used in the Range header.
                    state.mCurrentBytes = (int) fileLength;
                    if (mRequest.mTotalBytes != -1) {
                        innerState.mHeaderContentLength = Long.toString(mRequest.mCurrentBytes);
                    }
                    state.mHeaderETag = mRequest.mETag;
                    // Marks the attempt as a resume. addRequestHeaders adds Range,
                    // handleExceptionalStatus expects 206, and processResponseHeaders is skipped.
                    state.mContinuingDownload = true;
                }
            }
        }
    }

    /**
     * Check the HTTP response status and handle anything unusual (e.g. not
     * 200/206).
     */
    private void handleExceptionalStatus(State state, InnerState innerState, HttpResponse response) throws StopRequestException, RetryDownload {
        // Checks run in order. A 503 always throws, and a redirect with a Location header throws
        // RetryDownload. Anything else must match the expected status or handleOtherStatus throws;
        // this includes a redirect without Location.
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == 503) {
            handleServiceUnavailable(state, response);
        }

        if (statusCode == 301
                || statusCode == 302
                || statusCode == 303
                || statusCode == 307) {
            handleRedirect(state, response, statusCode);
        }

        int expectedStatus = state.mContinuingDownload ? 206 : 200;
        if (statusCode != expectedStatus) {
            handleOtherStatus(state, innerState, statusCode);
        }
    }

    /**
     * Sets the retry fields, then always fails with status 0. Retry-After seconds are clamped to
     * 30..300, a random 0..30 is added, and the sum is converted to milliseconds: Retry-After 10
     * with a draw of 12 gives 42000. A negative value gives 0 with no jitter, and a non-numeric
     * one leaves mRetryAfter unchanged.
     */
    private void handleServiceUnavailable(State state, HttpResponse response) throws StopRequestException {
        state.mCountRetry = true;
        Header header = response.getFirstHeader("Retry-After");
        if (header != null) {
            try {
                state.mRetryAfter = Integer.parseInt(header.getValue());
                if (state.mRetryAfter < 0) {
                    state.mRetryAfter = 0;
                } else {
                    if (state.mRetryAfter < MIN_RETRY_AFTER) {
                        state.mRetryAfter = MIN_RETRY_AFTER;
                    } else if (state.mRetryAfter > MAX_RETRY_AFTER) {
                        state.mRetryAfter = MAX_RETRY_AFTER;

                    }
                    Random random = new Random(SystemClock.uptimeMillis());
                    int rand = random.nextInt(MIN_RETRY_AFTER + 1);
                    state.mRetryAfter += rand;
                    state.mRetryAfter *= 1000;
                }
            } catch (NumberFormatException ex) {
            }
        }
        throw new StopRequestException(0, "got a 503 will re-try later");
    }

    /**
     * A relative Location resolves against the clip's original remote URI, not the current
     * state.mRequestUri. For 301, 302 and 303 the target is also recorded in mNewUri, while 307
     * only changes the next request. A missing Location returns, so handleExceptionalStatus
     * reports the status as an error.
     */
    private void handleRedirect(State state, HttpResponse response, int statusCode) throws StopRequestException, RetryDownload {
        Header header = response.getFirstHeader("Location");
        if (header == null) {
            return;
        }

        String newUri;
        try {
            newUri = new URI(mRequest.mRemoteUri)
                    .resolve(replaceIllegalCharacters(header.getValue()))
                    .toString();
        } catch (URISyntaxException ex) {
            throw new StopRequestException(0, "Couldn't resolve redirect");
        }
        ++state.mRedirectCount;
        state.mRequestUri = newUri;
        if (statusCode == 301
                || statusCode == 303
                || statusCode == 302) {
            state.mNewUri = newUri;
        }
        throw new RetryDownload();
    }

    /*
    * This function replaces any illegal characters in the uri
    */
    private static URI replaceIllegalCharacters(String uri) throws URISyntaxException {
        nthOccurrence(uri, '/', 3);

        // Any illegal characters (currently only "|") in the url
        // are replaced with the escape equivalent "%7C".
        String replacedString = uri.replace("|", "%7C");

        return new URI(replacedString);
    }

    /*
     * This function finds the nth occurrence of a character in a string
     */
    public static int nthOccurrence(String str, char delim, int nth) {
        int pos = str.indexOf(delim, 0);
        while (nth-- > 0 && pos != -1)
            pos = str.indexOf(delim, pos + 1);
        return pos;
    }

    private void handleOtherStatus(State state, InnerState innerState, int statusCode) throws StopRequestException {
        final int finalStatus = 0;
        // A 416 throws an unchecked IllegalStateException, which run's catch of
        // StopRequestException does not take. Every other unexpected code stops with status 0 and
        // puts the code in the message.
        if (statusCode == 416) {
            throw new IllegalStateException("Http Range request failure: totalBytes = " + state.mTotalBytes +
                    ", bytes recvd so far: " + state.mCurrentBytes);
        }

        throw new StopRequestException(finalStatus,
                "http error " + statusCode + ", mContinuingDownload: " + state.mContinuingDownload);
    }

    /**
     * Only 0 is an error; 1, from success or cancel, is not.
     */
    private boolean isStatusError(int finalStatus) {
        return finalStatus == 0;
    }

    /**
     * State for the entire run() method.
     */
    static class State {
        public String mRequestUri;
        public String mNewUri;
        public int mRedirectCount;
        public String mFilename;
        public FileOutputStream mStream;
        public String mHeaderETag;
        public boolean mContinuingDownload;
        public long mBytesNotified;
        public long mTimeLastNotification;
        public boolean mCountRetry;
        /**
         * In milliseconds once a valid Retry-After has been parsed.
         */
        public int mRetryAfter;
        public long mTotalBytes;
        public long mCurrentBytes;


        public boolean mGotData;

        /**
         * Starts with a total of -1 for an unknown size, and copies the request URI, destination
         * and byte count from the Request. The destination is still null when run creates the
         * state, so setupDestinationFile finds no file to resume on the first attempt.
         */
        public State(Request request) {
            mCountRetry = false;
            mRetryAfter = 0;
            mRedirectCount = 0;
            mGotData = false;
            mTotalBytes = -1;
            mCurrentBytes = 0;
            mContinuingDownload = false;
            mBytesNotified = 0;
            mTimeLastNotification = 0;

            mRequestUri = request.mRemoteUri;
            mFilename = request.mDestinationUri;
            mCurrentBytes = request.mCurrentBytes;
        }
    }

    /**
     * State within executeDownload(), reset on each HTTP request.
     */
    private static class InnerState {
        /**
         * Also set by setupDestinationFile on a resume. readResponseHeaders requires it on a fresh
         * download.
         */
        public String mHeaderContentLength;
        public String mHeaderContentDisposition;
        public String mHeaderContentLocation;
    }

    /**
     * Bounds in seconds for Retry-After, applied before jitter and the conversion to milliseconds.
     */
    private static final int MAX_RETRY_AFTER = 300;
    private static final int MIN_RETRY_AFTER = 30;
    private static final String DEFAULT_USER_AGENT = "EspnDownloadManager";
    /**
     * Relative to the app's files directory. Both paths get the show key and file name appended.
     */
    private static final String INTERNAL_FILE_PATH = "audio";
    private static final String EXTERNAL_FILE_PATH = "Android/data/com.solrotix.radio/files/audio/";

    private final Context mContext;
    private final ContentResolver mResolver;
    private final Uri mClipUri;
    /**
     * Shared with Request's constructor, and closed by handleEndOfStream.
     */
    private final Cursor mCursor;
    private final Request mRequest;

    /**
     * Written by setCancelStatus from other threads and read by run's checks.
     */
    private boolean isCancelled = false;
    private boolean isStarted = false;
    private ResultReceiver mReceiver;
}
