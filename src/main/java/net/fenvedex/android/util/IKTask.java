/*
 * Runs background jobs on their own threads, with a Manager capping how many run at once. Tasks
 * are grouped by key, and only one task of a key waits in the run queue at a time. When a run
 * ends, every task in that key's group gets finish() with the task that ran. A static lock shared
 * by all managers guards the queue, the running list and the key table, and each finished run
 * starts the next waiting tasks.
 */
package net.fenvedex.android.util;

import android.util.Log;

import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

public abstract class IKTask {

    /**
     * Static, so every Manager instance synchronises on the same monitor.
     */
    static final Object lock = new Object();
    Thread thread;
    Manager parent;
    String key;
    /**
     * Volatile, so main() on the worker thread sees a cancel() made from another thread through
     * isCanceled().
     */
    volatile Boolean cancel = false;

    Runnable runnable = new Runnable() {
        public void run() {
            living();
        }
    };

    /**
     * A random UUID key puts the task in a group of its own.
     */
    public IKTask() {
        key = UUID.randomUUID().toString();
    }

    public IKTask(String key) {
        this.key = key;
    }

    /**
     * Runs on the worker thread. After main() returns, the manager delivers the finish() callbacks
     * and then fills the freed slot. parent is read once into a local because removeTask() on
     * another thread may null it in the meantime.
     */
    private void living() {
        main();
        Manager manager = parent;
        if (manager != null) {
            manager.finish(this);
            manager.execute();
        }
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Boolean isCanceled() {
        return this.cancel;
    }

    public void register(Manager manager) {
        if (manager != null) {
            manager.addTask(this);
        }
    }

    public void remove() {
        if (parent != null) {
            parent.removeTask(this);
        }
    }

    /**
     * Removal comes first, so a task still waiting never starts; a running one keeps running and
     * only sees the flag.
     */
    public void cancel() {
        this.remove();

        this.cancel = true;
    }

    public abstract void finish(IKTask task);

    public abstract void main();

    public static class Manager {

        private int maximumActivate;
        private Vector<IKTask> waiting;
        private Vector<IKTask> live;
        private Hashtable<String, Vector<IKTask>> hash;

        public Manager() {
        	// A limit of 1 by default, so tasks run one at a time unless it is raised.
        	maximumActivate = 1;
            waiting = new Vector<IKTask>();
            live = new Vector<IKTask>();
            hash = new Hashtable<String, Vector<IKTask>>();
        }

        public void setMaximumActivate(int maximumActivate) {
            this.maximumActivate = maximumActivate;
        }

        public int getMaximumActivate() {
            return maximumActivate;
        }

        public void addTask(IKTask task) {
            Vector<IKTask> vector;
            synchronized (lock) {
                if (task == null) {
                    return;
                }
                vector = hash.get(task.key);
                if (vector == null) {
                    vector = new Vector<IKTask>();
                    hash.put(task.key, vector);
                }
                // Adding the same instance twice does nothing, and this return skips execute() as
                // well.
                if (vector.contains(task)) {
                    return;
                }
                // parent is set before the task can start, so that living() reports back to this
                // manager.
                task.parent = this;
                vector.add(task);
                this.appendScheduler(task);
            }

            this.execute();
        }

        /**
         * Takes the task out of the waiting and live lists and drops its key entry once no task is
         * left under it, then fills any freed slots.
         */
        public void removeTask(IKTask task) {

            synchronized (lock) {
                if (task == null) return;
                if (hash.get(task.key) == null) return;

                Vector<IKTask> vector = hash.get(task.key);
                if (vector != null) {
                    vector.remove(task);
                    if (vector.size() > 0) {
                        // another task with the same key takes this one's place in the queue
                        if (waiting.contains(task) == true) {
                            IKTask born = vector.get(0);
                            int index = waiting.indexOf(task);
                            waiting.add(index, born);
                        }
                    }
                }

                task.parent = null;
                if (waiting.contains(task) == true) {
                    waiting.remove(task);
                }
                if (live.contains(task) == true) {
                    live.remove(task);
                }
                // vector is non-null here because the check above returned when the key had no
                // entry.
                if (vector.isEmpty()) {
                    hash.remove(task.key);
                }

            }
            this.execute();
        }

        /**
         * The waiting queue holds at most one task per key. A task whose key is already queued is
         * kept only in its key group and is reached through that group's finish() callbacks.
         */
        void appendScheduler(IKTask task) {

            synchronized (lock) {
                for (IKTask t : waiting) {
                    if (t.key.equals(task.key) == true) {
                        return;
                    }
                }
                waiting.add(task);
            }

        }

        void execute() {

            synchronized (lock) {
                // Starts as many waiting tasks as there are free slots, oldest first. For example,
                // a limit of 2 with 1 live and 3 waiting starts 1. A negative count, after the
                // limit is lowered, starts nothing.
                int numberOfBorn = maximumActivate - live.size();
                if (numberOfBorn > 0) {
                    if (numberOfBorn > waiting.size()) {
                        numberOfBorn = waiting.size();
                    }
                    for (int i = 0; i < numberOfBorn; i++) {
                        IKTask task = waiting.get(0);
                        live.add(task);
                        waiting.remove(0);
                        task.thread = new Thread(task.runnable);
                        task.thread.setName("IKTask");
                        task.thread.start();
                    }
                }
            }

        }

        /**
         * Called on the worker thread while holding the shared lock. Every task in the finished
         * task's key group, including the task itself, gets finish(task), and then the whole group
         * entry is dropped. An exception from a callback is logged and stops the remaining
         * callbacks.
         */
        void finish(IKTask task) {

            synchronized (lock) {
                try {
                    live.remove(task);
                    Vector<IKTask> vector = hash.get(task.key);
                    for (IKTask listener : vector) {
                        listener.finish(task);
                    }
                    hash.remove(task.key);
                } catch (Exception e) {
                    Log.e("IKTask.Manager", "finish : " + e.getLocalizedMessage());
                }
            }

        }
    }
}
