package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.WeakHashMap;

import valvirel.core.config.DebugOptions;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.utils.CollectionsUtils;
import valvirel.core.utils.ThrowableUtils;

/**
 * Per-thread queue of classes being preprocessed. Nested enqueueClass calls on one thread share a
 * queue, and the most recently enqueued class runs first.
 */
@Inaccessible
public class ReentrantQueue {

  private static final LogCategory LOG_CATEGORY = LogCategory.PRE_PROC_QUEUE;

  /** Interval in ms to check for threads to remove from the map. */
  private static final long PURGE_INTERVAL = 300000;

  /**
   * Every access is made while synchronized on this map. Entries for dead threads are removed by
   * purgeStaleThreads.
   */
  private static final WeakHashMap<Thread, ReentrantQueue> PER_THREAD_QUEUE = new WeakHashMap<>();

  /** A time in ms before we attempt to purge the {@link #PER_THREAD_QUEUE}. */
  private static long nextPurge = 0;

  private static final boolean IS_DEBUG = DebugOptions.isDebug("valvirel.host.preprocessors.debug");

  private static final boolean ENABLE_INTERRUPT_LOGGING = IS_DEBUG
      && Boolean.getBoolean("valvirel.host.preprocessors.enable_interrupt_logging");

  private static void purgeStaleThreads(final boolean forcePurge) {
    final long currentTime = System.currentTimeMillis();
    // nextPurge is read without the lock and checked again inside it, so at most one thread scans
    // per interval of 300000 ms, which is 5 minutes.
    if (forcePurge || currentTime >= nextPurge) {
      synchronized (PER_THREAD_QUEUE) {
        if (forcePurge || currentTime >= nextPurge) {
          Iterator<Thread> itr = PER_THREAD_QUEUE.keySet().iterator();
          while (itr.hasNext()) {
            final Thread thread = itr.next();
            if (!thread.isAlive()) {
              itr.remove();
            }
          }
          nextPurge = System.currentTimeMillis() + PURGE_INTERVAL;
        }
      }
    }
  }

