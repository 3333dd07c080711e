package com.esri.gw.cache;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

/** Holds the one Hazelcast member of this process. */
public class HazelCastUtil {

    public static boolean breakLoops;

    private static final HazelCastUtil instance = new HazelCastUtil();

    private HazelcastInstance hazelcastInstance;

    static HazelCastUtil getInstance() {
        return instance;
    }

    /**
     * The running member, or a new one started with the given config. The member sends no usage
     * data home and binds only to the address picked from the site's machines.
     */
    synchronized HazelcastInstance getHazelcastInstance(Config config) {
        if (hazelcastInstance == null || !hazelcastInstance.getLifecycleService().isRunning()) {
            System.setProperty("hazelcast.phone.home.enabled", "false");
            config.setProperty("hazelcast.phone.home.enabled", "false");
            config.setProperty("hazelcast.socket.bind.any", "false");
            hazelcastInstance = Hazelcast.newHazelcastInstance(config);
        }
        return hazelcastInstance;
    }
}
