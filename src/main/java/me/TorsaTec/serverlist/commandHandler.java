/*
 * Rewrites a player's chat command to /slist when, with every slash removed, it exactly matches a
 * configured alias: "/servers" becomes "/slist" if "servers" is listed, but "/servers lobby" is
 * left alone.
 */
package me.TorsaTec.serverlist;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class commandHandler implements Listener{

	//Handler for checking commands sent by players and alternate commands
	
	public static ServerList plugin = null;
	
	@EventHandler
	public void onChat(ChatEvent e){
		
		if(!e.isCommand())
			return;
		
		List<String> commands = plugin.getConfig().getStringList("Command_Aliases");
		if(commands == null) commands = new ArrayList<>();
		
		if(commands.contains(e.getMessage().replace("/", ""))){
			e.setMessage("/slist");	
		}
		
	}
	
}
