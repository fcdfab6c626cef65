/*
 * Exposes any object's getters over JMX without an MBean interface: addMonitor wraps the object in
 * a MonitorMBean and registers it on the platform MBean server under a name built from type and
 * name. MonitorMBean scans the object's public methods once, in its constructor, and keeps the
 * qualifying getters in a map keyed by attribute name. getAttribute, getAttributes and
 * getMBeanInfo all read that map and call the getters by reflection on each request, so values are
 * read fresh while the set of attributes is fixed at registration. Writes and operations are
 * refused.
 */
package com.quadeno.csm.monitor;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

/**
 * Registers monitors on the JVM's platform MBean server as com.quadeno.pro:type=TYPE,name=NAME.
 * Each public no-argument getXxx() method of a monitor is the read-only attribute Xxx, read by
 * reflection, so a monitor needs no MBean interface.
 */
public class MonitorFactory {

    private static final Logger logger = Logger.getLogger(MonitorFactory.class);
    /**
     * Created once when the class loads; every getInstance call returns this object, which has no
     * instance fields.
     */
    private static final MonitorFactory instance = new MonitorFactory();

    public static MonitorFactory getInstance() {
        return instance;
    }

    /**
     * Type and name go into the ObjectName unquoted, so a value holding a comma, equals sign or
     * colon makes the name malformed; that, and a second registration under the same type and
     * name, arrive as JMException subclasses that are logged here while the call returns normally.
     */
    public void addMonitor(String type, String name, Object monitor) {
        try {
            ManagementFactory.getPlatformMBeanServer().registerMBean(new MonitorMBean(monitor),
                    new ObjectName("com.quadeno.pro:type=" + type + ",name=" + name));
        } catch (JMException ex) {
            logger.error("Error register monitor " + type + " " + name, ex);
        }
    }

    private static class MonitorMBean implements DynamicMBean {

        private final Object monitor;
        /**
         * Sorted by attribute name, so getMBeanInfo lists the attributes alphabetically; filled
         * only in the constructor and only read afterwards.
         */
        private final Map<String, Method> getters = new TreeMap<>();

        public MonitorMBean(Object monitor) {
            this.monitor = monitor;
            for (Method m : monitor.getClass().getMethods()) {
                // Keeps public no-argument methods named get plus at least one more character,
                // skipping those declared on Object such as getClass; getMethods also returns
                // inherited public methods, so those become attributes too, while a bare get() or
                // getFoo(int) does not.
                if (m.getName().startsWith("get") && m.getName().length() > 3
                        && m.getParameterTypes().length == 0 && m.getDeclaringClass() != Object.class) {
                    // The monitor's class may be private, so its public methods need this too.
                    m.setAccessible(true);
                    // The rest of the name is kept as written, so getAliveWorkers becomes
                    // AliveWorkers, and lookups in getAttribute must match that case exactly.
                    getters.put(m.getName().substring(3), m);
                }
            }
        }

        @Override
        public Object getAttribute(String attribute) throws AttributeNotFoundException, ReflectionException {
            // An unknown or wrongly cased name has no getter and ends in
            // AttributeNotFoundException.
            Method m = getters.get(attribute);
            if (m == null) {
                throw new AttributeNotFoundException(attribute);
            }
            try {
                // Reflection boxes a primitive result, so an int getter reaches JMX clients as an
                // Integer; a getter that throws, or one that cannot be accessed, arrives as a
                // ReflectiveOperationException and is wrapped in ReflectionException.
                return m.invoke(monitor);
            } catch (ReflectiveOperationException ex) {
                throw new ReflectionException(ex);
            }
        }

        @Override
        public AttributeList getAttributes(String[] attributes) {
            AttributeList rs = new AttributeList();
            // Attributes come back in the order requested, and the list is one shorter than the
            // request for each name that failed.
            for (String a : attributes) {
                try {
                    rs.add(new Attribute(a, getAttribute(a)));
                } catch (JMException ex) {
                    // Left out of the list, as DynamicMBean asks.
                }
            }
            return rs;
        }

        @Override
        public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
            // Every attribute is read-only, so any write is refused as if the attribute did not
            // exist.
            throw new AttributeNotFoundException("Read-only: " + attribute.getName());
        }

        @Override
        public AttributeList setAttributes(AttributeList attributes) {
            // An empty result reports that none of the requested attributes was set.
            return new AttributeList();
        }

        @Override
        public Object invoke(String action, Object[] params, String[] signature) throws ReflectionException {
            // The MBean declares no operations, so every invoke fails.
            throw new ReflectionException(new NoSuchMethodException(action));
        }

        @Override
        public MBeanInfo getMBeanInfo() {
            List<MBeanAttributeInfo> attrs = new ArrayList<>();
            for (Map.Entry<String, Method> e : getters.entrySet()) {
                // Each attribute gets its own name as description, the getter's return type name
                // (int for a primitive), and is readable, not writable and not an is-getter.
                attrs.add(new MBeanAttributeInfo(e.getKey(), e.getValue().getReturnType().getName(),
                        e.getKey(), true, false, false));
            }
            // Null constructor, operation and notification arrays declare none of them; the
            // monitor's runtime class name stands as the MBean class.
            return new MBeanInfo(monitor.getClass().getName(), "Monitor",
                    attrs.toArray(new MBeanAttributeInfo[attrs.size()]), null, null, null);
        }
    }
}
