package me.TorsaTec.serverlist;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

import net.md_5.bungee.api.ChatColor;

//Own JVM: the proxy enables ServerList on a plugins folder that already holds its config.yml
public class ExistingConfigIT {

	@Test
	public void anExistingConfigIsKeptAsItWas() throws Exception {
		String existing = "General_Message:\n- '&ekept %Server%'\n";
		ServerListIT.start(existing);
		// The file must stay byte for byte as written, neither rewritten nor reformatted.
		assertEquals(existing, new String(Files.readAllBytes(ServerListIT.config), "UTF-8"));
		// There is one kept line per server.
		assertEquals(ChatColor.YELLOW + "kept lobby\n" + ChatColor.YELLOW + "kept survival\n" + ChatColor.YELLOW + "kept creative\n", ServerListIT.type("slist"));
	}

}
