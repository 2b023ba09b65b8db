/*
 * Resolves public methods of optional third-party classes to MethodHandles by reading each
 * candidate class's bytecode with ASM, then caches the handle per lookup key. resolve walks the
 * owner's superclasses and interfaces breadth-first and skips non-public classes. It scores every
 * public method with the same name, static flag and arity by summing per-argument distances from
 * compatibility, and keeps the lowest score. Exact keys accept only identical descriptors, while
 * the loose keys that call builds from runtime argument classes also allow unboxing, null and
 * supertypes. Parsed signatures are cached per class in a ClassValue and handles in a concurrent
 * map, so repeated lookups skip both the parse and the search.
 */
package com.welbelix.sgjourney_mobs.compat;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** Cached exact-or-inherited lookup for optional third-party API methods and handles. */
public final class OptionalApiMethods {
    private OptionalApiMethods() {}

    /**
     * The handle is discarded, so this is useful only for the exception it throws when the method
     * is absent; it also leaves the handle in the cache for later lookups.
     */
    public static void requireStatic(Class<?> owner, String name, Class<?>... parameters) throws ReflectiveOperationException {
        findStatic(owner, name, parameters);
    }

    public static MethodHandle findStatic(Class<?> owner, String name, Class<?>... parameters)
            throws ReflectiveOperationException {
        return resolve(new Key(owner, name, List.of(parameters), true, true));
    }

    public static MethodHandle findVirtual(Class<?> owner, String name, Class<?>... parameters)
            throws ReflectiveOperationException {
        return resolve(new Key(owner, name, List.of(parameters), true, false));
    }

    /**
     * Parameter types come from the runtime classes of the arguments, so the key is loose. A null
     * argument is recorded as Void.class, which compatibility matches against any reference or
     * array parameter at distance 100. A Class target means a static call on that class; any other
     * target is the receiver of an instance method.
     */
    public static Object call(Object target, String name, Object... arguments) throws ReflectiveOperationException {
        List<Class<?>> parameters = new ArrayList<>();
        for (Object value : arguments) {
            parameters.add(value == null ? Void.class : value.getClass());
        }
        Class<?> owner = target instanceof Class<?> type ? type : target.getClass();
        return invoke(resolve(new Key(owner, name, List.copyOf(parameters), false, target instanceof Class)), target, arguments);
    }

    public static Object callExact(Object target, String name, Class<?>[] parameters, Object... arguments)
            throws ReflectiveOperationException {
        return callOn(target instanceof Class<?> type ? type : target.getClass(), target, name, parameters, arguments);
    }

    /**
     * Letting the caller name the owner allows lookup on a chosen public type rather than the
     * target's own runtime class.
     */
    public static Object callOn(Class<?> owner, Object target, String name, Class<?>[] parameters, Object... arguments)
            throws ReflectiveOperationException {
        return invoke(resolve(new Key(owner, name, List.of(parameters), true, target instanceof Class)), target, arguments);
    }

    /**
     * findVirtual handles take the receiver as their first argument, so it is prepended for
     * instance calls; static calls pass only the arguments. Anything thrown, including argument
     * conversion failures from invokeWithArguments, is wrapped in InvocationTargetException.
     */
    private static Object invoke(MethodHandle handle, Object target, Object[] arguments) throws ReflectiveOperationException {
        List<Object> values = new ArrayList<>(arguments.length + 1);
        if (!(target instanceof Class)) {
            values.add(target);
        }
        Collections.addAll(values, arguments);
        try {
            return handle.invokeWithArguments(values);
        } catch (Throwable error) {
            throw new InvocationTargetException(error);
        }
    }

