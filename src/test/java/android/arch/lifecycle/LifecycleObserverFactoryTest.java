/*
 * Checks how LifecycleObserverFactory wraps an observer according to the interface it implements,
 * and the name it builds for a generated adapter class.
 */
package android.arch.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LifecycleObserverFactoryTest {
    static class Full implements FullLifecycleObserver {
        public void onCreate(LifecycleOwner owner) {}
        public void onStart(LifecycleOwner owner) {}
        public void onResume(LifecycleOwner owner) {}
        public void onPause(LifecycleOwner owner) {}
        public void onStop(LifecycleOwner owner) {}
        public void onDestroy(LifecycleOwner owner) {}
    }

    static class Annotated implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void started() {}
    }

    @Test
    public void adapterForWrapsByObserverKind() {
        assertTrue(LifecycleObserverFactory.adapterFor(new Full()) instanceof FullLifecycleObserverAdapter);
        // An observer that already is a GenericLifecycleObserver comes back as itself, not
        // wrapped.
        GenericLifecycleObserver generic = (source, event) -> {};
        assertSame(generic, LifecycleObserverFactory.adapterFor(generic));
        // An observer with only OnLifecycleEvent annotations gets the reflective adapter.
        assertTrue(LifecycleObserverFactory.adapterFor(new Annotated()) instanceof ReflectiveGenericLifecycleObserver);
    }

    @Test
    public void adapterClassNameReplacesDots() {
        // The dots of the qualified name become underscores, and _LifecycleAdapter is appended.
        assertEquals("a_b_C_LifecycleAdapter", LifecycleObserverFactory.adapterClassName("a.b.C"));
    }
}
