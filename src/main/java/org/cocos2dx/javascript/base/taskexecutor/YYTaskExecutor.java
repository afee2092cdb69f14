/*
 * Runs background work on a shared priority thread pool and schedules work on the Android main
 * thread, with ways to cancel both. A delayed pool task first waits as a main-thread post and only
 * then enters the pool. Static maps keyed by the caller's Runnable record each pending stage, so
 * removeTask can find and cancel the task wherever it waits. Wrappers carrying a task, an optional
 * main-thread callback and a priority are kept for reuse. Serial queues feed one task at a time
 * through the same pool, and idle-time posts run when the main queue goes idle or after a timeout.
 */
package org.cocos2dx.javascript.base.taskexecutor;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import com.bumptech.glide.load.engine.executor.FifoPriorityThreadPoolExecutor;

import org.cocos2dx.javascript.base.RuntimeContext;
import org.cocos2dx.javascript.base.logger.MLog;

public class YYTaskExecutor {

	/**
	 * Values passed to android.os.Process.setThreadPriority, where a lower value means a more
	 * favored thread; they also serve as the pool's ordering key.
	 */
	public static final int THREAD_PRIORITY_HIGH = 0;
	public static final int THREAD_PRIORITY_NORMAL = 5;
	public static final int THREAD_PRIORITY_LOW = 14;
	public static final int THREAD_PRIORITY_BACKGROUND = 10;
	public static final int THREAD_WORK_PRIORITY = THREAD_PRIORITY_NORMAL;
	/**
	 * Created together by getLooperThreadHandler and cleared together by stopLooperThreadHandler,
	 * both under the class lock.
	 */
	private static HandlerThread mHandlerThread;
	private static Handler mDefaultHandler;

	/**
	 * Core and maximum pool sizes are 25 and 40 on devices reporting more than four cores,
	 * otherwise 20 and 30.
	 */
	private static final int MIN_THREADPOOL_SIZE = HardwareUtil.getCpuCoreCount() > 4 ? 25 : 20;
	private static final int MAX_THREADPOOL_SIZE = HardwareUtil.getCpuCoreCount() > 4 ? 40 : 30;


	/**
	 * Maps a delayed task to the main-thread Runnable that will later submit it, so removeTask can
	 * cancel that post; the entry is removed when the post fires.
	 */
	private static final HashMap<Runnable, Runnable> sDelayExecutorRunnableCache = new HashMap<Runnable, Runnable>();
	/**
	 * Maps a task to the wrapper submitted for it; the entry is removed when the wrapper starts,
	 * so an entry means the task is still waiting in the pool queue.
	 */
	private static final HashMap<Runnable, Runnable> sExecutorRunnableCache = new HashMap<Runnable, Runnable>();
	/**
	 * Lets removeRunnableFromMainThread find the idle handler registered for a Runnable; the entry
	 * is cleared by whichever of the idle callback or the timeout fallback runs.
	 */
	private static final HashMap<Runnable, CustomIdleHandler> sMainThreadIdleRunnableCache = new HashMap<Runnable, CustomIdleHandler>();
	private static volatile HandlerEx sMainThreadHandler = null;

	/**
	 * A keep-alive of zero lets threads above the core size end as soon as they go idle.
	 */
	private static FifoPriorityThreadPoolExecutor sThreadPool = new FifoPriorityThreadPoolExecutor(MIN_THREADPOOL_SIZE,
			MAX_THREADPOOL_SIZE, 0, TimeUnit.MILLISECONDS, new FifoPriorityThreadPoolExecutor.DefaultThreadFactory(),
			RuntimeContext.sIsDebuggable ? FifoPriorityThreadPoolExecutor.UncaughtThrowableStrategy.THROW : FifoPriorityThreadPoolExecutor.UncaughtThrowableStrategy.LOG);
	/**
	 * The main looper's thread, looked up on the first call to isMainThread and cached.
	 */
	private static Thread sMainThread = null;
	/**
	 * Carries a task, its callback and its priority into the pool, and is Comparable so queued
	 * entries can be ordered by priority. Used instances are kept on a free list of at most 100.
	 */
	private static abstract class ExecutorRunnable implements Runnable, Prioritized, Comparable<Prioritized> {
		private static final int MAX_POOL_SIZE = 100;
		private static final Object sPoolSync = new Object();
		/**
		 * Head of the free list, linked through mNext, with sPoolSize counting its entries; both
		 * are only touched under sPoolSync.
		 */
		private static ExecutorRunnable sPool;
		private static int sPoolSize = 0;
		Runnable task;
		Runnable callBack;
		int priority;
		private ExecutorRunnable mNext;

