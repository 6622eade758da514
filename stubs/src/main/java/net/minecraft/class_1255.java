// Stand-in for Minecraft 1.21.11's class_1255 (util/thread/ThreadExecutor): plain, called members only.
package net.minecraft;

public abstract class class_1255 implements java.util.concurrent.Executor {
    public boolean method_18854() { return false; } // isOnThread
    public java.util.concurrent.CompletableFuture method_5385(java.util.function.Supplier p0) { return null; } // submit
}
