/*
 * Runs the packaged plugin end to end: each test starts StandInProxy as a separate JVM in a fresh
 * temporary folder under target, types player and console lines into its standard input and
 * compares the messages it prints with the expected text. start must come before type and read,
 * since they use the process and reader it sets, and run chains start, typing, closing input and
 * reading to the end. The files the plugin writes, config.yml and log.txt, are read back from
 * plugins/BungeeCommandSpy in the current folder, which each start replaces.
 */
package fr.pellerex.bungeecommandspy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;

import org.junit.Test;

/** Types lines into the stand-in proxy, which loads the packaged jar from plugins/. */
public class BungeeIT {

	private Path folder;
	private Process proxy;
	private BufferedReader out;

	/** Starts the proxy in a new folder; a config that is not null is written to config.yml first. */
	private void start(String config) throws IOException {
		// Each call makes a new directory, so tests, and the runs within one test, never share
		// config or log files. file("") creates the plugin's data folder, and "../" puts the jar
		// one level up in plugins/, the folder the proxy loads from.
		folder = Files.createTempDirectory(Paths.get("target"), "proxy");
		Files.createDirectories(file(""));
		Files.copy(Paths.get("target/bungeecommandspy.jar"), file("../bungeecommandspy.jar"));
		if (config != null)
			Files.writeString(file("config.yml"), config);
		// The child reuses this JVM's classpath to find StandInProxy and runs in the temp folder
		// so its relative plugins path resolves there. file.encoding UTF-8 makes the § codes print
		// in the UTF-8 that the reader decodes, and discarding stderr keeps an unread error stream
		// from filling up and blocking the child.
		proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", "-cp",
				System.getProperty("java.class.path"), "StandInProxy").directory(folder.toFile())
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		out = new BufferedReader(new InputStreamReader(proxy.getInputStream(), UTF_8));
	}

	private void type(String... lines) throws IOException {
		// The trailing newline ends the last line so the proxy's readLine returns it, and flush
		// hands the bytes over at once.
		proxy.getOutputStream().write((String.join("\n", lines) + "\n").getBytes(UTF_8));
		proxy.getOutputStream().flush();
	}

	/** The messages printed up to a line holding text, or with a null text up to the end. */
	private String read(String text) throws IOException {
		StringBuilder seen = new StringBuilder();
		// The match is checked before each read, so with a text, reading stops at the line that
		// completes it. If the stream ends first, whatever was seen is returned, possibly without
		// the text.
		for (String line; (text == null || seen.indexOf(text) < 0) && (line = out.readLine()) != null;)
			seen.append(line).append('\n');
		return seen.toString();
	}

	private String run(String config, String... lines) throws IOException {
		start(config);
		type(lines);
		// Closing input ends the proxy's read loop, so it exits and read(null) reaches the end of
		// output instead of blocking.
		proxy.getOutputStream().close();
		return read(null);
	}

	private Path file(String name) {
		return folder.resolve("plugins/BungeeCommandSpy/" + name);
	}

	/** The bundled config.yml with each pair of strings replaced, the first by the second. */
	private static String config(String... replacements) throws IOException {
		String config = Files.readString(Paths.get("src/main/resources/config.yml"));
		// Replacements must come in pairs, since an odd count throws
		// ArrayIndexOutOfBoundsException. String.replace changes every occurrence, not just the
		// first.
		for (int i = 0; i < replacements.length; i += 2)
			config = config.replace(replacements[i], replacements[i + 1]);
		return config;
	}

	/** The bundled format's line for a spied command. */
	private static String spied(String admin, String player, String server, String command) {
		// For example admin, bob, survival, /msg carl hello gives "[to admin] §f§7[Spy] §ebob
		// §7(survival)§f: /msg carl hello /msg carl hello". The "[to admin]" prefix is what
		// StandInProxy prints before each message.
		return "[to " + admin + "] §f§7[Spy] §e" + player + " §7(" + server + ")§f: " + command + " " + command + "\n";
	}

	@Test
	public void copiesBundledConfigOnlyWhenAbsent() throws IOException {
		run(null);
		assertEquals(config(), Files.readString(file("config.yml")));
		// run starts in a new folder, so here a config.yml exists before the plugin loads and must
		// survive unchanged.
		run("type: whitelist\n");
		assertEquals("type: whitelist\n", Files.readString(file("config.yml")));
	}

	@Test
	public void spiesCommandsForAdmins() throws IOException {
		// The plain chat line "bob hello" is not a command and is expected to yield no output, and
		// admin's own /bcspy line is not reported.
		assertEquals("[to admin] §f§aSpy mode set to: GLOBAL\n" + spied("admin", "bob", "survival", "/msg carl hello"),
				run(null, "join admin lobby bcspy.receive bcspy.global", "join bob survival", "admin /bcspy mode GLOBAL",
						"bob /msg carl hello", "bob hello"));
	}

	@Test
	public void filtersByListAndBypassAndLogsOnlyWithConsole() throws IOException {
		// The uppercase /LOGIN and mod's command, sent with bcspy.bypass, are expected to produce
		// no message, and the log check below expects neither in log.txt.
		assertEquals(spied("admin", "bob", "lobby", "/spawn"), run(config("{}", "{admin: GLOBAL}"),
				"join admin lobby bcspy.receive", "join bob lobby", "join mod lobby bcspy.bypass", "bob /LOGIN secret",
				"mod /spawn", "bob /spawn"));
		String log = Files.readString(file("log.txt"));
		assertTrue(log, log.contains("bob §7(lobby)§f: /spawn") && !log.contains("/LOGIN") && !log.contains("mod"));
		// Swapping the list type to white and console to false is expected to report only the
		// command the first run hid and to leave log.txt empty.
		assertEquals(spied("admin", "bob", "lobby", "/login secret"), run(config("type: black", "type: white",
				"console: true", "console: false", "{}", "{admin: GLOBAL}"), "join admin lobby bcspy.receive",
				"join bob lobby", "bob /spawn", "bob /login secret"));
		assertEquals("", Files.readString(file("log.txt")));
	}

	@Test
	public void sendsByModeAndPermission() throws IOException {
		// local (SERVER) sees only the lobby command. none (NONE), deaf (no bcspy.receive) and
		// nomode (no entry) see nothing, and admin (GLOBAL) is not shown its own /list.
		assertEquals(spied("admin", "bob", "survival", "/spawn") + spied("local", "admin", "lobby", "/list"),
				run(config("{}", "{local: SERVER, none: NONE, deaf: GLOBAL, admin: GLOBAL}"),
						"join local lobby bcspy.receive", "join none lobby bcspy.receive", "join deaf lobby",
						"join nomode lobby bcspy.receive", "join admin lobby bcspy.receive", "join bob survival",
						"bob /spawn", "admin /list"));
		// With every "false" in the bundled config turned to "true", admin is expected to see its
		// own command.
		assertEquals(spied("admin", "admin", "lobby", "/list"), run(config("false", "true", "{}", "{admin: GLOBAL}"),
				"join admin lobby bcspy.receive", "admin /list"));
	}

	@Test
	public void setsModeWithItsPermission() throws IOException {
		// admin holds only bcspy.server: the lowercase mode is accepted and echoed as typed, and
		// GLOBAL is refused. A missing mode and an unknown mode both list the modes, and the
		// console cannot set a mode.
		assertEquals("[to admin] §f§aSpy mode set to: server\n[to admin] §f§cYou don't have permission.\n"
				+ "[to admin] §f§cAvailable modes: GLOBAL, SERVER, NONE\n".repeat(2)
				+ "[to CONSOLE] §f§cYou are not a player!\n",
				run(null, "join admin lobby bcspy.server", "admin /bcspy mode server", "admin /bcspy mode GLOBAL",
						"admin /bcspy mode", "admin /bcspy mode ALL", "console bcspy mode NONE"));
		// The mode is expected to be saved in uppercase, whatever case was typed.
		assertTrue(Files.readString(file("config.yml")).contains("admin: SERVER\n"));
	}

	@Test
	public void reloadsEditedConfigIntoAFreshLog() throws IOException {
		start(config("{}", "{admin: GLOBAL}"));
		type("join admin lobby bcspy.receive", "join bob lobby", "bob /spawn", "bob /bcspy reload");
		// Waiting for bob's denial makes sure the first lines were handled before config.yml is
		// rewritten under the running proxy.
		assertTrue(read("[to bob]").endsWith("[to bob] §f§cYou don't have permission.\n"));
		Files.writeString(file("config.yml"), config("{}", "{admin: GLOBAL}", "[Spy]", "[Seen]"));
		type("console bcspy reload", "console bcspy reload", "bob /list");
		proxy.getOutputStream().close();
		assertEquals("[to CONSOLE] §f§aConfig reloaded!\n".repeat(2) + "[to admin] §f§7[Seen] §ebob §7(lobby)§f: /list /list\n",
				read(null));
		String log = Files.readString(file("log.txt"));
		// After the reloads the log holds only the later /list, and no rotated log.txt.1 exists.
		assertTrue(log, log.contains("/list") && !log.contains("/spawn") && !Files.exists(file("log.txt.1")));
	}

	@Test
	public void answersUsage() throws IOException {
		// A bare bcspy and an unknown subcommand both give the usage line.
		assertEquals("[to CONSOLE] §f/bcspy <mode|reload>\n".repeat(2), run(null, "console bcspy", "console bcspy spy"));
	}
}
