package me.TorsaTec.serverlist;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class MaxPlayerHandler implements Listener{

	//Handler for updating the max amount of players able to be on any given server. This is asynchronous to not lag the server.
	
	public static ServerList plugin = null;
	/**
	 * Keyed by server name. Ping callbacks write here off the main thread while commands read it,
	 * hence the concurrent map.
	 */
	public static Map<String, Integer> maxMap = new ConcurrentHashMap<String, Integer>();
	
	@SuppressWarnings("deprecation")
	@EventHandler
	public void onConnect(ServerConnectedEvent e){
		//ASYNC
		plugin.getProxy().getScheduler().runAsync(plugin, new Runnable(){
			@Override
			public void run() {
				e.getServer().getInfo().ping(new Callback<ServerPing>(){
			        @Override
			        public void done(ServerPing ping, Throwable throwable) {
			        	// A failed ping keeps the previous value. A server that never answered a
			        	// ping has no entry at all.
			        	if(throwable == null) maxMap.put(e.getServer().getInfo().getName(), ping.getPlayers().getMax());
			        }
			    });
			}				
		});
		
	}
	
}
