package com.larvalabs.slidescreen.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A HashMap that uses SoftReferences to store objects, accomplishing a sort of caching.
 * Items will remain as long as the VM has enough memory.
 *
 * @param <K> the key for the table
 * @param <V> the value of the table
 */
public class HashCache<K, V> {

    /**
     * The reverse map lets the cleanup thread find the key for a reference that has been cleared.
     */
    private HashMap<K, SoftReference<V>> map;

    private HashMap<SoftReference<V>, K> reverseMap;

    private ReferenceQueue rq;

    private Thread thread;

    private boolean killed = false;

    public HashCache() {
        map = new HashMap<K, SoftReference<V>>();
        reverseMap = new HashMap<SoftReference<V>, K>();
        rq = new ReferenceQueue();
        thread = new Thread(new Runnable() {
            public void run() {
                Util.debug("HashCache", "Starting up RQ thread.");
                while (true) {
                    try {
                        // remove() blocks until the collector queues a cleared reference; the
                        // lookup and removal are then done under the cache's own lock so they
                        // cannot interleave with put and get.
                        SoftReference ref = (SoftReference) rq.remove();
                        synchronized (HashCache.this) {
                            // If a key is overwritten, its old reference stays in reverseMap until
                            // it is cleared; the key's entry goes only if it still holds that
                            // reference.
                            K key = reverseMap.remove(ref);
                            if (key != null) {
                                Util.debug("HashCache", "RQ: Found reference to remove: " + key);
                                if (map.get(key) == ref) {
                                    map.remove(key);
                                }
                            } else {
                                Util.debug("HashCache", "Key not found for removed reference.");
                            }
                        }
                    } catch (InterruptedException e) {
                        // Only an interrupt sent by destroy ends the loop; any other interrupt is
                        // ignored and the loop keeps waiting.
                        if (killed) {
                            Util.debug("HashCache", "Shutting down RQ thread.");
                            break;
                        }
                    }
                }
            }
        }, "HashCache");
        thread.start();
    }

    public synchronized void put(K key, V value) {
        SoftReference<V> ref = new SoftReference(value, rq);
        map.put(key, ref);
        reverseMap.put(ref, key);
    }

    /**
     * This may return null even when the key is present, if the collector has cleared the value
     * but the thread has not yet removed the entry.
     */
    public synchronized V get(K key) {
        SoftReference<V> ref = map.get(key);
        if (ref != null) {
            return ref.get();
        } else {
            return null;
        }
    }

    /**
     * The cleanup thread is not a daemon, so it keeps running until destroy is called.
     */
    public void destroy() {
        Util.debug("HashCache", "Cache destroyed.");
        killed = true;
        thread.interrupt();
    }

    /**
     * Returns the number of entries in the cache.
     * @return the size of the the cache (number of entries)
     */
    public synchronized int size() {
        return map.size();
    }

    public static void main(String[] args) {
        HashCache<Integer,byte[]> cache = new HashCache<Integer,byte[]>();
        int size = 1000000;
        System.out.println("Adding 10:");
        for (int i = 1; i <= 10; i++) {
            byte[] b = new byte[size];
            cache.put(i, b);
        }
        System.out.println("Found item for key '"+100+"': "+(cache.get(100)!=null));
        for (int i = 1; i <= 10; i++) {
            System.out.println("Found item for key '"+i+"': "+(cache.get(i)!=null));
        }
        System.out.println("Adding 100, with some overwriting:");
        for (int i = 1; i <= 100; i++) {
            byte[] b = new byte[size];
            cache.put(i, b);
        }
        for (int i : new int[] {1, 9, 81}) {
            System.out.println("Found item for key '"+i+"': "+(cache.get(i)!=null));
        }
        cache.destroy();
    }


}
