// Stand-in for Minecraft 1.21.1 (util.thread.ReentrantThreadExecutor).
package net.minecraft;

public abstract class class_1255<R extends Runnable> extends class_4093<R> { // util.thread.ReentrantThreadExecutor
}