  public static boolean isCurrentThreadDefiningThisClass(final Class klass) {
    final ReentrantQueue currentQueue = currentQueue();
    if (currentQueue == null) {
      return false;
    }
    if (currentQueue.DEFINE_CLASS_STACK.size() > 0) {
      final ClassLoader classLoader = klass.getClassLoader();
      final String className = klass.getName();
      final LinkedList<ReentrantClass> queueDefineClassStack = currentQueue.DEFINE_CLASS_STACK;
      // walks the stack from its last element back to its first
      final Iterator<ReentrantClass> itr = new Iterator<ReentrantClass>() {

        private final ListIterator<ReentrantClass> itr = ((List<ReentrantClass>) queueDefineClassStack)
            .listIterator(queueDefineClassStack.size());

        public ReentrantClass next() {
          return itr.previous();
        }

        public boolean hasNext() {
          return itr.hasPrevious();
        }

        public void remove() {
        }
      };
      while (itr.hasNext()) {
        final ReentrantClass rc = itr.next();
        // A match needs the same class loader instance, the same name and the DEFINE_CLASS_STATE
        // state.
        if (ClassLoaderSupport.asClassLoader(rc.getClassLoaderReference()) == classLoader &&
            className.equals(rc.getClassName()) &&
            rc.getState() == ReentrantClass.ProcessState.DEFINE_CLASS_STATE) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the current {@link ReentrantQueue} for this thread.
   *
   * @return the current {@link ReentrantQueue} for this thread, or null if this thread has none
   */
  private static ReentrantQueue currentQueue() {
    final Thread currentThread = Thread.currentThread();
    ReentrantQueue queue;
    synchronized (PER_THREAD_QUEUE) {
      queue = PER_THREAD_QUEUE.get(currentThread);
    }
    return queue;
  }

  /**
   * Returns an iterator over the classes currently being preprocessed on the
   * current thread in the order of nested definitions.
   * <p/>
   * Entries are removed from the source of the {@code iterator} when their call to
   * {@link #enqueueClass} returns, so the {@code iterator} should only be used from
   * the same thread and within the same nested definition.
   *
   * @return an iterator over the classes currently being preprocessed in nested definitions on this thread
   */
  public static Iterator<ReentrantClass> definingClasses() {
    final ReentrantQueue currentQueue = currentQueue();
    // The head of the stack is the newest entry, so this iterator yields the innermost class
    // first.
    return currentQueue != null ? currentQueue.DEFINE_CLASS_STACK.iterator() : CollectionsUtils.<ReentrantClass>emptyIterator();
  }

  /** A cache of lookup states for classes being preprocessed on this thread. */
  private final HashMap<ReentrantClass.LookupKey, Object> THREAD_LOOKUP_CACHE = new HashMap<>();

  /**
   * The class stack, which is a stack of classes that are currently being processed by
   * {@link #enqueueClass}.  In other words, the stack of {@link ReentrantClass}
   * instances that have started, but not finished, the defineClass process.
   */
  private final LinkedList<ReentrantClass> DEFINE_CLASS_STACK = new LinkedList<>();

  ReentrantQueue() {
  }

  /** A doubly linked list of classes yet to be preprocessed. */
  private ReentrantClass currentClass, endClass;

  /** The number of classes in {@code #currentClass}. */
  private int queueLength;

  /** An enumeration of cache states. */
  private enum CacheState { MISSING, LOADING }

  static String logQueue(final ReentrantQueue rq) {
    final StringBuilder queueStringBuilder = new StringBuilder(" (queue=");
    queueStringBuilder.append(rq.queueLength).append(":");
    ReentrantClass item = rq.currentClass;
    while (item != null) {
      queueStringBuilder.append(item).append(",");
      item = item.nextClass;
    }
    queueStringBuilder.append(") (stack=");
    queueStringBuilder.append(rq.DEFINE_CLASS_STACK.size()).append(":");
    Object[] stack = rq.DEFINE_CLASS_STACK.toArray();
    // Prints from the last array slot down, so the stack appears oldest first.
    for (int i = stack.length - 1; i >= 0; i--) {
      queueStringBuilder.append(stack[i]).append(",");
    }
    queueStringBuilder.append(") (cache=");
    queueStringBuilder.append(rq.THREAD_LOOKUP_CACHE.size()).append(")");
    return queueStringBuilder.toString();
  }

  /**
   * The lookup state of a class on the current thread: its Class, the ReentrantClass processing
   * it, the Throwable its loading failed with, or the marker of a loading under way. Null when the
   * class is unknown here or no class is being processed on this thread.
   *
   * @param className the class name, in slash or dot form
   */
  static Object getLookupState(final String className) {
    final ReentrantQueue queue = currentQueue();
    return queue == null ? null : queue.THREAD_LOOKUP_CACHE.get(new ReentrantClass.LookupKey(className));
  }

  /**
   * Records that the class is being loaded on the current thread. Outside any processing nothing is
   * recorded.
   */
  static void markLoading(final String className) {
    setLookupState(className, CacheState.LOADING);
  }

  /**
   * Records the Class or the Throwable a lookup ended with, as {@link #markLoading} does.
   */
  static void setLookupState(final String className, final Object state) {
    final ReentrantQueue queue = currentQueue();
    if (queue != null) {
      queue.addToCache(new ReentrantClass.LookupKey(className), state);
    }
  }

  /**
   * Enqueues a class to be processed.  This method may trigger other classes to be
   * processed in reverse order--the class most recently added to the {@link ReentrantQueue}
   * is processed first.
   *
   * @param recompiler     the current {@link Recompiler} instance
   * @param classloader    the {@link ClassLoaderReference} of the class
   * @param bootsrapper    the {@link Class} handed to the new {@link ReentrantClass}
   * @param className      the name of the class
   * @param classFileInfo  the {@link ClassFileInfo} of the class
   * @param recompile      the recompile flag handed to the new {@link ReentrantClass}
   * @param setNeedsRewire the rewire flag handed to the new {@link ReentrantClass}
   *
   * @return a {@link ReentrantClass} instance which will be defined on a stack
   */
  public static ReentrantClass enqueueClass(final Recompiler recompiler,
                                            final ClassLoaderReference classloader,
                                            final Class bootsrapper,
                                            final String className,
                                            final ClassFileInfo classFileInfo,
                                            final boolean recompile,
                                            final boolean setNeedsRewire) {

    purgeStaleThreads(false);

    final Thread currentThread = Thread.currentThread();
    ReentrantQueue queue;
    synchronized (PER_THREAD_QUEUE) {
      queue = PER_THREAD_QUEUE.get(currentThread);
      if (queue == null) {
        queue = new ReentrantQueue();
        PER_THREAD_QUEUE.put(currentThread, queue);
      }
    }

    final ReentrantClass rc = new ReentrantClass(recompiler, queue, classloader, bootsrapper, className, classFileInfo, recompile, setNeedsRewire);
    final ReentrantClass.LookupKey classLookupId = rc.getClassKey();
    try {
      // Pushed before anything runs, so nested calls on this thread can see this class. The
      // finally block pops exactly this entry.
      queue.DEFINE_CLASS_STACK.addFirst(rc);
      queue.addToCache(classLookupId, rc);
      // Linked in at the head, so it is the next class to run.
      rc.nextClass = queue.currentClass;
      if (queue.currentClass == null) {
        queue.endClass = rc;
      } else {
        queue.currentClass.prevClass = rc;
      }
      queue.currentClass = rc;
      queue.queueLength++;

      if (IS_DEBUG) {
        VMLog.debug(LOG_CATEGORY, "Start preprocessing class=" + rc + logQueue(queue));
      }

      ReentrantClass nextAction;
      // run may re-enter enqueueClass, which pushes and drains its own class before returning
      // here.
      while ((nextAction = queue.currentClass) != null) {
        try {
          try {
            nextAction.run();
          } catch (RecompilerInterrupt ri) {
            // An interrupt is rethrown without popping, so the outer catch can rotate the same
            // entry to the tail.
            throw ri;
          } catch (Throwable t) {
            // On any other failure the entry is unlinked first, so the queue never keeps a failed
            // class.
            queue.popCurrent(nextAction);
            ThrowableUtils.rethrowAsUncheckedException(t);
          }
          queue.popCurrent(nextAction);
          nextAction.defineClass();
          // Returns as soon as this call's own class is defined. Otherwise it keeps running
          // whatever is now at the head, which may include classes enqueued by enclosing calls.
          if (nextAction == rc && queue.DEFINE_CLASS_STACK.peek() == rc) {
            return rc;
          }
        } catch (RecompilerInterrupt ri) {
          if (ENABLE_INTERRUPT_LOGGING) {
            VMLog.debug(LOG_CATEGORY, ri);
          }
          queue.moveToEnd(nextAction);
        }
      }
      return rc;
    } finally {
      // Nested calls pop in strict LIFO order. Any other head means the nesting is corrupt.
      final Object head = queue.DEFINE_CLASS_STACK.removeFirst();
      if (head != rc) {
        VMLog.__assert(false, "ReentrantQueue state error, popped " + head + " which is not equal to " + rc);
        throw new InternalError("Define class error");
      }

      // The cache is cleared only when the outermost call on this thread finishes.
      queue.removeFromCache(classLookupId);

      if (IS_DEBUG) {
        VMLog.debug(LOG_CATEGORY, "End preprocessing class=" + rc + logQueue(queue));
      }
    }
  }

  /**
   * Unlinks item from any position. With a length of 1 it assumes item is the only entry.
   */
  private void popCurrent(final ReentrantClass item) {
    if (queueLength == 1) {
      currentClass = null;
      endClass = null;
    } else if (currentClass == item) {
      currentClass = item.nextClass;
      item.nextClass.prevClass = null;
    } else {
      if (endClass == item) {
        endClass = item.prevClass;
      }
      item.prevClass.nextClass = item.nextClass;
      if (item.nextClass != null) {
        item.nextClass.prevClass = item.prevClass;
      }
    }
    --queueLength;
  }

  /**
   * Rotates the head to the tail. It requires item to be the head and at least two entries to be
   * queued.
   */
  private void moveToEnd(final ReentrantClass item) {
    // If item is the current class and the queue length is greater than 1, then move
    // item to the end of the queue and set the current class to the next class in the queue.
    if (queueLength > 1) {
      if (item != currentClass) {
        VMLog.__assert(false, "shouldn't happen");
        throw new AssertionError("shouldn't happen");
      }
      currentClass = item.nextClass;
      item.nextClass = null;
      item.prevClass = endClass;
      endClass.nextClass = item;
      endClass = item;
    } else {
      VMLog.__assert(false, "not meant to happen");
      throw new AssertionError("not meant to happen");
    }
  }

  /**
   * Clears the {@link #THREAD_LOOKUP_CACHE} once the {@link #DEFINE_CLASS_STACK} is empty.
   * The given key is not used.
   */
  private void removeFromCache(final ReentrantClass.LookupKey key) {
    if (DEFINE_CLASS_STACK.size() == 0) {
      THREAD_LOOKUP_CACHE.clear();
    }
  }

  /**
   * Adds an entry to the {@link #THREAD_LOOKUP_CACHE} or updates an existing entry
   *
   * @param key       the {@link ReentrantClass.LookupKey} to update
   * @param keyObject the new value of the entry
   */
  void addToCache(final ReentrantClass.LookupKey key, final Object keyObject) {
    // The new value is stored before it is checked, so a rejected transition is only logged and
    // still takes effect. From null or MISSING, and re-putting the same object, every value is
    // accepted.
    final Object oldValue = THREAD_LOOKUP_CACHE.put(key, keyObject);
    // NB. the cache is cleared after the last enqueued class has returned in this thread.
    if (oldValue != null && oldValue != CacheState.MISSING && oldValue != keyObject) {
      // These are state transitions that are expected.
      if (oldValue == CacheState.LOADING) {
        if (keyObject instanceof Throwable || keyObject instanceof ReentrantClass || keyObject instanceof Class) {
          return;
        }
      } else if (oldValue instanceof Throwable) {
        if (keyObject instanceof ReentrantClass || keyObject instanceof Class) {
          return;
        }
      } else if (oldValue instanceof ReentrantClass && keyObject instanceof Class) {
        return;
      }
      VMLog.__assert(false, "Cache state error for key=" + key + " while preprocessing " +
          "class=" + currentClass + ", previous state=" + oldValue + ", new state=" + keyObject);
    }
  }
}
