/*
 * Hands out one Thrift serializer and one deserializer per thread. Each is created on the thread's
 * first get and reused by that thread afterwards, so an instance is never shared across threads.
 */
package com.quadeno.csm;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TSerializer;
import org.apache.thrift.transport.TTransportException;

public class SerializerFactory
{
    private static final ThreadLocal<TSerializer> serializers
            = new ThreadLocal<TSerializer>()
    {
        @Override
        protected TSerializer initialValue()
        {
            try
            {
                return new TSerializer();
            }
            catch (TTransportException ex)
            {
                // initialValue cannot throw a checked exception, so a failed construction surfaces
                // from get() as an IllegalStateException that wraps the cause.
                throw new IllegalStateException(ex);
            }
        }
    };

    private static final ThreadLocal<TDeserializer> deserializers
            = new ThreadLocal<TDeserializer>()
    {
        @Override
        protected TDeserializer initialValue()
        {
            try
            {
                return new TDeserializer();
            }
            catch (TTransportException ex)
            {
                throw new IllegalStateException(ex);
            }
        }
    };

    /**
     * Get serializer for current thread.
     *
     * @return serializer
     */
    public static TSerializer getSerializer()
    {
        return serializers.get();
    }

    /**
     * Get deserializer for current thread.
     *
     * @return deserializer
     */
    public static TDeserializer getDeserializer()
    {
        return deserializers.get();
    }
}
