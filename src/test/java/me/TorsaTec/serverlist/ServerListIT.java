/*
 * Integration tests that enable the built plugin jar inside the BungeeCord class and check the
 * exact text its commands print. The static fields are shared: startFresh enables once with no
 * config and snapshots what the plugin wrote, type sends one line to the proxy and returns only
 * the output it caused, and set edits the config file on disk between commands. After each test
 * restoreConfig writes the snapshot back so one test's edits never reach the next.
 * ExistingConfigIT reuses start and type, but with a config that already exists.
 */
package me.TorsaTec.serverlist;

import static net.md_5.bungee.api.ChatColor.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.jar.JarFile;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

//Runs target/ServerList.jar in the stand-in proxy with stubs/network.yml: Alice and Bob on lobby, Carol on survival, nobody on creative
public class ServerListIT {

	static final ConfigurationProvider yaml = ConfigurationProvider.getProvider(YamlConfiguration.class);
	/**
	 * Receives everything the proxy prints, with player lines prefixed "[Name] " and console lines
	 * bare; type clears it before each line.
	 */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();
	static BungeeCord proxy;
	static Path config;
	/**
	 * The bytes of the plugin's default config.yml as written on a fresh enable, restored after
	 * every test.
	 */
	static byte[] written;

	@BeforeClass
	public static void startFresh() throws Exception {
		start(null);
		// Read right after enabling, so the snapshot holds the plugin's default config before any
		// test calls set.
		written = Files.readAllBytes(config);
	}

	//Starts the proxy in target/it with the built jar, and with the given config.yml or none
	static void start(String existing) throws Exception {
		// Fresh and existing runs get separate folders, for example null gives
		// target/it/fresh/plugins, so they never see each other's config.
		Path plugins = Paths.get("target", "it", existing == null ? "fresh" : "existing", "plugins");
		config = plugins.resolve("ServerList/config.yml");
		// Without this delete, a rerun would find the previous run's config.yml and the plugin
		// would not write its default again.
		Files.deleteIfExists(config);
		Files.createDirectories(plugins);
		// The jar must already be built; REPLACE_EXISTING lets reruns copy over the old one.
		Files.copy(Paths.get("target/ServerList.jar"), plugins.resolve("ServerList.jar"), StandardCopyOption.REPLACE_EXISTING);
		if(existing != null){
			Files.createDirectories(config.getParent());
			Files.write(config, existing.getBytes("UTF-8"));
		}
		// The root is the parent of plugins because the proxy looks for its plugins in
		// folder/plugins.
		proxy = new BungeeCord(plugins.getParent().toFile(), new PrintStream(out, true, "UTF-8"));
		proxy.start(new File("stubs/network.yml"));
	}

	static String type(String line) throws Exception {
		out.reset();
		// handle first waits for queued async tasks, so output that the plugin produces
		// asynchronously is in the buffer before it is read.
		proxy.handle(line);
		return out.toString("UTF-8");
	}

	/**
	 * Loads, changes and saves one key through YAML; restoreConfig undoes this after the test.
	 */
	static void set(String key, Object value) throws Exception {
		Configuration c = yaml.load(config.toFile());
		c.set(key, value);
		yaml.save(c, config.toFile());
	}

	@After
	public void restoreConfig() throws Exception {
		// Writes the raw snapshot bytes, so the file is byte-for-byte what the plugin wrote rather
		// than a re-serialised copy.
		Files.write(config, written);
	}

	@Test
	public void enableWritesTheDefaultConfigAndRegistersSlistAndItsAliases() throws Exception {
		Configuration bundled, saved = yaml.load(config.toFile());
		try(JarFile jar = new JarFile("target/ServerList.jar")){
			bundled = yaml.load(jar.getInputStream(jar.getEntry("config.yml")));
		}
		assertFalse(bundled.getKeys().isEmpty());
		// The saved default must match the jar's bundled config.yml in every key and value, so
		// handleOnEnable copied it unchanged.
		assertEquals(bundled.getKeys(), saved.getKeys());
		for(String key: bundled.getKeys())
			assertEquals(key, bundled.get(key), saved.get(key));
		String slist = type("slist");
		assertTrue(slist.startsWith(GOLD + "lobby"));
		for(String alias: saved.getStringList("Command_Aliases"))
			assertEquals(slist, type(alias));
	}

