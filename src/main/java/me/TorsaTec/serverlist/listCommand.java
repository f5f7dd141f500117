/*
 * Runs the server list command by choosing which servers to describe, reading message templates
 * from config.yml on every call, filling their placeholders and sending each line through the
 * colour translator. A player with no argument gets General_Message for their current server, or
 * for every server when Include_All_Servers is true. A player who names a server gets
 * Server_Message for it, and any other sender gets General_Message for every server. formatLine
 * fills the per-server placeholders, then formatGlobalLine fills the proxy-wide ones. Maximum
 * player counts come from the map that MaxPlayerHandler fills from pings.
 */
package me.TorsaTec.serverlist;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class listCommand extends Command{

	/**
	 * Static and overwritten by each constructor call; onEnable passes the same plugin for the
	 * base command and for every alias, so all instances see one value.
	 */
	private static ServerList plugin = null;
	public static Map<String, Integer> maxCache = new HashMap<String, Integer>();
	
	public listCommand(ServerList plugin, String command) {
		super(command);
		listCommand.plugin = plugin;
	}
	
	/**
	 * The String overload of sendMessage is deprecated in the BungeeCord API, which is what this
	 * suppression covers.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void execute(CommandSender sender, String[] args) {
		if(sender instanceof ProxiedPlayer){
			ProxiedPlayer p = (ProxiedPlayer) sender;
			if(args.length == 0){
				try {
					// The config is loaded from the data folder again on each run, so template
					// edits take effect without a restart.
					Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugin.getDataFolder(), "config.yml"));
					if(config.getBoolean("Include_All_Servers")){
						// One block of General_Message lines is sent for each registered server,
						// in the iteration order of the proxy's server map.
						for(String serverName: plugin.getProxy().getServers().keySet()){
							ServerInfo serverinfo = plugin.getProxy().getServerInfo(serverName);
							for(String line: config.getStringList("General_Message")){
								line = formatLine(line, serverinfo);
								p.sendMessage(ServerList.makeColors(line));
							}
						}
					} else {
						// Without Include_All_Servers, only the server the player is currently
						// connected to is described.
						ServerInfo serverinfo = p.getServer().getInfo();
						for(String line: config.getStringList("General_Message")){
							line = formatLine(line, serverinfo);
							p.sendMessage(ServerList.makeColors(line));
						}
					}
					return;
				} catch (IOException io) { throw new RuntimeException(io); /*Shouldn't get here;*/ }
			} else {
				try
				{
					Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugin.getDataFolder(), "config.yml"));
					// The first argument must be a registered server name; any further arguments
					// are ignored.
					if(plugin.getProxy().getServers().keySet().contains(args[0])){
						ServerInfo serverinfo = plugin.getProxy().getServerInfo(args[0]);
						// Server_Message is used instead of General_Message when a server is
						// named.
						for(String line: config.getStringList("Server_Message")){
							line = formatLine(line, serverinfo);
							p.sendMessage(ServerList.makeColors(line));
						}
						return;
					} else p.sendMessage("That server does not exist.");
				} catch (IOException e) { throw new RuntimeException(e); /*Shouldn't get here;*/}
			}
		} else {
			// Senders that are not players, such as the console, always get the full all-server
			// listing, whatever the arguments or Include_All_Servers.
			try {
				Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugin.getDataFolder(), "config.yml"));
				for(String serverName: plugin.getProxy().getServers().keySet()){
					ServerInfo serverinfo = plugin.getProxy().getServerInfo(serverName);
					for(String line: config.getStringList("General_Message")){
						line = formatLine(line, serverinfo);
						sender.sendMessage(ServerList.makeColors(line));
					}
				}
				return;
			} catch (IOException io){ throw new RuntimeException(io); /*Shouldn't get here;*/}
		}
	}
	
	/**
	 * Replaces the per-server placeholders in a fixed order, then the global ones. Because replace
	 * swaps every occurrence in one pass, each while loop normally runs once and repeats only if a
	 * substituted value brings the token back. %Players% cannot match inside %PlayersAmount% or
	 * %PlayersGlobal%, because its closing percent sign must follow directly. Name lists are
	 * joined with ", " and no trailing separator: Ann, Bob and Cy give "Ann, Bob, Cy", and an
	 * empty list gives an empty string.
	 */
	private String formatLine(String line, ServerInfo serverinfo){
		while(line.contains("%Server%"))
			line = line.replace("%Server%", serverinfo.getName());
		while(line.contains("%Players%")){
			Collection<ProxiedPlayer> players = serverinfo.getPlayers();
			String playerNames = "";
			// The collection cannot be read by position, so a counter finds the last element,
			// which gets no trailing comma.
			int index = 0;
			for(ProxiedPlayer p: players){
				if(index == players.size()-1)
					playerNames += p.getName();
				else
					playerNames += p.getName()+", ";
				index++;
			}
			line = line.replace("%Players%", playerNames);
		}
		while(line.contains("%PlayersAmount%"))
			line = line.replace("%PlayersAmount%", serverinfo.getPlayers().size()+"");
		while(line.contains("%MaxPlayers%"))
			line = line.replace("%MaxPlayers%", this.getMaxPlayers(serverinfo));
		// The staff, donor, famous, YouTube and Twitch groups hold the players on this server who
		// have the matching serverlist permission, so one player can appear in several groups.
		while(line.contains("%StaffAmount%"))
			line = line.replace("%StaffAmount%", this.getStaff(serverinfo).size()+"");
		// Each list placeholder rebuilds its group from the live player collection, so a count and
		// a list on the same line are computed separately.
		while(line.contains("%Staff%")){
			List<String> players = this.getStaff(serverinfo);
			String playerNames = "";
			for(int i = 0; i < players.size(); i++){
				if(i == players.size()-1)
					playerNames += players.get(i);
				else
					playerNames += players.get(i)+", ";
			}
			line = line.replace("%Staff%", playerNames);
		}
		while(line.contains("%DonorsAmount%"))
			line = line.replace("%DonorsAmount%", this.getDonors(serverinfo).size()+"");
		while(line.contains("%Donors%")){
			List<String> players = this.getDonors(serverinfo);
			String playerNames = "";
			for(int i = 0; i < players.size(); i++){
				if(i == players.size()-1)
					playerNames += players.get(i);
				else
					playerNames += players.get(i)+", ";
			}
			line = line.replace("%Donors%", playerNames);
		}
		while(line.contains("%FamousAmount%"))
			line = line.replace("%FamousAmount%", this.getFamous(serverinfo).size()+"");
		while(line.contains("%Famous%")){
			List<String> players = this.getFamous(serverinfo);
			String playerNames = "";
			for(int i = 0; i < players.size(); i++){
				if(i == players.size()-1)
					playerNames += players.get(i);
				else
					playerNames += players.get(i)+", ";
			}
			line = line.replace("%Famous%", playerNames);
		}
		while(line.contains("%YoutubeAmount%"))
			line = line.replace("%YoutubeAmount%", this.getYoutube(serverinfo).size()+"");
		while(line.contains("%Youtube%")){
			List<String> players = this.getYoutube(serverinfo);
			String playerNames = "";
			for(int i = 0; i < players.size(); i++){
				if(i == players.size()-1)
					playerNames += players.get(i);
				else
					playerNames += players.get(i)+", ";
			}
			line = line.replace("%Youtube%", playerNames);
		}
		while(line.contains("%TwitchAmount%"))
			line = line.replace("%TwitchAmount%", this.getTwitch(serverinfo).size()+"");
		while(line.contains("%Twitch%")){
			List<String> players = this.getTwitch(serverinfo);
			String playerNames = "";
			for(int i = 0; i < players.size(); i++){
				if(i == players.size()-1)
					playerNames += players.get(i);
				else
					playerNames += players.get(i)+", ";
			}
			line = line.replace("%Twitch%", playerNames);
		}
		
		// Global placeholders are filled last, on the line where the per-server ones are already
		// substituted.
		line = formatGlobalLine(line);
		
		return line;
	}
	
	/**
	 * Looks up the maximum that MaxPlayerHandler cached under the server's name. A server that
	 * nobody has connected to since startup, or whose pings have all failed, reports "0".
	 */
	private String getMaxPlayers(ServerInfo serverinfo){
		String max = "0";
		if(MaxPlayerHandler.maxMap.containsKey(serverinfo.getName()))
			max = MaxPlayerHandler.maxMap.get(serverinfo.getName())+"";
		return max;
	}
	
	/**
	 * Collects the names of this server's players who pass the serverlist.staff permission check,
	 * in the server's own player order. The other four group helpers below follow the same pattern
	 * with their own permission.
	 */
	private List<String> getStaff(ServerInfo serverinfo){
		List<String> players = new ArrayList<String>();
		for(ProxiedPlayer p: serverinfo.getPlayers()){
			if(p.hasPermission("serverlist.staff"))
				players.add(p.getName());
		}
		return players;
	}
	
	private List<String> getDonors(ServerInfo serverinfo){
		List<String> players = new ArrayList<String>();
		for(ProxiedPlayer p: serverinfo.getPlayers()){
			if(p.hasPermission("serverlist.donor"))
				players.add(p.getName());
		}
		return players;
	}
	
	private List<String> getFamous(ServerInfo serverinfo){
		List<String> players = new ArrayList<String>();
		for(ProxiedPlayer p: serverinfo.getPlayers()){
			if(p.hasPermission("serverlist.famous"))
				players.add(p.getName());
		}
		return players;
	}
	
	private List<String> getYoutube(ServerInfo serverinfo){
		List<String> players = new ArrayList<String>();
		for(ProxiedPlayer p: serverinfo.getPlayers()){
			if(p.hasPermission("serverlist.youtube"))
				players.add(p.getName());
		}
		return players;
	}
	
	private List<String> getTwitch(ServerInfo serverinfo){
		List<String> players = new ArrayList<String>();
		for(ProxiedPlayer p: serverinfo.getPlayers()){
			if(p.hasPermission("serverlist.twitch"))
				players.add(p.getName());
		}
		return players;
	}
	
	/**
	 * Fills the proxy-wide placeholders. Each helper walks every registered server's players
	 * again, so a line that has both a count and a list scans all players twice.
	 */
	private String formatGlobalLine(String line){
		while(line.contains("%PlayersGlobal%")){
			List<String> players = getGlobalPlayers();
			String playerNames = "";
			int index = 0;
			for(String s: players){
				if(index == players.size()-1)
					playerNames += s;
				else
					playerNames += s+", ";
				index++;
			}
			line = line.replace("%PlayersGlobal%", playerNames);
		}
		while(line.contains("%PlayersAmountGlobal%"))
			line = line.replace("%PlayersAmountGlobal%", getGlobalPlayers().size()+"");
		while(line.contains("%MaxPlayersGlobal%"))
			line = line.replace("%MaxPlayersGlobal%", this.getGlobalMaxPlayers()+"");
		while(line.contains("%StaffAmountGlobal%"))
			line = line.replace("%StaffAmountGlobal%", getGlobalStaff().size()+"");
		while(line.contains("%StaffGlobal%")){
			List<String> players = this.getGlobalStaff();
			String playerNames = "";
			for(int i = 0; i < players.size(); i++){
				if(i == players.size()-1)
					playerNames += players.get(i);
				else
					playerNames += players.get(i)+", ";
			}
			line = line.replace("%StaffGlobal%", playerNames);
		}
		while(line.contains("%DonorsAmountGlobal%"))
			line = line.replace("%DonorsAmountGlobal%", getGlobalDonors().size()+"");
		while(line.contains("%DonorsGlobal%")){
			List<String> players = this.getGlobalDonors();
			String playerNames = "";
			for(int i = 0; i < players.size(); i++){
				if(i == players.size()-1)
					playerNames += players.get(i);
				else
					playerNames += players.get(i)+", ";
			}
			line = line.replace("%DonorsGlobal%", playerNames);
		}
		while(line.contains("%FamousAmountGlobal%"))
			line = line.replace("%FamousAmountGlobal%", getGlobalFamous().size()+"");
		while(line.contains("%FamousGlobal%")){
			List<String> players = this.getGlobalFamous();
			String playerNames = "";
			for(int i = 0; i < players.size(); i++){
				if(i == players.size()-1)
					playerNames += players.get(i);
				else
					playerNames += players.get(i)+", ";
			}
			line = line.replace("%FamousGlobal%", playerNames);
		}
		while(line.contains("%YoutubeAmountGlobal%"))
			line = line.replace("%YoutubeAmountGlobal%", getGlobalYoutube().size()+"");
		while(line.contains("%YoutubeGlobal%")){
			List<String> players = this.getGlobalYoutube();
			String playerNames = "";
			for(int i = 0; i < players.size(); i++){
				if(i == players.size()-1)
					playerNames += players.get(i);
				else
					playerNames += players.get(i)+", ";
			}
			line = line.replace("%YoutubeGlobal%", playerNames);
		}
		while(line.contains("%TwitchAmountGlobal%"))
			line = line.replace("%TwitchAmountGlobal%", getGlobalTwitch().size()+"");
		while(line.contains("%TwitchGlobal%")){
			List<String> players = this.getGlobalTwitch();
			String playerNames = "";
			for(int i = 0; i < players.size(); i++){
				if(i == players.size()-1)
					playerNames += players.get(i);
				else
					playerNames += players.get(i)+", ";
			}
			line = line.replace("%TwitchGlobal%", playerNames);
		}
		return line;
	}
	
	/**
	 * Adds player names server by server, in the order of the proxy's server map, so the list is
	 * grouped by server rather than sorted.
	 */
	private List<String> getGlobalPlayers(){
		List<String> players = new ArrayList<String>();
		for(ServerInfo serverinfo: plugin.getProxy().getServers().values()){
			for(ProxiedPlayer p: serverinfo.getPlayers()){
				players.add(p.getName());
			}
		}
		return players;
	}
	
	/**
	 * Adds up every entry in MaxPlayerHandler's map: lobby 20 and survival 50 give 70. Servers
	 * never pinged add nothing, and each entry counts with its last pinged value.
	 */
	private int getGlobalMaxPlayers(){
		int amount = 0;
		for(int i: MaxPlayerHandler.maxMap.values()){
			amount += i;
		}
		return amount;
	}
	
	/**
	 * Walks the servers the same way as getGlobalPlayers but keeps only holders of
	 * serverlist.staff. The donor, famous, YouTube and Twitch variants below differ only in the
	 * permission they check.
	 */
	private List<String> getGlobalStaff(){
		List<String> players = new ArrayList<String>();
		for(ServerInfo serverinfo: plugin.getProxy().getServers().values()){
			for(ProxiedPlayer p: serverinfo.getPlayers()){
				if(p.hasPermission("serverlist.staff"))
					players.add(p.getName());
			}
		}
		return players;
	}
	
	private List<String> getGlobalDonors(){
		List<String> players = new ArrayList<String>();
		for(ServerInfo serverinfo: plugin.getProxy().getServers().values()){
			for(ProxiedPlayer p: serverinfo.getPlayers()){
				if(p.hasPermission("serverlist.donor"))
					players.add(p.getName());
			}
		}
		return players;
	}
	
	private List<String> getGlobalFamous(){
		List<String> players = new ArrayList<String>();
		for(ServerInfo serverinfo: plugin.getProxy().getServers().values()){
			for(ProxiedPlayer p: serverinfo.getPlayers()){
				if(p.hasPermission("serverlist.famous"))
					players.add(p.getName());
			}
		}
		return players;
	}
	
	private List<String> getGlobalYoutube(){
		List<String> players = new ArrayList<String>();
		for(ServerInfo serverinfo: plugin.getProxy().getServers().values()){
			for(ProxiedPlayer p: serverinfo.getPlayers()){
				if(p.hasPermission("serverlist.youtube"))
					players.add(p.getName());
			}
		}
		return players;
	}
	
	/**
	 * Last of the global group helpers; its result feeds both %TwitchAmountGlobal% and
	 * %TwitchGlobal%.
	 */
	private List<String> getGlobalTwitch(){
		List<String> players = new ArrayList<String>();
		for(ServerInfo serverinfo: plugin.getProxy().getServers().values()){
			for(ProxiedPlayer p: serverinfo.getPlayers()){
				if(p.hasPermission("serverlist.twitch"))
					players.add(p.getName());
			}
		}
		return players;
	}

}
