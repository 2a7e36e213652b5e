// Stand-in for the game's SoundEngineExecutor: one thread that runs the sound engine's OpenAL tasks in order.
package net.minecraft.client.sounds;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;

public class SoundEngineExecutor implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean shutdown;
    private Thread thread;

    public SoundEngineExecutor() {
        thread = createThread();
        thread.start();
    }

    private Thread createThread() {
        Thread created = new Thread(this::run, "Sound engine");
        created.setDaemon(true);
        return created;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
        LockSupport.unpark(thread);
    }

    private void run() {
        while (!shutdown) {
            Runnable task;
            while ((task = tasks.poll()) != null) task.run();
            if (!shutdown && tasks.isEmpty()) waitForTasks();
        }
    }

    protected void waitForTasks() {
        LockSupport.park(this);
    }

    /** Stops the thread, drops what is queued and starts a fresh thread. */
    public void flush() {
        shutdown = true;
        LockSupport.unpark(thread);
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        tasks.clear();
        shutdown = false;
        thread = createThread();
        thread.start();
    }
}
