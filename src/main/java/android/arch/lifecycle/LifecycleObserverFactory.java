/*
 * Turns any observer object into a GenericLifecycleObserver. adapterFor wraps
 * FullLifecycleObserver instances and passes GenericLifecycleObserver instances through. For any
 * other object it asks getObserverKind whether generated adapter classes exist (kind 2) or
 * reflection is needed (kind 1). The kind is computed once per class and kept in kindCache, and
 * computeObserverKind fills adapterConstructors before every return of 2, which lets adapterFor
 * read the list without a null check. Supertypes are resolved recursively, so a class reuses the
 * adapters already found for its observer superclass and interfaces.
 */
package android.arch.lifecycle;


import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LifecycleObserverFactory {

    /**
     * Maps a class to its observer kind, 1 or 2; it is filled lazily, so computeObserverKind runs
     * at most once per class.
     */
    private static Map<Class, Integer> kindCache;
    /**
     * Adapter constructors for each class of kind 2; entries are written only just before a return
     * of 2 and are never removed.
     */
    private static Map<Class, List<Constructor<? extends GeneratedAdapter>>> adapterConstructors;

    static {
        kindCache = new HashMap<Class, Integer>();
        adapterConstructors = new HashMap<Class, List<Constructor<? extends GeneratedAdapter>>>();
    }

    static GenericLifecycleObserver adapterFor(Object object) {
        if (object instanceof FullLifecycleObserver) {
            return new FullLifecycleObserverAdapter((FullLifecycleObserver)object);
        }
        if (object instanceof GenericLifecycleObserver) {
            return (GenericLifecycleObserver)object;
        }
        Class klass = object.getClass();
        if (LifecycleObserverFactory.getObserverKind(klass) == 2) {
            List<Constructor<? extends GeneratedAdapter>> list = adapterConstructors.get(klass);
            // One constructor yields a single adapter. Otherwise one adapter is built per
            // constructor in list order: the superclass's adapters first, then those of the
            // interfaces in getInterfaces order.
            if (list.size() == 1) {
                GeneratedAdapter generatedAdapter = LifecycleObserverFactory.createAdapter(list.get(0), object);
                return new SingleGeneratedAdapterObserver(generatedAdapter);
            }
            GeneratedAdapter[] adapters = new GeneratedAdapter[list.size()];
            for (int i = 0; i < list.size(); ++i) {
                adapters[i] = LifecycleObserverFactory.createAdapter(list.get(i), object);
            }
            return new CompositeGeneratedAdaptersObserver(adapters);
        }
        return new ReflectiveGenericLifecycleObserver(object);
    }

    /**
     * Dots become underscores, so the relative name Outer.Inner maps to
     * Outer_Inner_LifecycleAdapter; String.replace matches literal text, not a pattern.
     */
    public static String adapterClassName(String className) {
        return className.replace(".", "_") + "_LifecycleAdapter";
    }

    /**
     * Looks in klass's own package for the adapter class and its constructor taking exactly klass.
     * For Inner nested in Outer in package com.example, the relative name Outer.Inner leads to
     * com.example.Outer_Inner_LifecycleAdapter. A missing class returns null, while a class
     * without that constructor throws RuntimeException.
     */
    private static Constructor<? extends GeneratedAdapter> findGeneratedConstructor(Class<?> klass) {
        try {
            Package classPackage = klass.getPackage();
            String canonicalName = klass.getCanonicalName();
            String packageName = classPackage != null ? classPackage.getName() : "";
            // Drops the package name and the dot after it; in the default package the whole
            // canonical name is kept.
            String relativeName = !packageName.isEmpty() ? canonicalName.substring(1 + packageName.length()) : canonicalName;
            String adapterName = LifecycleObserverFactory.adapterClassName(relativeName);
            String fullAdapterName = !packageName.isEmpty() ? packageName + "." + adapterName : adapterName;
            Constructor<?> constructor = Class.forName(fullAdapterName).getDeclaredConstructor(klass);
            if (!constructor.isAccessible()) {
                constructor.setAccessible(true);
            }
            return (Constructor<? extends GeneratedAdapter>)constructor;
        }
        catch (ClassNotFoundException classNotFoundException) {
            return null;
        }
        catch (NoSuchMethodException noSuchMethodException) {
            throw new RuntimeException(noSuchMethodException);
        }
    }

    /**
     * Wraps each checked reflection failure in RuntimeException, so a failing adapter constructor
     * surfaces unchecked from adapterFor.
     */
    private static GeneratedAdapter createAdapter(Constructor<? extends GeneratedAdapter> constructor, Object object) {
        try {
            return constructor.newInstance(object);
        }
        catch (IllegalAccessException illegalAccessException) {
            throw new RuntimeException(illegalAccessException);
        }
        catch (InstantiationException instantiationException) {
            throw new RuntimeException(instantiationException);
        }
        catch (InvocationTargetException invocationTargetException) {
            throw new RuntimeException(invocationTargetException);
        }
    }

    private static int getObserverKind(Class<?> klass) {
        if (kindCache.containsKey(klass)) {
            return kindCache.get(klass);
        }
        int kind = LifecycleObserverFactory.computeObserverKind(klass);
        kindCache.put(klass, kind);
        return kind;
    }

    // Returns 2 when generated adapters are available for the class, 1 to fall back to reflection.
    private static int computeObserverKind(Class<?> klass) {
        // Anonymous and local classes have no canonical name, so no adapter class name can be
        // built for them.
        if (klass.getCanonicalName() == null) {
            return 1;
        }
        Constructor<? extends GeneratedAdapter> constructor = LifecycleObserverFactory.findGeneratedConstructor(klass);
        if (constructor != null) {
            adapterConstructors.put(klass, Collections.<Constructor<? extends GeneratedAdapter>>singletonList(constructor));
            return 2;
        }
        // The class itself has no generated adapter; when ClassesInfoCache reports lifecycle
        // methods for it, reflection is chosen instead of inheriting supertype adapters.
        if (ClassesInfoCache.sInstance.hasLifecycleMethods(klass)) {
            return 1;
        }
        // Otherwise the class inherits adapters from its observer supertypes, and any such
        // supertype of kind 1 makes the whole class kind 1.
        Class<?> superclass = klass.getSuperclass();
        ArrayList<Constructor<? extends GeneratedAdapter>> constructors = null;
        if (LifecycleObserverFactory.isObserverType(superclass)) {
            if (LifecycleObserverFactory.getObserverKind(superclass) == 1) {
                return 1;
            }
            // This copy keeps the interface constructors added below out of the superclass's
            // stored list, which may be an immutable singleton list.
            constructors = new ArrayList<Constructor<? extends GeneratedAdapter>>(adapterConstructors.get(superclass));
        }
        for (Class<?> intf : klass.getInterfaces()) {
            if (!LifecycleObserverFactory.isObserverType(intf)) continue;
            if (LifecycleObserverFactory.getObserverKind(intf) == 1) {
                return 1;
            }
            if (constructors == null) {
                constructors = new ArrayList<Constructor<? extends GeneratedAdapter>>();
            }
            constructors.addAll(adapterConstructors.get(intf));
        }
        // The list is non-null only when at least one observer supertype had kind 2, so a stored
        // list is never empty.
        if (constructors != null) {
            adapterConstructors.put(klass, constructors);
            return 2;
        }
        return 1;
    }

    private static boolean isObserverType(Class<?> klass) {
        // A null class covers the superclass of Object and of interfaces.
        return klass != null && LifecycleObserver.class.isAssignableFrom(klass);
    }
}
