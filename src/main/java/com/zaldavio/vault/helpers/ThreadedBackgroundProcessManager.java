package com.zaldavio.vault.helpers;

import android.os.Build;

import com.github.droidfu.App;
import com.zaldavio.lightspeed.Exceptions;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ThreadedBackgroundProcessManager extends ThreadPoolExecutor {

    private static final ConcurrentHashMap<String, PriorityRunnable> keyedTasks = new ConcurrentHashMap<String, PriorityRunnable>();

    private static PriorityBlockingQueue<PriorityRunnable> workQueue = new PriorityBlockingQueue<PriorityRunnable>(10,
            new Comparator<PriorityRunnable>() {
                @Override
                public int compare(PriorityRunnable lhs, PriorityRunnable rhs) {
                    // Higher groups run first; within a group the higher priority number, the
                    // later-created task, runs first. A group-7 task beats any group-3 task.
                    return lhs.priorityGroup == rhs.priorityGroup ? rhs.priority - lhs.priority
                            : rhs.priorityGroup - lhs.priorityGroup;
                }
            });

    private static final ThreadedBackgroundProcessManager taskExecutor;
    static {
        // On SDK 10 and below the pool has a single thread.
        int cores = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ? App.getNumCores() : 1;
        taskExecutor = new ThreadedBackgroundProcessManager((BlockingQueue) workQueue, cores);
    }

    /**
     * If a task with the same key is still pending or running, the new task is chained onto it
     * rather than submitted, so same-key tasks never run side by side. Holds the class lock, as
     * the end of a chain does, so a key is never registered after its task has ended.
     */
    public static synchronized void addTask(PriorityRunnable task) {
        String taskName = task.key;
        if(taskName != null) {
            PriorityRunnable alreadyInQueue = keyedTasks.get(taskName);
            if(alreadyInQueue != null) {
                chainTasks(task, alreadyInQueue);
                return;
            }
        }
        try {
            taskExecutor.execute(task);
        } catch(OutOfMemoryError e) {
            Exceptions.clearThumbnails();
            taskExecutor.execute(task);
        }

        // The key is registered only after submission, and removed when the task and its chain
        // finish.
        if(taskName != null)
            keyedTasks.put(taskName, task);
    }

    /**
     * Walks runAfter links to the tail and appends there, so chained tasks run in the order they
     * were added.
     */
    private static void chainTasks(PriorityRunnable task, PriorityRunnable queuedTask) {
        AtomicReference<PriorityRunnable> needingRun = queuedTask.runAfter;

        while(needingRun.get() != null)
            needingRun = needingRun.get().runAfter;

        needingRun.set(task);
    }

    public ThreadedBackgroundProcessManager(BlockingQueue<Runnable> workQueue, int cores) {
        // Core and maximum sizes are equal, so the pool is fixed. Extra tasks wait in the priority
        // queue, ordered by the comparator.
        super(cores, cores, 5, TimeUnit.SECONDS, workQueue,
                new ThreadFactory() {
                    public Thread newThread(final Runnable r) {
                        Thread t = new Thread(r, "backgroundProcess");
                        // Workers run one step below normal priority.
                        t.setPriority(Thread.NORM_PRIORITY - 1);

                        return t;
                    }
                });
    }

    public static abstract class PriorityRunnable implements Runnable {

        /**
         * Counts constructions; each new task gets a higher priority than the ones before it.
         */
        private static int priorityCount = 0;

        final int priorityGroup;
        final String key;
        final int priority;
        final AtomicReference<PriorityRunnable> runAfter = new AtomicReference<PriorityRunnable>(null);

        public static final int IDLEGroup = 0;
        public static final int MAKELOWERCACHEGroup = 1;
        public static final int MAKECACHEGroup = 2;
        public static final int UPDATETHUMBNAILGroup = 3;
        /**
         * Groups sharing a number, 5 here and 8 below, are ordered only by creation.
         */
        public static final int ANALYTICSGroup = 5;
        public static final int PRELOADTHUMBNAILGroup = 5;
        public static final int GIFTHUMBNAILGroup = 6;
        public static final int VISIBLETHUMBNAILGroup = 7;
        public static final int ZOOMGROUP = 8;
        public static final int ITEMGroup = 8;
        public static final int LOADERGroup = 9;
        public static final int UIGroup = 10;

        public PriorityRunnable(int priorityGroup, String key) {
            this.priorityGroup = priorityGroup;
            this.key = key;
            this.priority = priorityCount++;
        }

        /**
         * Chained tasks run on this same worker thread after execute(). The key is cleared only by
         * the last task of the chain, under the lock that addTask holds, so a same-key task added
         * meanwhile either still chains or is submitted anew.
         */
        @Override
        public void run() {
            execute();
            PriorityRunnable target;
            synchronized (ThreadedBackgroundProcessManager.class) {
                target = runAfter.get();
                if(target == null && key != null)
                    keyedTasks.remove(key);
            }
            if(target != null)
                target.run();
        }

        public abstract void execute();
    }


}