		// Takes a recycled instance from the pool, or returns null when the pool is empty.
		public static ExecutorRunnable obtain() {
			synchronized (sPoolSync) {
				ExecutorRunnable m = null;
				if (sPool != null) {
					m = sPool;
					sPool = m.mNext;
					m.mNext = null;
					sPoolSize--;
				}
				return m;
			}
		}

		@Override
		public int getPriority() {
			return priority;
		}

		/**
		 * Equal priorities give equal hash codes, but equals is not overridden, so two wrappers
		 * stay distinct as map keys.
		 */
		@Override
		public int hashCode() {
			return priority;
		}

		/**
		 * The subtraction cannot overflow because execute clamps priorities to 0..14; for
		 * priorities 0 and 10 it returns -10.
		 */
		@Override
		public int compareTo(Prioritized loadTask) {
			return priority - loadTask.getPriority();
		}

		/**
		 * Drops the references so a pooled wrapper does not keep the last task and callback
		 * reachable, and restores the default priority.
		 */
		private void reset() {
			task = null;
			callBack = null;
			priority = THREAD_PRIORITY_BACKGROUND;
		}

		/**
		 * Once 100 wrappers are held, further ones are not linked in and are left for garbage
		 * collection.
		 */
		void recycle() {
			reset();
			synchronized (sPoolSync) {
				if (sPoolSize < MAX_POOL_SIZE) {
					mNext = sPool;
					sPool = this;
					sPoolSize++;
				}
			}
		}

	}

	/**
	 * The overloads fill in no callback, no delay and THREAD_PRIORITY_BACKGROUND as needed, and
	 * all end in the four-argument execute.
	 */
	public static void execute(Runnable theTask) {
		execute(theTask, 0);
	}

	public static void execute(Runnable theTask, long delayMills) {
		execute(theTask, null, delayMills, THREAD_PRIORITY_BACKGROUND);
	}

	public static void execute(Runnable theTask, long delayMills, int priority) {
		execute(theTask, null, delayMills, priority);
	}

	public static void execute(Runnable theTask, Runnable callBack, long delayMills) {
		execute(theTask, callBack, delayMills, THREAD_PRIORITY_BACKGROUND);
	}

	public static void execute(Runnable theTask, Runnable callBack) {
		execute(theTask, callBack, 0);
	}

