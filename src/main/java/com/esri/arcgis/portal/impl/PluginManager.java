package com.esri.arcgis.portal.impl;

import com.esri.arcgis.portal.NodeAgentContext;
import com.esri.arcgis.portal.NodeAgentException;
import com.esri.arcgis.portal.NodeAgentPeriodicTask;
import com.esri.arcgis.portal.NodeAgentPlugin;
import com.esri.arcgis.portal.plugins.UninstallPlugin;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to manage plugins that are registered with the NodeAgent. See
 * {@link NodeAgentPlugin}
 * 
 */
public class PluginManager extends Manager {

	private NodeAgentContext context = null;
	private Map<String, NodeAgentPlugin> plugins = new HashMap<String, NodeAgentPlugin>();
	private Timer timer = null;
	/** The timer task now scheduled for each periodic plug-in; a cancelled one cannot be scheduled again. */
	private Map<String, TimerTask> scheduledTasks = new HashMap<String, TimerTask>();
	private Logger logger = Logger.getLogger(PluginManager.class.getName());
	private static final String[] strings;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}
	}

	// XOR-decodes a hidden string literal
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 88;
				break;
			case 1:
				key = 84;
				break;
			case 2:
				key = 27;
				break;
			case 3:
				key = 83;
				break;
			default:
				key = 30;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * 
	 * @param context
	 *            {@link NodeAgentContext}
	 */
	public PluginManager(NodeAgentContext context) {
		this.context = context;
	}

	public void setContext(NodeAgentContext context) {
		this.context = context;
	}

	/**
	 * Loads the configured plugins. It tries to load each of the plugin
	 * by using the Class.forName using className that is available
	 * 
	 * @throws NodeAgentException
	 */
	@Override
	public void load() throws NodeAgentException {
		try {
			Map<String, Map<String, String>> pluginInfos = load(strings[8]);
			if (pluginInfos == null) {
				return;
			}
			for (Iterator<String> iterator = pluginInfos.keySet().iterator(); iterator
					.hasNext();) {
				String className = iterator.next();
				Map<String, String> config = pluginInfos.get(className);
				Object instance = null;
				try {
					instance = Class.forName(className).newInstance();
					if (instance instanceof NodeAgentPlugin) {
						;
					} else {
						throw new Exception(strings[9]
								+ className + strings[6]);
					}
				} catch (Exception ex) {
					boolean continueLoading = Boolean.parseBoolean(config.get(strings[2]));
					if (continueLoading == true) {
						logger.log(Level.WARNING, ex.getLocalizedMessage());
						continue;
					} else {
						throw ex;
					}
				}

				// if plugin implements NodeAgentPlugin
				NodeAgentPlugin plugin = (NodeAgentPlugin) instance;
				plugin.load(config, context);
				plugins.put(plugin.getName(), plugin);
				logger.finest(strings[5]
						+ plugin.getName() + strings[4]);
				System.out.println(strings[3]
						+ plugin.getName() + strings[7]);
				
			}
		} catch (Exception ex) {
			throw new NodeAgentException(ex);
		}
	}

	/**
	 * Starts all the registered plugins. The plugins that are Periodic tasks,
	 * timer.scheduleAtFixedRate is used to schedule them at the fixed interval.
	 * 
	 * 
	 */

	@Override
	public void start() throws NodeAgentException {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer(strings[10], true);

		for (Iterator<String> iterator = plugins.keySet().iterator(); iterator
				.hasNext();) {
			String pluginName = iterator.next();
			start(pluginName);
		}
	}

	/**
	 * Start the plugin with the given plugin name. It calls the start() on
	 * plugin. If the plugin is periodic task it schedules that task and uses
	 * Timer.scheduleAtFixedRate to schedule interval
	 * 
	 * @param pluginName
	 *            Name of the plugin
	 * @throws NodeAgentException
	 */
	public void start(String pluginName) throws NodeAgentException {
			NodeAgentPlugin plugin = plugins.get(pluginName);
			plugin.start();
			if (plugin.isPeriodicTask()) {
				if (plugin instanceof NodeAgentPeriodicTask) {
					NodeAgentPeriodicTask task = (NodeAgentPeriodicTask) plugin;
					timer.scheduleAtFixedRate(schedule(pluginName, task), new Date(),
							plugin.getPeriodicInterval() * 60L * 1000L);
				} else {
					throw new RuntimeException(strings[11]
							+ plugin.getName() + strings[12]);
				}
			}
	}

	/**
	 * Stops all the registered plugins.
	 * 
	 */
	@Override
	public void stop() throws NodeAgentException {
		for (Iterator<String> iterator = plugins.keySet().iterator(); iterator
				.hasNext();) {
			String pluginName = iterator.next();
			stop(pluginName);
		}
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Resume the plugin with the given plugin name. It calls the
	 * resumePlugin() on plugin. If the plugin is periodic task it schedules
	 * that task and uses Timer.scheduleAtFixedRate to schedule interval
	 * 
	 * @param pluginName
	 *            Name of the plugin
	 * @throws NodeAgentException
	 */
	public void resumePlugin(String pluginName) throws NodeAgentException {
		NodeAgentPlugin plugin = plugins.get(pluginName);
		plugin.resumePlugin(pluginName);
		if (plugin.isPeriodicTask()) {
			if (plugin instanceof NodeAgentPeriodicTask) {
				NodeAgentPeriodicTask task = (NodeAgentPeriodicTask) plugin;
				timer.scheduleAtFixedRate(schedule(pluginName, task), new Date(),
						plugin.getPeriodicInterval() * 60L * 1000L);
			} else {
				throw new RuntimeException(strings[14]
						+ plugin.getName() + strings[13]);
			}
		}
	}

	/**
	 * Pause the plugin with the given plugin name. It calls the pausePlugin()
	 * on plugin. If the plugin is periodic task it cancels the scheduled task
	 * 
	 * @param pluginName
	 *            Name of the plugin
	 * @throws NodeAgentException
	 */
	public void pausePlugin(String pluginName) throws NodeAgentException {
		NodeAgentPlugin plugin = plugins.get(pluginName);
		plugin.pausePlugin(pluginName);

		if (plugin.isPeriodicTask()) {
			if (plugin instanceof NodeAgentPeriodicTask) {
				TimerTask task = scheduledTasks.remove(pluginName);
				if (task != null) {
					task.cancel();
				}
			}
		}
	}

	/**
	 * Stop the plugin with the given plugin name. It calls the stop() on
	 * plugin. If the plugin is periodic task it cancels the scheduled task
	 * 
	 * @param pluginName
	 *            Name of the plugin
	 * @throws NodeAgentException
	 */
	public void stop(String pluginName) throws NodeAgentException {
		NodeAgentPlugin plugin = plugins.get(pluginName);
		plugin.stop();
		if (plugin.isPeriodicTask()) {
			if (plugin instanceof NodeAgentPeriodicTask) {
				TimerTask task = scheduledTasks.remove(pluginName);
				if (task != null) {
					task.cancel();
				}
			}
		}
	}

	/**
	 * A new timer task that runs the plugin's task, kept under the plugin name
	 * so that pausing or stopping the plugin cancels it.
	 */
	private TimerTask schedule(String pluginName, final NodeAgentPeriodicTask task) {
		TimerTask scheduled = new TimerTask() {
			@Override
			public void run() {
				task.run();
			}
		};
		scheduledTasks.put(pluginName, scheduled);
		return scheduled;
	}

	/**
	 * Install all the plugins that are registered
	 * 
	 */
	@Override
	public void install() throws NodeAgentException {
		for (Iterator<NodeAgentPlugin> iterator = plugins.values().iterator(); iterator
				.hasNext();) {
			NodeAgentPlugin plugin = iterator.next();
			plugin.install();
		}
	}

	/**
	 * Uninstall all the plugins that are registered. Plugins that implement
	 * UninstallPlugin are uninstalled last.
	 * 
	 */
	@Override
	public void uninstall() throws NodeAgentException {
		NodeAgentPlugin uninstallPlugin = null;
		for (Iterator<NodeAgentPlugin> iterator = plugins.values().iterator(); iterator
				.hasNext();) {
			NodeAgentPlugin plugin = iterator.next();
			if (plugin instanceof UninstallPlugin) {
				logger.log(Level.INFO, strings[0]);
				uninstallPlugin = plugin;
				continue;
			} else { // the UninstallPlugin is uninstalled after all the others
				logger.log(Level.INFO, strings[1] + plugin.getName());
				plugin.uninstall();
			}
		}
		if (uninstallPlugin != null) {
			uninstallPlugin.uninstall();
		}
	}

}
