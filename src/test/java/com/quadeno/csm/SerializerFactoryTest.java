/*
 * Checks that SerializerFactory's serializer and deserializer round-trip a Thrift struct and that
 * each thread gets its own serializer.
 */
package com.quadeno.csm;

import static org.junit.Assert.*;

import com.quadeno.csm.thrift.TRankingItem;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.thrift.TSerializer;
import org.junit.Test;

public class SerializerFactoryTest {

    @Test
    public void roundTripsPerThread() throws Exception {
        TRankingItem item = new TRankingItem("key", 7, 2, "info");
        byte[] raw = SerializerFactory.getSerializer().serialize(item);
        TRankingItem back = new TRankingItem();
        SerializerFactory.getDeserializer().deserialize(back, raw);
        assertEquals(item, back);

        // Two calls on one thread return the same serializer, while a call on another thread
        // returns a different, non-null one.
        assertSame(SerializerFactory.getSerializer(), SerializerFactory.getSerializer());
        final AtomicReference<TSerializer> other = new AtomicReference<>();
        Thread t = new Thread(() -> other.set(SerializerFactory.getSerializer()));
        t.start();
        t.join();
        assertNotNull(other.get());
        assertNotSame(SerializerFactory.getSerializer(), other.get());
    }
}
