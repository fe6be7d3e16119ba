package com.larvalabs.slidescreen;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for tests: a fresh Database for each test's application, and running work on the
 * database writer thread.
 */
public class TestSupport {

    /** Drops the Database singleton, so the next getDatabase opens this test's database. */
    public static void resetDatabase() throws Exception {
        // Both static fields are cleared. Leaving either one would carry the previous test's
        // database or writer into the next.
        for (String name : new String[]{"database", "writerHandler"}) {
            Field field = Database.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the work on the writer thread and waits for it and everything posted before it. */
    public static void onWriter(final Runnable work) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The handler runs posts in order, so when this one runs, everything posted before it has
        // run.
        Database.getWriterHandler().post(new Runnable() {
            public void run() {
                try {
                    work.run();
                } finally {
                    done.countDown();
                }
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("Writer thread did not finish.");
        }
    }

    /** Waits until the writer thread has run everything posted so far. */
    public static void drainWriter() throws InterruptedException {
        onWriter(new Runnable() {
            public void run() {
            }
        });
    }
}
