// Stand-in for Minecraft 1.21.1 (util.thread.ThreadExecutor): tasks queue up and run when the game loop gets to them.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public abstract class class_4093<R extends Runnable> implements Executor { // util.thread.ThreadExecutor
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    @Override public void execute(Runnable task) {
        // Always queues; Minecraft runs the task at once when called on its own thread.
        synchronized (tasks) { tasks.add(task); }
    }

    /** Runs the queued tasks, those queued meanwhile included. */
    public void runTasks() {
        while (true) {
            Runnable next;
            synchronized (tasks) { next = tasks.poll(); }
            if (next == null) return;
            next.run();
        }
    }
}
