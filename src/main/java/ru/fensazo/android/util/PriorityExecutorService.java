/*
 * Thread pool whose waiting tasks sit in a PriorityBlockingQueue, so queued work is taken in the
 * order of the ComparableFutureTask wrappers that carry a priority. Both submit overloads wrap the
 * task with its priority before handing it to the pool, and reducePriority raises a mapped task's
 * stored priority value.
 */
package ru.fensazo.android.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityExecutorService extends ThreadPoolExecutor {

  public PriorityExecutorService(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
  }

  public static PriorityExecutorService newFixedThreadPool(int nThreads) {
    return new PriorityExecutorService(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
  }

  // runnables passed here are already wrapped as ComparableFutureTask
  @Override
  protected <T> RunnableFuture<T> newTaskFor(Runnable r, T value) {
    // super.submit(Runnable) passes its argument here; only a RunnableFuture passes this cast, so
    // a plain Runnable given to the inherited submit throws ClassCastException.
    return (RunnableFuture<T>)r;
  }

  @Override
  protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
    return new FutureTask<T>(callable);
  }


  /**
   * Static, so shared by all pool instances, and keyed by the Future that submit returns.
   */
  private static Map<Future, ComparableFutureTask> taskMap = new HashMap<>();

  public <T> Future<T> submit(Callable<T> task, int priority) {
    if (task == null) throw new NullPointerException();
    RunnableFuture<T> ftask = newTaskFor(task);
    ComparableFutureTask<T> comparableTask = new ComparableFutureTask<T>(ftask, null, priority);
    taskMap.put(ftask, comparableTask);
    super.execute(comparableTask);
    taskMap.remove(ftask);
    // Returns the inner FutureTask rather than the wrapper, so callers get the Callable's result.
    return ftask;
  }

  /**
   * Returns -1 when the future is not mapped. Otherwise it adds 2; with onlyHidden, a priority of
   * 1 is kept, values below 10 get 2 added (3 becomes 5, 9 becomes 11) and 10 or more stay.
   */
  public static int reducePriority(Future future, final boolean onlyHidden) {
    try {
      ComparableFutureTask task = taskMap.get(future);
      if (null == task) {
        return -1;
      }
      if (!onlyHidden) {
          task.setPriority(task.getPriority()+2);
        return task.getPriority();
      } else {
        if (1 == task.getPriority()) {
          return task.getPriority();
        }
        if (10 > task.getPriority()) {
          task.setPriority(task.getPriority()+2);
        }
        return task.getPriority();
      }
    } catch (ClassCastException cce) {
    }
    return -1;
  }

  public Future<?> submit(Runnable task, int priority) {
    return super.submit(new ComparableFutureTask(task, null, priority));
  }
}
