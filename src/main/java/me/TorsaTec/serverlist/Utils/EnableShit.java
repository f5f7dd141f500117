package me.TorsaTec.serverlist.Utils;

import java.io.File;

import me.TorsaTec.serverlist.ServerList;

import net.md_5.bungee.api.plugin.Listener;

public class EnableShit {

	//Chores for when the plugin is enabled: data folder, default config and the main listener
	
	public static void handleOnEnable(ServerList plugin, Listener listener, String resourceId){
		// The folder comes first because the save writes into it. An existing config.yml is left
		// untouched.
		plugin.getDataFolder().mkdirs();
		if(!new File(plugin.getDataFolder(), "config.yml").exists())
			plugin.saveConfig(plugin.getResourceConfig(), "config.yml");
		
		plugin.getProxy().getPluginManager().registerListener(plugin, listener);
		plugin.getLogger().info("Resource " + resourceId + " enabled, version " + plugin.getDescription().getVersion());
	}
	
}