	/**
	 * Null tasks are ignored and negative delays act as zero. A task with a positive delay is
	 * posted to the main thread and reaches the pool only when that post fires; otherwise it is
	 * submitted at once. The callback is posted to the main thread only after the task finishes
	 * normally.
	 */
	public static void execute(final Runnable task, final Runnable callBack, long delayMills, int thePriority) {
		if (task == null) {
			return;
		}

		if (delayMills < 0) {
			delayMills = 0;
		}

		// A negative value becomes THREAD_PRIORITY_BACKGROUND, and one above THREAD_PRIORITY_LOW
		// becomes LOW; the rest are kept. In the pool a lower value runs first.
		if (thePriority < 0)
			thePriority = THREAD_PRIORITY_BACKGROUND;
		else if (thePriority > THREAD_PRIORITY_LOW)
			thePriority = THREAD_PRIORITY_LOW;
		final int priority = thePriority;

		// A new wrapper is built only when the free list is empty.
		ExecutorRunnable theExecutorRunnable = ExecutorRunnable.obtain();
		if (theExecutorRunnable == null) {
			theExecutorRunnable = new ExecutorRunnable() {

				@Override
				public void run() {
					try {
                        // Changes the pool thread's scheduling priority just for this task; the
                        // finally block sets it back to 10, so the next task on that thread starts
                        // at that level.
                        if (priority != THREAD_PRIORITY_BACKGROUND) {
                            android.os.Process.setThreadPriority(priority);
                        }
                        // Once this entry is gone, removeTask can no longer pull the task from the
                        // pool, and a serial queue treats it as started.
                        synchronized (sExecutorRunnableCache) {
                            sExecutorRunnableCache.remove(task);
                        }

						task.run();

                        if (callBack != null) {
                            getMainThreadHandler().post(callBack);
                        }
					} catch (final Throwable t) {
                        synchronized (sExecutorRunnableCache) {
                            sExecutorRunnableCache.remove(task);
                        }
						MLog.error("YYTaskExecutor execute error one:", t);
						if (RuntimeContext.sIsDebuggable) {
							getMainThreadHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    throw new RuntimeException(getStackTraceString(t), t);
                                }
                            });
						}

					} finally {
                        if (priority != THREAD_PRIORITY_BACKGROUND) {
                            try {
                                android.os.Process.setThreadPriority(THREAD_PRIORITY_BACKGROUND);
                            } catch (Throwable t) {
                            }
                        }
                        // Returns the wrapper to the free list whether the task succeeded or
                        // failed.
                        this.recycle();
					}
				}
			};
		}
		final ExecutorRunnable executorRunnable = theExecutorRunnable;
		executorRunnable.task = task;
		executorRunnable.callBack = callBack;
		executorRunnable.priority = priority;
		if (delayMills > 0) {
			// This main-thread post only submits the wrapper; the task itself still runs on a pool
			// thread.
			Runnable delayExecutorRunnable = new Runnable() {
				@Override
				public void run() {
					synchronized (sDelayExecutorRunnableCache) {
						sDelayExecutorRunnableCache.remove(task);
					}
					execute(executorRunnable);
				}
			};
			// A second delayed submission of the same task replaces this entry, so removeTask then
			// cancels only the newest post.
			synchronized (sDelayExecutorRunnableCache) {
				sDelayExecutorRunnableCache.put(task, delayExecutorRunnable);
			}
			postToMainThread(delayExecutorRunnable, delayMills);
		} else {
			execute(executorRunnable);
		}

	}

	/**
	 * Exceptions from the pool, such as a rejected submission, are logged and, in debuggable
	 * builds, rethrown on the main thread.
	 */
	private static void execute(ExecutorRunnable theTask) {
        if (theTask == null || theTask.task == null) {
            return;
        }

        try {
            // If the pool has been shut down or destroyed, the task is dropped without running. The
            // cache entry is written before submission so that removeTask can see it.
            if (sThreadPool != null && !sThreadPool.isShutdown()) {
                synchronized (sExecutorRunnableCache) {
                    sExecutorRunnableCache.put(theTask.task, theTask);
                }
                sThreadPool.execute(theTask);
            }
        } catch (final Throwable e) {
            if (RuntimeContext.sIsDebuggable) {
                getMainThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        throw new RuntimeException(getStackTraceString(e), e);
                    }
                });
            }
            MLog.error("YYTaskExecutor execute error two:", e);
        }

	}

	/**
	 * Cancels a task at each stage where it may be waiting: a pending delayed post, the pool
	 * queue, and plain or idle-time main-thread posts of the same Runnable. A task that has
	 * already started keeps running, and a null or unknown task changes nothing.
	 */
	public static void removeTask(Runnable theTask) {
		if (theTask == null) {
			return;
		}

		Runnable delayRunnable;
		synchronized (sDelayExecutorRunnableCache) {
			delayRunnable = sDelayExecutorRunnableCache.remove(theTask);
		}
		if (delayRunnable != null) {
			getMainThreadHandler().removeCallbacks(delayRunnable);
		}

		Runnable executorRunnable;
		synchronized (sExecutorRunnableCache) {
			executorRunnable = sExecutorRunnableCache.remove(theTask);
		}

		removeRunnableFromMainThread(theTask);
		if (executorRunnable != null) {
			try {
				if (sThreadPool != null) {
					// ThreadPoolExecutor.remove only takes the wrapper out if it is still queued;
					// any failure here is ignored.
					sThreadPool.remove(executorRunnable);
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Each call returns an independent serial queue, so tasks on different queues can still run in
	 * parallel on the shared pool.
	 */
	public static IQueueTaskExecutor createAQueueExcuter() {
		return new QueueRunnableExecutor();
	}

	/**
	 * delayMills is only set where the delay is zero or negative, which the central execute treats
	 * as zero.
	 */
	private static abstract class QueueExecutorRunnable extends ExecutorRunnable {
		long delayMills;
	}

	/**
	 * mTasks holds pending tasks in order, each mapped to its wrapper, and mRunning stays set from
	 * the dispatch of the head until its wrapper finishes. The collections and the flag are
	 * guarded by the instance lock.
	 */
	private static class QueueRunnableExecutor implements IQueueTaskExecutor {

		private ArrayList<Runnable> mTasks = new ArrayList<Runnable>();
		private HashMap<Runnable, QueueExecutorRunnable> mQueueExecutorRunnables = new HashMap<Runnable, QueueExecutorRunnable>();
		private HashMap<Runnable, Runnable> mQueueDelayRunnables = new HashMap<Runnable, Runnable>();
		private boolean mRunning = false;

		/**
		 * Submission happens outside the lock, and while mRunning is set, repeated calls submit
		 * nothing new.
		 */
		private void executeNext() {

			QueueExecutorRunnable runnableToRun = null;
			synchronized (this) {
				if (mRunning) {
					return;
				}

				if (mTasks.size() > 0) {
					runnableToRun = mQueueExecutorRunnables.get(mTasks.get(0));
					mRunning = true;
				}
			}

			if (runnableToRun != null) {
				YYTaskExecutor.execute(runnableToRun, null, runnableToRun.delayMills, runnableToRun.priority);
			}
		}

		@Override
		public void execute(Runnable theTask, long delayMills) {
			execute(theTask, delayMills, THREAD_PRIORITY_BACKGROUND);
		}

		@Override
		public void execute(Runnable theTask, long delayMills, int priority) {
			execute(theTask, null, delayMills, priority);
		}

		@Override
		public void execute(final Runnable theTask, Runnable theFinishTask, long delayMills) {
			execute(theTask, theFinishTask, delayMills, THREAD_PRIORITY_BACKGROUND);
		}

		@Override
		public void execute(final Runnable task, final Runnable callBack, long delayMills, final int priority) {
			if (task == null) {
				return;
			}
			if (delayMills > 0) {
				deleteDelayTask(task);
				Runnable delayRun = new Runnable() {

					@Override
					public void run() {
						Runnable realTask = null;
						synchronized (QueueRunnableExecutor.this) {
							// Acts only while a delay for this task is still registered, which
							// deleteDelayTask clears on cancel.
							if (mQueueDelayRunnables.containsKey(task)) {
								mQueueDelayRunnables.remove(task);
								realTask = task;
							}
						}
						if (realTask != null) {
							QueueRunnableExecutor.this.execute(realTask, callBack, 0, priority);
						}
					}
				};
				synchronized (this) {
					mQueueDelayRunnables.put(task, delayRun);
				}
				YYTaskExecutor.postToMainThread(delayRun, delayMills);
			} else {
				QueueExecutorRunnable executorRunnable = new QueueExecutorRunnable() {

					@Override
					public void run() {
						// The task leaves the queue before it runs, so it can no longer be
						// removed, and a resubmission made while it runs is queued as a new entry.
						synchronized (QueueRunnableExecutor.this) {
							mTasks.remove(task);
							mQueueExecutorRunnables.remove(task);
						}
						boolean finished = false;
						try {
							task.run();
							finished = true;
						} finally {
							synchronized (QueueRunnableExecutor.this) {
								// mRunning is cleared before executeNext, so the next head can be
								// dispatched from this same pool thread, also after the task threw.
								mRunning = false;
							}
							// The callback runs only after a normal finish. An exception still
							// advances the queue and then propagates to the pool wrapper, which
							// logs it.
							if (finished && callBack != null) {
								getMainThreadHandler().post(callBack);
							}
							executeNext();
						}
					}
				};
				executorRunnable.task = task;
				executorRunnable.callBack = callBack;
				executorRunnable.delayMills = delayMills;
				executorRunnable.priority = priority;
				// Removing the task before appending it keeps each task in the queue at most once;
				// a resubmission moves it to the tail with a new wrapper and callback.
				deleteDelayTask(task);
				synchronized (this) {
					mTasks.remove(task);
					mTasks.add(task);
					mQueueExecutorRunnables.put(task, executorRunnable);
				}
				executeNext();
			}
		}

		@Override
		public void removeTask(Runnable theTask) {
			if (theTask == null) {
				return;
			}
			deleteDelayTask(theTask);
			ExecutorRunnable executorRunnable;
			synchronized (this) {
				mTasks.remove(theTask);
				executorRunnable = mQueueExecutorRunnables.remove(theTask);
			}
			if (executorRunnable != null) {
				boolean waitingInPool;
				synchronized (sExecutorRunnableCache) {
					waitingInPool = sExecutorRunnableCache.containsKey(executorRunnable);
				}
				YYTaskExecutor.removeTask(executorRunnable);
				// The head was handed to the pool but had not started: it no longer runs, so
				// the queue moves on to the next task.
				if (waitingInPool) {
					synchronized (this) {
						mRunning = false;
					}
					executeNext();
				}
			}
		}

		/**
		 * Does nothing if no delay is pending for the task.
		 */
		private void deleteDelayTask(Runnable theTask) {
			if (theTask == null) {
				return;
			}

			Runnable delayRunnable = null;
			synchronized (this) {
				if (mQueueDelayRunnables.containsKey(theTask)) {
					delayRunnable = mQueueDelayRunnables.get(theTask);
					mQueueDelayRunnables.remove(theTask);
				}
			}

			if (delayRunnable != null) {
				YYTaskExecutor.removeRunnableFromMainThread(delayRunnable);
			}
		}
	}

	/**
	 * Handler treats a negative delay as zero.
	 */
	public static void postToMainThread(Runnable theTask, long delayMills) {
		if (theTask == null) {
			return;
		}
		getMainThreadHandler().postDelayed(theTask, delayMills);
	}

	public static void postToMainThread(Runnable theTask) {
		if (theTask == null) {
			return;
		}
		getMainThreadHandler().postDelayed(theTask, 0);
	}

	/**
	 * Runs the task once on the main thread when the main message queue next goes idle, or after
	 * 10 seconds if it does not. Re-posting the same Runnable replaces its cache entry, so
	 * removeRunnableFromMainThread then stops only the newest registration.
	 */
	public static void postIdleRunnableToMainThread(Runnable theTask) {
		CustomIdleHandler idleHandler = new CustomIdleHandler(theTask);
		synchronized (sMainThreadIdleRunnableCache) {
			sMainThreadIdleRunnableCache.put(theTask, idleHandler);
		}
		idleHandler.post();
	}

	public static void removeRunnableFromMainThread(Runnable theTask) {
		if (theTask == null) {
			return;
		}

		getMainThreadHandler().removeCallbacks(theTask);
		CustomIdleHandler idleHandler;
		synchronized (sMainThreadIdleRunnableCache) {
			idleHandler = sMainThreadIdleRunnableCache.remove(theTask);
		}
		if (idleHandler != null) {
			idleHandler.stop();
		}
	}

	/**
	 * The idle handler and the delayed fallback both run on the main thread, and whichever fires
	 * first cancels the other, so the Runnable runs at most once.
	 */
	private static class CustomIdleHandler implements MessageQueue.IdleHandler {
		private Runnable mRunnable;
		private static final long mRunnableDelayTime = 10 * 1000;
		/**
		 * Read through reflection from the main Looper's mQueue field; if that yields null, post
		 * throws and stop does nothing.
		 */
		private static final MessageQueue mMainThreadQueue = (MessageQueue) ReflectionHelper.getFieldValue(
				Looper.getMainLooper(), "mQueue");
		private static final Handler mHandler = new HandlerEx("IdleHandler", Looper.getMainLooper());

		public CustomIdleHandler(Runnable theRunnable) {
			mRunnable = theRunnable;
		}

		@Override
		public boolean queueIdle() {
			mHandler.removeCallbacks(mPostRunnable);
			mRunnable.run();
			synchronized (sMainThreadIdleRunnableCache) {
				sMainThreadIdleRunnableCache.remove(mRunnable);
			}
			return false;
		}

		// Fallback that runs the task if the main thread does not become idle in time.
		private final Runnable mPostRunnable = new Runnable() {

			@Override
			public void run() {
				if (mMainThreadQueue != null) {
					mMainThreadQueue.removeIdleHandler(CustomIdleHandler.this);
				}
				mRunnable.run();
				synchronized (sMainThreadIdleRunnableCache) {
					sMainThreadIdleRunnableCache.remove(mRunnable);
				}
			}
		};

		public void post() {
			if (mMainThreadQueue == null) {
				throw new Error("CustomIdleHandler main thread queue is null!");
			} else {
				mHandler.postDelayed(mPostRunnable, mRunnableDelayTime);
				mMainThreadQueue.addIdleHandler(this);
			}
		}

		/**
		 * Removing a handler or callback that has already fired has no effect, so this can be
		 * called at any time.
		 */
		public void stop() {
			if (mMainThreadQueue != null) {
				mMainThreadQueue.removeIdleHandler(this);
				mHandler.removeCallbacks(mPostRunnable);
			}
		}
	}

	public static boolean isMainThread() {
		Thread current = Thread.currentThread();
		if (sMainThread == null) {
		    Looper looper = Looper.getMainLooper();
		    if (looper != null) {
	            sMainThread = looper.getThread();
		    }
		}
		return (sMainThread == current);
	}

	/**
	 * ThreadPoolExecutor.shutdown still runs tasks already queued, but accepts no new ones. The
	 * pool is not recreated, so every later submission is dropped, including delayed posts that
	 * fire afterwards.
	 */
	public static synchronized void destroy() {
		if (sThreadPool != null) {
			try {
                sThreadPool.shutdown();
			} catch (Throwable t) {
				Log.e("YYTaskExecutor", "Empty Catch on destroy", t);
			}
			sThreadPool = null;
		}
	}

	/**
	 * The same thread and Handler are reused until stopLooperThreadHandler clears them.
	 */
	public static synchronized Handler getLooperThreadHandler() {
		if (mDefaultHandler == null) {
			mHandlerThread = new HandlerThread("SubThreadHandler");
			mHandlerThread.start();
			mDefaultHandler = new Handler(mHandlerThread.getLooper());
		}
		return mDefaultHandler;
	}

	/**
	 * quitSafely, available from API 18, still handles messages that are already due, while quit
	 * discards every pending message. A later getLooperThreadHandler starts a fresh thread.
	 */
	public static synchronized void stopLooperThreadHandler() {
		if (mDefaultHandler != null) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					mHandlerThread.quitSafely();
				} else {
					mHandlerThread.quit();
				}
			} catch (Throwable e) {
				MLog.error("YYTaskExecutor", e);
			}

			mDefaultHandler = null;
			mHandlerThread = null;
		}
	}

	  /**
	   * Holds one argument that run can read through getArg.
	   */
	  public static abstract class RunnableEx implements Runnable {
		    private Object mArg;

		    public void setArg(Object arg) {
		      mArg = arg;
		    }
		    public Object getArg() {
		      return mArg;
		    }
	  }

	/**
	 * Posts through this Handler run on the main thread; synchronized so that concurrent first
	 * calls share one instance.
	 */
	private static synchronized HandlerEx getMainThreadHandler() {
        if (sMainThreadHandler == null) {
            sMainThreadHandler = new HandlerEx("MainThreadHandler + 8", Looper.getMainLooper());
        }
        return sMainThreadHandler;
	}

	private static String getStackTraceString(Throwable tr) {
		return Log.getStackTraceString(tr);
	}
}