	@Test
	public void slistShowsThePlayersOwnServerWithPlaceholdersAndColours() throws Exception {
		assertEquals("[Alice] " + GOLD + "lobby " + GRAY + "(2/50): " + WHITE + "Alice, Bob\n"
				+ "[Alice] " + GRAY + "Staff: " + RED + "Alice " + GRAY + "| Network: " + WHITE + "3/150\n", type("Alice: /slist"));
	}

	@Test
	public void includeAllServersListsEveryServer() throws Exception {
		set("Include_All_Servers", true);
		String all = type("Carol: /slist");
		// Six lines means three servers with two lines each, so Carol now sees lobby and creative
		// as well as survival.
		assertEquals(6, all.split("\n").length);
		assertTrue(all.contains("[Carol] " + GOLD + "creative " + GRAY + "(0/0): " + WHITE + "\n"));
		// With all servers included, a player's output equals the console's once the "[Carol] "
		// prefix is removed.
		assertEquals(type("slist"), all.replace("[Carol] ", ""));
	}

	@Test
	public void slistServerShowsThatServersLinesOrSaysItDoesNotExist() throws Exception {
		assertEquals("[Alice] " + GOLD + "survival " + GRAY + "(1/100)\n"
				+ "[Alice] " + GRAY + "Players: " + WHITE + "Carol " + GRAY + "| Staff (1): " + RED + "Carol\n", type("Alice: /slist survival"));
		assertEquals("[Alice] That server does not exist.\n", type("Alice: /slist nowhere"));
	}

	@Test
	public void consoleSlistShowsEveryServer() throws Exception {
		String[] lines = type("slist").split("\n");
		assertEquals(6, lines.length);
		assertEquals(GOLD + "lobby " + GRAY + "(2/50): " + WHITE + "Alice, Bob", lines[0]);
		assertEquals(GOLD + "survival " + GRAY + "(1/100): " + WHITE + "Carol", lines[2]);
		assertEquals(GOLD + "creative " + GRAY + "(0/0): " + WHITE, lines[4]);
	}

	@Test
	public void aliasWorksAloneAndWithAServer() throws Exception {
		assertEquals(type("Bob: /slist"), type("Bob: /servers"));
		assertEquals(type("Bob: /slist survival"), type("Bob: /servers survival"));
	}

	@Test
	public void permissionPlaceholdersAndTheirGlobalForms() throws Exception {
		set("General_Message", Arrays.asList(
				"%Staff%|%StaffAmount%|%Donors%|%DonorsAmount%|%Famous%|%FamousAmount%|%Youtube%|%YoutubeAmount%|%Twitch%|%TwitchAmount%",
				"%StaffGlobal%|%StaffAmountGlobal%|%DonorsGlobal%|%DonorsAmountGlobal%|%FamousGlobal%|%FamousAmountGlobal%|%YoutubeGlobal%|%YoutubeAmountGlobal%|%TwitchGlobal%|%TwitchAmountGlobal%",
				"%PlayersGlobal%|%PlayersAmountGlobal%|%MaxPlayersGlobal%"));
		// The first line counts only Bob's server, lobby, with Alice and Bob, so Twitch is empty
		// there; the Global forms count all three players, adding Carol to Staff, Famous and
		// Twitch.
		assertEquals("[Bob] Alice|1|Alice|1|Bob|1|Bob|1||0\n"
				+ "[Bob] Alice, Carol|2|Alice|1|Bob, Carol|2|Bob|1|Carol|1\n"
				+ "[Bob] Alice, Bob, Carol|3|150\n", type("Bob: /slist"));
	}

}
