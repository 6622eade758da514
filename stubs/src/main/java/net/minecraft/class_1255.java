// Stand-in for Minecraft 1.21.11's class_1255 (util/thread/ThreadExecutor): plain, called members only.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/** Runs tasks on its own thread: the one that made it. Tasks from other threads wait until runTasks. */
public abstract class class_1255 implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    protected Thread thread = Thread.currentThread();

    public boolean method_18854() { return Thread.currentThread() == thread; } // isOnThread
    public <V> CompletableFuture<V> method_5385(Supplier<V> task) { // submit
        return method_18854() ? CompletableFuture.completedFuture(task.get()) : CompletableFuture.supplyAsync(task, this);
    }
    @Override public void execute(Runnable task) {
        if (method_18854()) task.run();
        else tasks.add(task);
    }
    /** Runs the tasks that other threads handed in. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
