/*
 * Drives AbstractScribeHandler end to end through a real Thrift server on a loopback port, so
 * every call passes through the generated client and processor. The Handler subclass records what
 * reaches process and can be held on a latch, which lets a test fill the queue on purpose. The
 * first test checks refusals before initialize, per-category counters, the fb303 status calls and
 * the JMX monitor; the second checks that a full queue refuses, that shutdown drains what was
 * queued, and that reinitialize accepts entries again.
 */
package com.quadeno.csm;

import static org.junit.Assert.*;

import com.facebook.fb303.fb_status;

import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.junit.After;
import org.junit.Test;

import scribe.thrift.LogEntry;
import scribe.thrift.ResultCode;
import scribe.thrift.TScribeService;

public class AbstractScribeHandlerTest {

    /**
     * Records each processed entry; its gate latch starts at zero, so await returns at once until
     * a test swaps in a closed latch to hold the workers inside process.
     */
    static class Handler extends AbstractScribeHandler {

        final List<LogEntry> processed = new ArrayList<>();
        /**
         * volatile so worker threads see a latch replaced by the test thread.
         */
        volatile CountDownLatch gate = new CountDownLatch(0);

        Handler(String name, int maxQueueSize, int noWorkers) {
            super(name, maxQueueSize, noWorkers);
        }

        @Override
        protected void process(LogEntry entry) {
            try {
                gate.await();
                Thread.sleep(5);
            } catch (InterruptedException ex) {
            }
            // Several worker threads may add at once and ArrayList is not thread-safe, so adds and
            // processedCount share this lock.
            synchronized (processed) {
                processed.add(entry);
            }
        }

        int processedCount() {
            synchronized (processed) {
                return processed.size();
            }
        }
    }

    private TServer server;
    private TSocket socket;

    /**
     * Port 0 lets the system pick a free port; TServerSocket binds in its constructor, so the real
     * port can be read and the client can connect while serve, which blocks, starts on its own
     * thread.
     */
    private TScribeService.Client serve(Handler handler) throws Exception {
        TServerSocket transport = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
        server = new TThreadPoolServer(new TThreadPoolServer.Args(transport)
                .processor(new TScribeService.Processor<>(handler)));
        new Thread(server::serve).start();
        socket = new TSocket("127.0.0.1", transport.getServerSocket().getLocalPort());
        socket.open();
        return new TScribeService.Client(new TBinaryProtocol(socket));
    }

    /**
     * Closes the client first, then the server; the null checks cover a test that failed before
     * serve ran.
     */
    @After
    public void stopServer() {
        if (socket != null) {
            socket.close();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds one entry per argument, in order; a repeated category gives a repeated entry.
     */
    private static List<LogEntry> batch(String... categories) {
        List<LogEntry> rs = new ArrayList<>();
        for (String c : categories) {
            rs.add(new LogEntry(c, "message of " + c));
        }
        return rs;
    }

    @Test
    public void logReachesProcessAndStatusIsReported() throws Exception {
        Handler handler = new Handler("status", 100, 3);
        TScribeService.Client client = serve(handler);
        // Before initialize the handler refuses logs with TRY_LATER, reports STOPPED and has an
        // aliveSince of 0.
        assertEquals(ResultCode.TRY_LATER, client.Log(batch("a")));
        assertEquals(fb_status.STOPPED, client.getStatus());
        assertEquals(0, client.aliveSince());

        // Taken before initialize so aliveSince can be bounded from below.
        long before = System.currentTimeMillis();
        handler.initialize();
        assertEquals(ResultCode.OK, client.Log(batch("a", "b", "a")));
        assertEquals(ResultCode.OK, client.Log(batch("a")));
        // Workers run asynchronously, so this polls every 10 ms for up to 500 rounds, about five
        // seconds, until the three entries of the first batch and the one of the second have all
        // been processed.
        for (int i = 0; i < 500 && handler.processedCount() < 4; i++) {
            Thread.sleep(10);
        }
        assertEquals(4, handler.processedCount());
        // Counters count entries per category across all accepted batches: a appears twice in the
        // first batch and once in the second, giving 3, and b once; an unknown category reads as
        // 0.
        Map<String, Long> counters = new HashMap<>();
        counters.put("a", 3L);
        counters.put("b", 1L);
        assertEquals(counters, client.getCounters());
        assertEquals(1, client.getCounter("b"));
        assertEquals(0, client.getCounter("none"));
        assertEquals(fb_status.ALIVE, client.getStatus());
        assertTrue(client.aliveSince() >= before);
        assertEquals("status", client.getName());
        assertEquals("1.0", client.getVersion());

        // The handler registers its monitor under type Scribe and its own name, with the three
        // attributes AliveWorkers, QueueSize and ReceiveRate; after shutdown no worker is alive.
        MBeanServer ms = ManagementFactory.getPlatformMBeanServer();
        ObjectName monitor = new ObjectName("com.quadeno.pro:type=Scribe,name=status");
        assertEquals(3, ms.getAttribute(monitor, "AliveWorkers"));
        assertEquals(0, ms.getAttribute(monitor, "QueueSize"));
        assertTrue((Integer) ms.getAttribute(monitor, "ReceiveRate") >= 0);
        assertEquals(3, ms.getMBeanInfo(monitor).getAttributes().length);
        handler.shutdown();
        assertEquals(0, ms.getAttribute(monitor, "AliveWorkers"));
    }

    @Test
    public void shutdownDrainsQueueAndFullQueueRefuses() throws Exception {
        // A queue limit of 3 with one worker, so a single blocked worker is enough to keep entries
        // waiting.
        Handler handler = new Handler("drain", 3, 1);
        TScribeService.Client client = serve(handler);
        handler.initialize();
        // A closed latch holds the worker inside process until countDown below.
        handler.gate = new CountDownLatch(1);
        // Five entries go in as one batch and are all accepted despite the limit of 3; afterwards
        // the queue holds at least four, one possibly taken by the blocked worker, and the next
        // batch is refused with TRY_LATER.
        assertEquals(ResultCode.OK, client.Log(batch("a", "b", "c", "d", "e")));
        ObjectName monitor = new ObjectName("com.quadeno.pro:type=Scribe,name=drain");
        assertTrue((Integer) ManagementFactory.getPlatformMBeanServer().getAttribute(monitor, "QueueSize") >= 4);
        assertEquals(ResultCode.TRY_LATER, client.Log(batch("f")));
        // Releases the worker so the queued entries can drain.
        handler.gate.countDown();

        // processedCount is checked right after shutdown without polling, so shutdown returns only
        // once all five entries have gone through process; after it the handler is STOPPED and
        // refuses logs.
        handler.shutdown();
        assertEquals(5, handler.processedCount());
        assertEquals(fb_status.STOPPED, client.getStatus());
        assertEquals(ResultCode.TRY_LATER, client.Log(batch("g")));

        // After reinitialize the handler is ALIVE and accepts logs; the single worker handled
        // everything in arrival order, and the refused f and g never appear.
        handler.reinitialize();
        assertEquals(fb_status.ALIVE, client.getStatus());
        assertEquals(ResultCode.OK, client.Log(batch("h")));
        handler.shutdown();
        assertEquals(Arrays.asList("a", "b", "c", "d", "e", "h"), categories(handler.processed));
    }

    private static List<String> categories(List<LogEntry> entries) {
        List<String> rs = new ArrayList<>();
        for (LogEntry e : entries) {
            rs.add(e.getCategory());
        }
        return rs;
    }
}
