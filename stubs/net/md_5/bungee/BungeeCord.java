/*
 * Stand-in for the BungeeCord proxy, which no registry serves: not the real proxy, only what ServerList and the API's
 * PluginManager call. The real PluginManager loads the jars in plugins/; the servers and players come from a YAML file
 * (see network.yml); standard input is the console: "NAME: text" is chat from player NAME, any other line a console command.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class BungeeCord extends ProxyServer {

	private final File folder;
	private final PrintStream out;
	private final Logger logger = Logger.getLogger("BungeeCord");
	private final ExecutorService async = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "BungeeCord async");
		thread.setDaemon(true);
		return thread;
	});
	private final TaskScheduler scheduler = object(TaskScheduler.class, (o, m, a) -> {
		if(m.getName().equals("runAsync")) async.execute((Runnable) a[1]);
		return null;
	});
	private final ProxyConfig config = object(ProxyConfig.class, (o, m, a) -> m.getName().equals("isLogCommands") ? false : null);
	private final CommandSender console;
	private final PluginManager pluginManager;
	private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final Map<String, Server> connections = new HashMap<>();

	public BungeeCord(File folder, PrintStream out){
		this.folder = folder;
		this.out = out;
		console = sender(CommandSender.class, "CONSOLE", Collections.emptyList(), "");
		ProxyServer.setInstance(this);
		pluginManager = new PluginManager(this);
	}

	//Reads the network, loads and enables the plugins in plugins/, then connects each player to its server
	@SuppressWarnings("unchecked")
	public void start(File network) throws Exception {
		Configuration net = ConfigurationProvider.getProvider(YamlConfiguration.class).load(network);
		for(String name: net.getSection("servers").getKeys()){
			int max = net.getInt("servers." + name);
			List<ProxiedPlayer> online = new ArrayList<>();
			servers.put(name, object(ServerInfo.class, (o, m, a) -> {
				switch(m.getName()){
				case "getName": return name;
				case "getPlayers": return online;
				case "ping":
					ServerPing ping = new ServerPing();
					ping.setPlayers(new ServerPing.Players(max, online.size(), null));
					((Callback<ServerPing>) a[0]).done(ping, null);
					return null;
				default: return null;
				}
			}));
		}
		pluginManager.detectPlugins(getPluginsFolder());
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
		for(String name: net.getSection("players").getKeys()){
			ServerInfo info = servers.get(net.getString("players." + name + ".server"));
			ProxiedPlayer player = sender(ProxiedPlayer.class, name, net.getStringList("players." + name + ".permissions"), "[" + name + "] ");
			players.put(name, player);
			Server server = object(Server.class, (o, m, a) -> m.getName().equals("getInfo") ? info : null);
			connections.put(name, server);
			info.getPlayers().add(player);
			pluginManager.callEvent(new ServerConnectedEvent(player, server));
		}
	}

	//Waits for the async tasks, then takes a typed line as BungeeCord takes chat and console commands
	public void handle(String line) throws Exception {
		async.submit(() -> {}).get();
		int colon = line.indexOf(": ");
		ProxiedPlayer player = colon > 0 ? players.get(line.substring(0, colon)) : null;
		if(player == null){
			if(!pluginManager.dispatchCommand(console, line)) out.println("Command not found");
			return;
		}
		Server server = player.getServer();
		ChatEvent chat = pluginManager.callEvent(new ChatEvent(player, server, line.substring(colon + 2)));
		if(!chat.isCancelled() && (!chat.isCommand() || !pluginManager.dispatchCommand(player, chat.getMessage().substring(1))))
			out.println(player.getName() + " -> " + server.getInfo().getName() + ": " + chat.getMessage());
	}

	//A player or the console: messages to it are printed after the prefix
	private <T extends CommandSender> T sender(Class<T> type, String name, Collection<String> permissions, String prefix){
		return object(type, (o, m, a) -> {
			switch(m.getName()){
			case "getName": return name;
			case "hasPermission": return permissions.contains(a[0]);
			case "getServer": return connections.get(name);
			case "sendMessage": out.println(prefix + a[0]); return null;
			default: return null;
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T object(Class<T> type, InvocationHandler handler){
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
	}

	public static void main(String[] args) throws Exception {
		BungeeCord proxy = new BungeeCord(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		proxy.start(new File(args[0]));
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for(String line; (line = input.readLine()) != null;) proxy.handle(line);
	}

	/**
	 * Returns the key itself, unlike BungeeCord, whose getTranslation looks the key up in its
	 * message bundle and formats it with args.
	 */
	@Override public String getTranslation(String name, Object... args){ return name; }
	@Override public Logger getLogger(){ return logger; }
	@Override public Map<String, ServerInfo> getServers(){ return servers; }
	@Override public ServerInfo getServerInfo(String name){ return servers.get(name); }
	@Override public PluginManager getPluginManager(){ return pluginManager; }
	@Override public CommandSender getConsole(){ return console; }
	@Override public File getPluginsFolder(){ return new File(folder, "plugins"); }
	@Override public TaskScheduler getScheduler(){ return scheduler; }
	/**
	 * Always empty here; BungeeCord takes the disabled commands from its config.yml.
	 */
	@Override public Collection<String> getDisabledCommands(){ return Collections.emptyList(); }
	@Override public ProxyConfig getConfig(){ return config; }

	/**
	 * Returns null, unlike BungeeCord, which gives its own name; getVersion likewise gives null
	 * instead of the proxy's version.
	 */
	@Override public String getName(){ return null; }
	@Override public String getVersion(){ return null; }
	/**
	 * Returns null although start fills the players map; BungeeCord returns the connected players
	 * here, and getPlayer finds one by name or UUID, where this stub always gives null.
	 */
	@Override public Collection<ProxiedPlayer> getPlayers(){ return null; }
	@Override public ProxiedPlayer getPlayer(String name){ return null; }
	@Override public ProxiedPlayer getPlayer(UUID uuid){ return null; }
	@Override public ConfigurationAdapter getConfigurationAdapter(){ return null; }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter){}
	@Override public ReconnectHandler getReconnectHandler(){ return null; }
	@Override public void setReconnectHandler(ReconnectHandler handler){}
	@Override public void stop(){}
	@Override public void stop(String reason){}
	@Override public void registerChannel(String channel){}
	@Override public void unregisterChannel(String channel){}
	@Override public Collection<String> getChannels(){ return null; }
	@Override public String getGameVersion(){ return null; }
	@Override public int getProtocolVersion(){ return 0; }
	@Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted){ return null; }
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted){ return null; }
	/**
	 * Always 0 here, whereas BungeeCord counts the connected players.
	 */
	@Override public int getOnlineCount(){ return 0; }
	@Override public void broadcast(String message){}
	@Override public void broadcast(BaseComponent... message){}
	@Override public void broadcast(BaseComponent message){}
	@Override public Collection<ProxiedPlayer> matchPlayer(String name){ return null; }
	@Override public Title createTitle(){ return null; }
	@Override public Unsafe unsafe(){ return null; }
}
