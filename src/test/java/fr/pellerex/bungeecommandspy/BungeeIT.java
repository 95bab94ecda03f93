package fr.pellerex.bungeecommandspy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Types lines into the stand-in proxy, which loads the packaged jar from plugins/ as a proxy does. */
public class BungeeIT {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Process proxy;
	private BufferedReader out;

	/** Starts the proxy; a config that is not null is written to config.yml first. */
	private void start(String config) throws IOException {
		File plugins = folder.getRoot().toPath().resolve("plugins/BungeeCommandSpy").toFile();
		plugins.mkdirs();
		Files.copy(Paths.get("target/bungeecommandspy.jar"), plugins.toPath().resolveSibling("bungeecommandspy.jar"),
				StandardCopyOption.REPLACE_EXISTING);
		if (config != null)
			Files.writeString(file("config.yml"), config);
		proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", "-cp",
				System.getProperty("java.class.path"), "StandInProxy").directory(folder.getRoot())
				.redirectErrorStream(true).start();
		out = new BufferedReader(new InputStreamReader(proxy.getInputStream(), UTF_8));
	}

	private void type(String... lines) throws IOException {
		proxy.getOutputStream().write((String.join("\n", lines) + "\n").getBytes(UTF_8));
		proxy.getOutputStream().flush();
	}

	/** What the proxy prints up to a line holding text, or with a null text up to its end. */
	private String read(String text) throws IOException {
		StringBuilder seen = new StringBuilder();
		for (String line; (text == null || seen.indexOf(text) < 0) && (line = out.readLine()) != null;)
			seen.append(line).append('\n');
		return seen.toString();
	}

	private String run(String config, String... lines) throws IOException {
		start(config);
		type(lines);
		proxy.getOutputStream().close();
		return read(null);
	}

	private Path file(String name) {
		return folder.getRoot().toPath().resolve("plugins/BungeeCommandSpy/" + name);
	}

	/** The line that the bundled format sends an admin for a spied command. */
	private static String spied(String admin, String player, String server, String command) {
		return "[to " + admin + "] §f§7[Spy] §e" + player + " §7(" + server + ")§f: " + command + " " + command + "\n";
	}

	@Test
	public void spiesCommandsForAdmins() throws IOException {
		String said = run(null, "join admin lobby bcspy.receive bcspy.global", "join bob lobby",
				"admin /bcspy mode GLOBAL", "bob /msg carl hello", "bob hello");
		assertTrue(said, said.contains(spied("admin", "bob", "lobby", "/msg carl hello")));
		assertFalse(said, said.contains(spied("admin", "bob", "lobby", "hello")));
	}
}
