package com.esri.arcgis.discovery.logging.impl;

import java.lang.management.ManagementFactory;

import javax.management.AttributeChangeNotification;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.StandardEmitterMBean;

/**
 * JMX access to the log service's MXBean on the platform MBean server. The
 * bean is registered on first use; a change of its maximum log age is sent as
 * an AttributeChangeNotification to the listeners added here.
 */
public final class LogService {

  private static final String NAME = "com.esri.arcgis.discovery.logging:type=LogService";

  private LogService() {
  }

  static class Bean implements LogServiceMXBean {
    private final NotificationBroadcasterSupport emitter;
    private int maxLogFileAge = 90;
    private long sequence;

    Bean(NotificationBroadcasterSupport emitter) {
      this.emitter = emitter;
    }

    public void resetCurrentLog() {
      // nothing to reset: FileLogger opens its file for each write
    }

    public synchronized int getMaxLogFileAge() {
      return maxLogFileAge;
    }

    public synchronized void setMaxLogFileAge(int days) {
      int old = maxLogFileAge;
      maxLogFileAge = days;
      emitter.sendNotification(new AttributeChangeNotification(NAME, ++sequence, System.currentTimeMillis(),
          "maxLogFileAge changed", "MaxLogFileAge", "int", old, days));
    }
  }

  private static synchronized ObjectName register() throws Exception {
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    ObjectName name = new ObjectName(NAME);
    if (!server.isRegistered(name)) {
      NotificationBroadcasterSupport emitter = new NotificationBroadcasterSupport();
      server.registerMBean(new StandardEmitterMBean(new Bean(emitter), LogServiceMXBean.class, true, emitter), name);
    }
    return name;
  }

  /** The service's MXBean, with the listener added for its attribute changes. */
  public static LogServiceMXBean getLogServiceMXBean(NotificationListener listener, String etcDir) {
    try {
      ObjectName name = register();
      ManagementFactory.getPlatformMBeanServer().addNotificationListener(name, listener, null, null);
      return JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), name, LogServiceMXBean.class);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The service's MXBean, or null when it cannot be reached. */
  public static LogServiceMXBean getLogServiceMXBean(String etcDir) {
    try {
      return JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), register(), LogServiceMXBean.class);
    } catch (Exception e) {
      return null;
    }
  }

  public static void removeLogServiceListener(NotificationListener listener, String etcDir) {
    try {
      ManagementFactory.getPlatformMBeanServer().removeNotificationListener(new ObjectName(NAME), listener);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
