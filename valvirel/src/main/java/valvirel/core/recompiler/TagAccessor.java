/*
 * Keeps a per-object Tag in a tag field of classes registered by name, reading and writing that
 * field through Unsafe at a resolved field offset. tagClass registers a class name, putting one
 * accessor in TAGGED_CLASSES and another at a returned index in FAST_CLASS_CACHE; codeAlloc, get
 * and getUnknownTag then find the accessor for an object's exact runtime class. Each subclass of a
 * registered class gets its own accessor, cloned with the superclass's offset and appended to a
 * singly linked nextSubclass chain, and lastGet remembers the most recent match. Registration and
 * chain appends run under the class lock, while reads walk the chain without locking.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.util.concurrent.ConcurrentHashMap;

import jdk.internal.vm.annotation.Contended;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.NSLRSupport;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.UnsafeUtils;

@Inaccessible
public final class TagAccessor {

    /**
     * Registered tagged class names in dot form, interned; lookups walk an object's superclasses
     * by Class.getName().
     */
    private static final ConcurrentHashMap<String, TagAccessor> TAGGED_CLASSES = new ConcurrentHashMap<>(128);
    /**
     * Maps an exact runtime class to its accessor; only getUnknownTagSlow fills it.
     */
    private static final ConcurrentHashMap<Class, TagAccessor> SLOW_CLASS_CACHE = new ConcurrentHashMap<>(128);
    /**
     * Indexed by the value tagClass returns; growing replaces the array, and the volatile write
     * publishes the new array to codeAlloc readers.
     */
    private static volatile TagAccessor[] FAST_CLASS_CACHE = new TagAccessor[128];
    /**
     * Guarded by the class lock held in tagClass.
     */
    private static int nextFastClassCacheIndex = 0;

    /**
     * Null until the named class is first seen; in cloned accessors this is the exact subclass.
     */
    private Class clazz;
    /**
     * Next link of the chain of subclass accessors that hangs off a head accessor; only
     * addNextSubclass writes it.
     */
    private TagAccessor nextSubclass;
    /**
     * Unsafe offset of the tag field, 0 until resolved.
     */
    private long pointer;

    /**
     * Interned so initClassAndPointer and codeAllocUnknownSubclass can compare it with
     * Class.getName() by identity.
     */
    private final String internDotName;

    /**
     * Last accessor matched from this head; it starts as this and is rewritten on reads, so it is
     * annotated to be padded away from neighbouring fields.
     */
    @Contended
    private TagAccessor lastGet;

    private TagAccessor(String className) {
        this(className, null, 0L);
    }

    private TagAccessor(String className, Class clazz, long pointer) {
        this.internDotName = className.replace('/', '.').intern();
        this.clazz = clazz;
        this.pointer = pointer;
        this.lastGet = this;
    }

    public Class getType() {
        if (clazz == null) throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("invalid state");
        return clazz;
    }

    /**
     * The copy keeps this accessor's offset because the tag field is declared on the tagged
     * superclass, and getDeclaredField in initPointer would not find it on the subclass.
     */
    private TagAccessor cloneFor(Class clazz) {
        if (!this.clazz.isAssignableFrom(clazz)) invalidClass(clazz);
        return new TagAccessor(clazz.getName(), clazz, pointer);
    }

    /**
     * Binds the accessor to the class it was registered under by name and makes sure the offset is
     * resolved; a name mismatch throws.
     */
    private void initClassAndPointer(Class<?> clazz) {
        if (internDotName != clazz.getName()) throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("invalid state");
        if (this.clazz == null)
            this.clazz = clazz;
        initPointer();
    }

    /**
     * @return the pointer, always != 0.
     */
    private long initPointer() {
        long pointer = this.pointer;
        if (pointer == 0) {
            // Resolve the field offset of the tag field
            try {
                pointer = UnsafeUtils.objectFieldOffset(clazz.getDeclaredField(MethodHookConsumer.TAG_FIELD.getName()));
            } catch (Throwable throwable) {
                throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow(throwable);
            }
            this.pointer = pointer;
        }
        return pointer;
    }

    /**
     * Stores one fresh Tag in the tag field of every registered class in obj's superclass chain,
     * so all levels share it; e.g. for C extends B extends A with A and C registered, both fields
     * receive the same Tag. Throws if no level is registered.
     */
    public final Tag reset(Object obj) {
        Tag tag = new Tag();
        boolean found = false;
        Class<?> clazz = obj.getClass();
        while (clazz != null && clazz != Object.class) {
            TagAccessor accessor = TAGGED_CLASSES.get(clazz.getName());
            if (accessor != null) {
                found = true;
                accessor.initClassAndPointer(clazz);
                accessor.reset(obj, tag);
            }
            clazz = clazz.getSuperclass();
        }
        if (!found) throw BuiltInSelfTest.REFLECTION.failIfEnabledWithThrow("reset failed");
        return tag;
    }

    private void reset(Object obj, Tag tag) {
        UnsafeUtils.putObject(obj, pointer, tag);
    }

    /**
     * Fast path when obj's exact class matches the last match; otherwise the subclass chain is
     * searched and the match is remembered. obj must be an instance of this accessor's class or a
     * subclass.
     */
    public final Tag get(Object obj) {
        TagAccessor lastGet = this.lastGet;
        if (lastGet != null && lastGet.clazz == obj.getClass()) {
            return lastGet.unsafeGet(obj);
        }
        return getSubclass(obj);
    }

    /**
     * Resolves the offset lazily, then returns the stored Tag, creating and storing one when the
     * field is still null.
     */
    private final Tag unsafeGet(Object obj) {
        long pointer = this.pointer;
        if (pointer == 0) pointer = initPointer();
        Object tag = UnsafeUtils.getObject(obj, pointer);
        if (tag != null) return (Tag) tag;
        return unsafeAlloc(obj, pointer);
    }

    private final Tag unsafeAlloc(Object obj, long pointer) {
        Tag tag = new Tag();
        UnsafeUtils.putObject(obj, pointer, tag);
        return tag;
    }

    /**
     * Walks the chain from this head comparing classes by identity, so only an exact runtime class
     * counts as a match.
     */
    private final Tag getSubclass(Object obj) {
        Class<?> clazz = obj.getClass();
        TagAccessor next = this;
        do {
            if (next.clazz == clazz) {
                this.lastGet = next;
                return next.unsafeGet(obj);
            }
            next = next.nextSubclass;
        } while (next != null);
        return getUnknownSubclass(obj, clazz);
    }

    private Tag nullObject() {
        throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("Cannot get Tag of type '" + internDotName + "' for null object");
    }

    /**
     * A class assignable to this one but not yet on the chain is appended; anything else throws
     * through invalidObject.
     */
    private final Tag getUnknownSubclass(Object obj, Class<?> cls) {
        if (this.clazz.isAssignableFrom(cls)) {
            TagAccessor next = addNextSubclass(this, cls);
            this.lastGet = next;
            return next.unsafeGet(obj);
        }
        return invalidObject(obj);
    }

    /**
     * Checks the chain after an append: throws if it reaches 1000 links or leads back to the head.
     */
    private void testForLooping() {
        int i = 0;
        TagAccessor next = this;
        while (next.nextSubclass != null) {
            ++i;
            if (i >= 1000 || next.nextSubclass == this) throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("invalid state");
            next = next.nextSubclass;
        }
    }

    @Override
    public String toString() {
        return "TagAccessor@" + internDotName + "{next=" + String.valueOf(nextSubclass) + "}";
    }

    /**
     * Registers a class name after NSLRSupport.encodeName and slash-to-dot conversion; registering
     * a name twice throws. Returns the slot index for codeAlloc; slots grow by 64, e.g. the 129th
     * registration gets index 128 and copies the 128-slot array into one of 192.
     */
    static synchronized int tagClass(String className) {
        String encodedName = NSLRSupport.encodeName(className);
        String dotName = encodedName.replace('/', '.');
        if (TAGGED_CLASSES.containsKey(dotName))
            throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("invalid state");
        className = dotName.intern();
        TAGGED_CLASSES.put(className, new TagAccessor(className));
        final int fastClassCacheIndex = nextFastClassCacheIndex++;
        TagAccessor[] fastClassCache = FAST_CLASS_CACHE;
        if (fastClassCacheIndex >= fastClassCache.length) {
            fastClassCache = ArraysUtils.copyOf(fastClassCache, fastClassCache.length + 64);
        }
        // This slot holds an accessor separate from the TAGGED_CLASSES entry, so its clazz, offset
        // and chain are set up independently on first use.
        fastClassCache[fastClassCacheIndex] = new TagAccessor(className);
        // The element is written before the volatile store, so readers of the new array see it.
        FAST_CLASS_CACHE = fastClassCache;
        return fastClassCacheIndex;
    }

    @KeepClassMember
    public static Tag codeAlloc(Object obj, int index) {
        final Class<?> clazz = obj.getClass();
        final TagAccessor fastClass = FAST_CLASS_CACHE[index];
        if (fastClass.clazz == clazz) {
            return new Tag();
        }
        final TagAccessor lastGet = fastClass.lastGet;
        if (lastGet != null && lastGet.clazz == clazz) {
            return lastGet.unsafeGet(obj);
        }
        return codeAllocSubclass(obj, clazz, fastClass);
    }

    private static Tag codeAllocSubclass(Object obj, Class<?> clazz, TagAccessor fastClass) {
        TagAccessor next = fastClass.nextSubclass;
        while (next != null) {
            if (next.clazz == clazz) {
                fastClass.lastGet = next;
                return next.unsafeGet(obj);
            }
            next = next.nextSubclass;
        }
        return codeAllocUnknownSubclass(obj, clazz, fastClass);
    }

    /**
     * The first time the registered class itself arrives, clazz and offset are bound, so later
     * calls take the exact-class path in codeAlloc.
     */
    private static Tag codeAllocUnknownSubclass(Object obj, Class<?> clazz, final TagAccessor fastClass) {
        if (fastClass.internDotName == clazz.getName()) {
            fastClass.initClassAndPointer(clazz);
            return new Tag();
        }
        TagAccessor tagAccessor = addNextSubclass(fastClass, clazz);
        fastClass.lastGet = tagAccessor;
        return tagAccessor.unsafeGet(obj);
    }

    /**
     * Serialized by the class lock. Appends a new accessor for clazz at the end of parent's chain,
     * unless a link for clazz already exists, in which case that link is returned and the new one
     * is dropped; e.g. with chain A -> B, adding B stops at B, and adding C appends after B. clazz
     * equal to the parent's class throws.
     */
    private static synchronized TagAccessor addNextSubclass(TagAccessor parent, Class<?> clazz) {
        TagAccessor childTagInfo = loadAccessorFor(clazz);
        if (childTagInfo.clazz == parent.clazz) {
            throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("invalid state");
        }
        TagAccessor cursor = parent;
        do {
            if (cursor.nextSubclass == null) {
                cursor.nextSubclass = childTagInfo;
                parent.testForLooping();
                return childTagInfo;
            } else {
                cursor = cursor.nextSubclass;
            }
        } while (cursor.clazz != childTagInfo.clazz);

        parent.testForLooping();
        return cursor;
    }

    /**
     * Support for manual preloading of classes.
     *
     * @return the accessor; throws if no tagged superclass is found.
     */
    public static synchronized TagAccessor preload(Class<?> clazz) {
        TagAccessor result = loadAccessorFor(clazz);
        if (result != null) return result;
        throw invalidClass(clazz);
    }

    /**
     * Walks clazz and its superclasses up to Object; the first registered one is bound and cloned
     * for clazz. Returns null when none is registered; any other failure throws.
     */
    private static synchronized TagAccessor loadAccessorFor(Class<?> clazz) {
        try {
            Class<?> current = clazz;
            while (current != null && current != Object.class) {
                final TagAccessor accessor = TAGGED_CLASSES.get(current.getName());
                if (accessor != null) {
                    accessor.initClassAndPointer(current);
                    return accessor.cloneFor(clazz);
                }
                current = current.getSuperclass();
            }
            return null;
        } catch (Throwable throwable) {
            throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow(throwable);
        }
    }

    /**
     * Uses a ConcurrentHashMap lookup.
     */
    @Deprecated
    public static Tag getTag(Object obj) {
        // A null object yields null here, whereas getUnknownTag throws for null.
        if (obj == null) {
            return null;
        } else {
            return getUnknownTag(obj);
        }
    }

    /**
     * Lock-free lookup by exact class in SLOW_CLASS_CACHE, with the locked slow path filling it on
     * a miss; a null obj throws.
     */
    public static Tag getUnknownTag(Object obj) {
        if (obj != null) {
            Class<?> clazz = obj.getClass();
            TagAccessor tagAccessor = SLOW_CLASS_CACHE.get(clazz);
            if (tagAccessor != null) return tagAccessor.unsafeGet(obj);
            return getUnknownTagSlow(obj, clazz);
        } else {
            return invalidObject(obj);
        }
    }

    /**
     * Rechecks the cache under the lock so concurrent misses for one class end up with a single
     * accessor; a class with no registered superclass throws.
     */
    private static synchronized Tag getUnknownTagSlow(Object obj, Class<?> clazz) {
        TagAccessor tagAccessor = SLOW_CLASS_CACHE.get(clazz);
        if (tagAccessor == null) {
            tagAccessor = loadAccessorFor(clazz);
            if (tagAccessor == null) {
                invalidClass(clazz);
            }
            SLOW_CLASS_CACHE.putIfAbsent(clazz, tagAccessor);
        }
        // unsafeGet initializes the pointer lazily.
        return tagAccessor.unsafeGet(obj);
    }

    /**
     * Declared to return an exception so callers can write throw invalidClass(...), but it throws
     * itself.
     */
    private static UnsupportedOperationException invalidClass(Class<?> clazz) {
        throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("invalid class '" + clazz + "'");
    }

    private static Tag invalidObject(Object object) {
        throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow("invalid object '" + (object == null ? null : object.getClass()) + "'");
    }

}
