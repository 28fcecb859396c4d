/*
 * Loads bitmaps over HTTP on a single daemon worker thread and delivers each result or error to
 * its callback through the Handler the singleton captured. getImage queues a request and wakes the
 * worker, which takes the oldest request, downloads and decodes it, and posts loaded or failure
 * back. removeCallback drops requests that are still waiting, but a request the worker has already
 * taken still reports back. Callers and the worker share the queue and touch it only while holding
 * its monitor.
 */
package com.solrotix.radio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads bitmaps on a background thread and reports the results through the handler's thread.
 */
public class Cache {
    
    public static Cache get() {
        return gCache;
    }
    
    public interface Callback {
        void failure(String url, Throwable t);
        void loaded(String url, Bitmap bitmap);
    }
    
    
    
    // Data
    
    public static Cache gCache = new Cache();
    
    /**
     * The no-argument Handler binds to the looper of whichever thread first loads the Cache class,
     * because gCache is created during class initialisation; callbacks run on that thread.
     */
    private Handler fHandler = new Handler();
    
    private static class QueueItem {
        String url;
        Callback callback;
        
        QueueItem(String u, Callback c) {
            url = u;
            callback = c;
        }        
    }
    
    private LinkedList<QueueItem> fQueue = new LinkedList<QueueItem>(); // guarded by its own monitor
    
    

    // Methods
    
    private Cache() {
        // Being a daemon keeps the endless worker loop from holding the process alive.
        Thread thread = new Thread(new NetworkThread());
        thread.setDaemon(true);
        thread.start();
    }
    
    
    public void getImage(String url, Callback callback) {
        synchronized (fQueue) {
            // Adding at the head while the worker removes from the tail gives first-in, first-out
            // order: if A is queued and then B, A is fetched first.
            fQueue.addFirst(new QueueItem(url, callback));
            // A single notify is enough because only one worker thread waits on the queue.
            fQueue.notify();
        }
        
    }
    
    public void removeCallback(Callback callback) {
        synchronized (fQueue) {
            Iterator<QueueItem> iter = fQueue.iterator();
            while (iter.hasNext()) {
                QueueItem queueItem = iter.next();
                // Callbacks are compared by identity, so every pending request for that callback
                // object is removed.
                if (queueItem.callback == callback) {
                    iter.remove();
                }
            }
        }
    }

    
    private class NetworkThread implements Runnable {

        @Override
        public void run() {
            final HttpClient httpClient = new DefaultHttpClient();
            
            while (true) {
                final QueueItem current;
                synchronized (fQueue) {
                    // requests may be removed again before this thread wakes up
                    while (fQueue.isEmpty()) {
                        try {
                            fQueue.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    current = fQueue.removeLast();
                }
                
                try {
                    HttpGet httpGet = new HttpGet(current.url);
                    HttpResponse response = httpClient.execute(httpGet);
                    HttpEntity entity = response.getEntity();
                    InputStream inputStream = entity.getContent();
                    final Bitmap bitmap;
                    try {
                        // decodeStream returns null for data it cannot decode, so loaded may
                        // receive a null bitmap.
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } finally {
                        // Closing the stream releases the connection, even when decoding throws.
                        inputStream.close();
                    }
                    entity.consumeContent();
                    
                    fHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            current.callback.loaded(current.url, bitmap);
                        }
                    });
                }
                catch (final Throwable ex) {
                    // Any throwable from the request, reading or decoding goes to failure on the
                    // handler thread, and the loop moves on to the next request.
                    fHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            current.callback.failure(current.url, ex);
                        }
                    });
                }
            }
        }
        
    }

}
