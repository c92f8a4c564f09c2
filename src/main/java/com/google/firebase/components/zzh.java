/*
 * Delivers published events to handlers registered for the event's exact type, running each
 * handler on the executor it was registered with. Until zza() is called, publish only adds events
 * to a queue. zza() takes that queue under the lock, sets the field to null and republishes each
 * event, so from then on publish dispatches at once. The handlers map and the queue field are
 * guarded by the instance lock, while dispatch iterates a per-type ConcurrentHashMap outside it.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class zzh implements Publisher, Subscriber {
    /**
     * Keys are matched exactly against event.getType(), so a handler receives only events whose
     * type key is the class it subscribed with.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlers = new HashMap<>();
    /**
     * Non-null means events are still being held; zza() sets it to null once, and it is never
     * replaced after that.
     */
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();
    private final Executor defaultExecutor;

    zzh(Executor executor) {
        this.defaultExecutor = executor;
    }

    /**
     * Returns a live view of the per-type map's entries, not a copy, so it can be iterated after
     * the lock is released; an unknown type yields an empty set.
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> handlersFor(Event<?> event) {
        ConcurrentHashMap<EventHandler<Object>, Executor> concurrentHashMap = this.handlers.get(event.getType());
        if (concurrentHashMap == null) {
            return Collections.emptySet();
        }
        return concurrentHashMap.entrySet();
    }

    @Override
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        // events are queued until zza() releases them
        synchronized (this) {
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }
        // Dispatch happens outside the lock, so a handler that subscribes or publishes from its
        // executor cannot deadlock on this object.
        for (Map.Entry<EventHandler<Object>, Executor> entry : handlersFor(event)) {
            entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
        }
    }

    @Override
    public <T> void subscribe(Class<T> cls, EventHandler<? super T> eventHandler) {
        subscribe(cls, this.defaultExecutor, eventHandler);
    }

    @Override
    public synchronized <T> void subscribe(Class<T> cls, Executor executor, EventHandler<? super T> eventHandler) {
        Preconditions.checkNotNull(cls);
        Preconditions.checkNotNull(eventHandler);
        Preconditions.checkNotNull(executor);
        if (!this.handlers.containsKey(cls)) {
            this.handlers.put(cls, new ConcurrentHashMap<>());
        }
        ((ConcurrentHashMap) this.handlers.get(cls)).put(eventHandler, executor);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> cls, EventHandler<? super T> eventHandler) {
        Preconditions.checkNotNull(cls);
        Preconditions.checkNotNull(eventHandler);
        if (this.handlers.containsKey(cls)) {
            ConcurrentHashMap<EventHandler<Object>, Executor> concurrentHashMap = this.handlers.get(cls);
            concurrentHashMap.remove(eventHandler);
            // Removing the emptied per-type map keeps handlersFor returning the empty set for
            // types with no handlers left.
            if (concurrentHashMap.isEmpty()) {
                this.handlers.remove(cls);
            }
        }
    }

    final void zza() {
        Queue<Event<?>> queue = null;
        synchronized (this) {
            if (this.pendingEvents != null) {
                queue = this.pendingEvents;
                // After the field is nulled, an event published by another thread can be
                // dispatched before the queued events below are replayed. A second call to zza
                // finds null and does nothing.
                this.pendingEvents = null;
            }
        }
        if (queue != null) {
            for (Event<?> event : queue) {
                // Since the queue field is now null, publish dispatches straight to the handlers
                // instead of queueing again.
                publish(event);
            }
        }
    }
}
