/*
 * Entry point that wires the server list plugin together. On enable it gives itself to the static
 * plugin fields of the max-player listener and the chat rewriter, registers the list command under
 * "slist" and every configured alias, then registers both listeners. It also holds the colour
 * translator and the YAML helpers for config.yml in the data folder.
 */
package me.TorsaTec.serverlist;

import java.io.File;
import java.io.IOException;

import me.TorsaTec.serverlist.Utils.EnableShit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ServerList extends Plugin implements Listener {

	@Override
	public void onEnable(){
		EnableShit.handleOnEnable(this, this, "50209");
		
		// Both static fields are filled before the listeners are registered, because both handlers
		// dereference them as soon as an event arrives.
		MaxPlayerHandler.plugin = this;
		commandHandler.plugin = this;
		
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new listCommand(this, "slist")); 
		
		// Aliases are read once, from the on-disk config; the chat rewriter rereads the same list
		// on every command.
		for(String command: this.getConfig().getStringList("Command_Aliases")){
			ProxyServer.getInstance().getPluginManager().registerCommand(this, new listCommand(this, command));
		}
		
		getProxy().getPluginManager().registerListener(this, new MaxPlayerHandler());
		getProxy().getPluginManager().registerListener(this, new commandHandler());
		
	}
	
	/**
	 * Each lowercase ampersand code becomes its colour, so "&aHi" turns into green "Hi". Uppercase
	 * codes such as "&A" are left untouched, and each single backslash becomes a space.
	 */
	public static String makeColors(String s){
		return s.replaceAll("&0", ChatColor.BLACK+"")
		.replaceAll("&1", ChatColor.DARK_BLUE+"")
		.replaceAll("&2", ChatColor.DARK_GREEN+"")
		.replaceAll("&3", ChatColor.DARK_AQUA+"")
		.replaceAll("&4", ChatColor.DARK_RED+"")
		.replaceAll("&5", ChatColor.DARK_PURPLE+"")
		.replaceAll("&6", ChatColor.GOLD+"")
		.replaceAll("&7", ChatColor.GRAY+"")
		.replaceAll("&8", ChatColor.DARK_GRAY+"")
		.replaceAll("&9", ChatColor.BLUE+"")
		.replaceAll("&a", ChatColor.GREEN+"")
		.replaceAll("&b", ChatColor.AQUA+"")
		.replaceAll("&c", ChatColor.RED+"")
		.replaceAll("&d", ChatColor.LIGHT_PURPLE+"")
		.replaceAll("&e", ChatColor.YELLOW+"")
		.replaceAll("&f", ChatColor.WHITE+"")
		.replaceAll("&r", ChatColor.RESET+"")
		.replaceAll("&l", ChatColor.BOLD+"")
		.replaceAll("&o", ChatColor.ITALIC+"")
		.replaceAll("&k", ChatColor.MAGIC+"")
		.replaceAll("&m", ChatColor.STRIKETHROUGH+"")
		.replaceAll("&n", ChatColor.UNDERLINE+"")
		.replaceAll("\\\\", " ");
	}
	
	public Configuration getResourceConfig() {
		return ConfigurationProvider.getProvider(YamlConfiguration.class).load(this.getResourceAsStream("config.yml"));
	}
	
	public Configuration getConfig(){
			try {
				return ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(getDataFolder(), "config.yml"));
			} catch (IOException e){
				e.printStackTrace();
				return new Configuration();
			}
	}
	
	public void saveConfig(Configuration c, String name){
		try {ConfigurationProvider.getProvider(YamlConfiguration.class).save(c, new File(getDataFolder(), name));} catch (IOException e) {e.printStackTrace();}
	}
	
}
