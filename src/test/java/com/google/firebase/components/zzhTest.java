/*
 * Checks zzh as an event bus. Events published before zza() are held, and zza() then passes each
 * one, through the given executor, to the handlers subscribed for its type. Events published after
 * that go straight out, and an unsubscribed handler gets nothing more.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class zzhTest {
    private final List<Runnable> executed = new ArrayList<>();
    /**
     * Records each command and then runs it on the calling thread, so delivery is synchronous and
     * the test can count how many went through the executor.
     */
    private final Executor executor = command -> {
        executed.add(command);
        command.run();
    };

    @Test
    public void queuesUntilReleasedThenDeliversByTypeUntilUnsubscribed() {
        zzh bus = new zzh(executor);
        List<String> strings = new ArrayList<>();
        List<Integer> ints = new ArrayList<>();
        EventHandler<String> stringHandler = e -> strings.add(e.getPayload());
        bus.subscribe(String.class, stringHandler);
        bus.subscribe(Integer.class, e -> ints.add(e.getPayload()));

        bus.publish(new Event<>(String.class, "held"));
        bus.publish(new Event<>(Integer.class, 7));
        assertEquals(0, strings.size() + ints.size());

        bus.zza();
        assertEquals(List.of("held"), strings);
        assertEquals(List.of(7), ints);
        // One executor run for each held event, the String and the Integer.
        assertEquals(2, executed.size());

        bus.publish(new Event<>(String.class, "direct"));
        assertEquals(List.of("held", "direct"), strings);

        bus.unsubscribe(String.class, stringHandler);
        bus.publish(new Event<>(String.class, "dropped"));
        assertEquals(2, strings.size());
    }
}