    private static MethodHandle resolve(Key key) throws ReflectiveOperationException {
        // The key includes the exact and isStatic flags, so loose and exact lookups of the same
        // method are cached separately.
        MethodHandle cached = HANDLES.get(key);
        if (cached != null) {
            return cached;
        }
        List<Class<?>> candidateClasses = hierarchy(key.owner());
        Signature bestSignature = null;
        Class<?> bestOwner = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Class<?> candidateClass : candidateClasses) {
            // publicLookup can only reach public classes, so methods declared in a non-public
            // class are never candidates.
            if (!Modifier.isPublic(candidateClass.getModifiers())) {
                continue;
            }
            for (Signature signature : SIGNATURES.get(candidateClass)) {
                if (!signature.name().equals(key.name())) {
                    continue;
                }
                if (((signature.access() & Opcodes.ACC_STATIC) != 0) != key.isStatic()) {
                    continue;
                }
                Type[] parameterTypes = Type.getArgumentTypes(signature.descriptor());
                if (parameterTypes.length != key.arguments().size()) {
                    continue;
                }
                // Bridge methods are only used when nothing else matches
                int distance = (signature.access() & Opcodes.ACC_BRIDGE) != 0 ? 10_000 : 0;
                // One incompatible parameter sets the score to MAX_VALUE, which can never beat the
                // initial bestDistance under the strict comparison below. Example: a bridge method
                // with identical parameters scores 10000, and a normal method whose one argument
                // is a direct superclass scores 2, so the normal method wins.
                for (int index = 0; index < parameterTypes.length; index++) {
                    int parameterDistance = compatibility(parameterTypes[index], key.arguments().get(index), key.exact());
                    if (parameterDistance < 0) {
                        distance = Integer.MAX_VALUE;
                        break;
                    }
                    distance += parameterDistance;
                }
                // Because the comparison is strict, ties keep the first candidate seen: the class
                // nearest the owner in hierarchy order, then the earlier method in that class
                // file.
                if (distance < bestDistance) {
                    bestSignature = signature;
                    bestOwner = candidateClass;
                    bestDistance = distance;
                }
            }
        }
        if (bestSignature == null) {
            throw new NoSuchMethodException(key.owner().getName() + "." + key.name() + key.arguments());
        }
        // The descriptor's classes are resolved through the declaring class's loader, and the
        // handle is looked up on that declaring class rather than on key.owner().
        MethodType methodType = MethodType.fromMethodDescriptorString(bestSignature.descriptor(), bestOwner.getClassLoader());
        MethodHandle resolved = key.isStatic()
                ? MethodHandles.publicLookup().findStatic(bestOwner, key.name(), methodType)
                : MethodHandles.publicLookup().findVirtual(bestOwner, key.name(), methodType);
        // If two threads resolve the same key at once, both return whichever handle was stored
        // first.
        MethodHandle previous = HANDLES.putIfAbsent(key, resolved);
        return previous == null ? resolved : previous;
    }

    /**
     * Returns 0 for a perfect match, -1 for incompatible, and a positive distance for a looser
     * match. In exact mode, anything other than an identical descriptor is rejected.
     */
    private static int compatibility(Type expected, Class<?> actual, boolean exact) {
        if (expected.getDescriptor().equals(Type.getDescriptor(actual))) {
            return 0;
        }
        if (exact) {
            return -1;
        }
        if (actual == Void.class) {
            return expected.getSort() == Type.OBJECT || expected.getSort() == Type.ARRAY ? 100 : -1;
        }
        // Only a wrapper matching its own primitive counts, with no widening. An Integer argument
        // scores 0 against int but -1 against long.
        Class<?> primitive = actual == Boolean.class ? boolean.class
                : actual == Byte.class ? byte.class
                : actual == Short.class ? short.class
                : actual == Character.class ? char.class
                : actual == Integer.class ? int.class
                : actual == Long.class ? long.class
                : actual == Float.class ? float.class
                : actual == Double.class ? double.class
                : null;
        if (primitive != null && expected.getDescriptor().equals(Type.getDescriptor(primitive))) {
            return 0;
        }

        // Starting at 1 makes any supertype match score above an exact match. The first hierarchy
        // entry is actual itself, which the descriptor check above already rejected, so the lowest
        // reachable score here is 2. Example: Integer against Number is 2, because Number is
        // Integer's superclass and the second entry.
        int distance = 1;
        for (Class<?> candidate : hierarchy(actual)) {
            if (expected.getDescriptor().equals(Type.getDescriptor(candidate))) {
                return distance;
            }
            distance++;
        }
        return -1;
    }

    /**
     * Breadth-first, with the superclass queued before the interfaces. The LinkedHashSet keeps
     * first-seen order and drops repeats, so nearer types come first and a shared interface
     * appears once.
     */
    private static List<Class<?>> hierarchy(Class<?> type) {
        LinkedHashSet<Class<?>> result = new LinkedHashSet<>();
        ArrayDeque<Class<?>> pending = new ArrayDeque<>();
        pending.add(type);
        while (!pending.isEmpty()) {
            Class<?> current = pending.removeFirst();
            if (!result.add(current)) {
                continue;
            }
            if (current.getSuperclass() != null) {
                pending.add(current.getSuperclass());
            }
            Collections.addAll(pending, current.getInterfaces());
        }
        return List.copyOf(result);
    }

    private record Signature(String name, String descriptor, int access) {}

    private record Key(Class<?> owner, String name, List<Class<?>> arguments, boolean exact, boolean isStatic) {}

    private static final Map<Key, MethodHandle> HANDLES = new ConcurrentHashMap<>();
    /**
     * Only methods declared in the class file itself are collected, not inherited ones, which is
     * why resolve walks the hierarchy. A missing resource ends in IllegalStateException, an
     * unchecked exception outside the ReflectiveOperationException the public methods declare, and
     * ClassValue records no value when computeValue throws.
     */
    private static final ClassValue<List<Signature>> SIGNATURES = new ClassValue<>() {
        @Override
        protected List<Signature> computeValue(Class<?> owner) {
            // The leading slash makes the path absolute. getName gives the binary name, so a
            // nested class maps to its Outer$Inner.class file.
            String resource = "/" + owner.getName().replace('.', '/') + ".class";
            try (InputStream input = owner.getResourceAsStream(resource)) {
                if (input == null) {
                    throw new IOException("Missing API class resource: " + resource);
                }
                List<Signature> result = new ArrayList<>();
                new ClassReader(input).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                        // Names beginning with "<" are constructors and static initializers, which
                        // cannot be reached through findStatic or findVirtual.
                        if ((access & Opcodes.ACC_PUBLIC) != 0 && !name.startsWith("<")) {
                            result.add(new Signature(name, descriptor, access));
                        }
                        // Returning null skips each method's body; together with the SKIP flags,
                        // only the method headers are read.
                        return null;
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                return List.copyOf(result);
            } catch (IOException error) {
                throw new IllegalStateException("Cannot inspect optional API " + owner.getName(), error);
            }
        }
    };
}
