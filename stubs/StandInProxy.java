/*
 * Stand-in for the BungeeCord proxy, which no registry serves: it loads ./plugins through the API's
 * PluginManager, fires a ChatEvent for each chat line typed for a player and prints the messages sent.
 * Typed lines: "join NAME SERVER [PERMISSION...]", "NAME <chat line>", "console <command>".
 */
import java.io.*;
import java.lang.reflect.*;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.*;
import java.util.logging.Logger;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.*;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final CommandSender console = sender(CommandSender.class, "CONSOLE", null, null);
	private final PluginManager pluginManager;

	public StandInProxy() {
		ProxyServer.setInstance(this);
		pluginManager = new PluginManager(this);
		pluginManager.detectPlugins(getPluginsFolder());
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	public static void main(String[] args) throws IOException {
		StandInProxy proxy = new StandInProxy();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.split(" ", 2);
			ProxiedPlayer player = proxy.players.get(words[0]);
			if (words[0].equals("join")) {
				String[] join = words[1].split(" ");
				Set<String> permissions = Set.of(Arrays.copyOfRange(join, 2, join.length));
				proxy.players.put(join[0], sender(ProxiedPlayer.class, join[0], join[1], permissions));
			} else if (words[0].equals("console")) {
				proxy.pluginManager.dispatchCommand(proxy.console, words[1]);
			} else if (player != null) {
				ChatEvent event = proxy.pluginManager.callEvent(new ChatEvent(player, player.getServer(), words[1]));
				if (!event.isCancelled() && event.isCommand())
					proxy.pluginManager.dispatchCommand(player, words[1].substring(1));
			}
		}
	}

	private static <T> T stub(Class<T> type, InvocationHandler answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, answers));
	}

	/** A player on a server, or with no server the console; null permissions hold them all. */
	private static <T extends CommandSender> T sender(Class<T> type, String name, String serverName, Set<String> permissions) {
		ServerInfo info = stub(ServerInfo.class, (self, method, args) -> serverName);
		Server server = stub(Server.class, (self, method, args) -> info);
		return stub(type, (self, method, args) -> switch (method.getName()) {
			case "getName", "toString" -> name;
			case "hasPermission" -> permissions == null || permissions.contains(args[0]);
			case "getServer" -> server;
			case "equals" -> self == args[0];
			case "sendMessage" -> {
				BaseComponent message = (BaseComponent) args[0];
				System.out.println("[to " + name + "] " + message.toLegacyText()
						+ (message.getClickEvent() == null ? "" : " " + message.getClickEvent().getValue()));
				yield null;
			}
			default -> null;
		});
	}

	public Logger getLogger() { return Logger.getLogger("Proxy"); }
	public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
	public PluginManager getPluginManager() { return pluginManager; }
	public File getPluginsFolder() { return new File("plugins"); }
	public CommandSender getConsole() { return console; }
	public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
	// The PluginManager asks it only isLogCommands().
	public ProxyConfig getConfig() { return stub(ProxyConfig.class, (self, method, args) -> false); }

	public String getName() { return null; }
	public String getVersion() { return null; }
	public String getTranslation(String name, Object... args) { return null; }
	/**
	 * Always null in this stub, unlike BungeeCord, which returns the online player with that name
	 * or UUID.
	 */
	public ProxiedPlayer getPlayer(String name) { return null; }
	public ProxiedPlayer getPlayer(UUID uuid) { return null; }
	/**
	 * null here, unlike BungeeCord, which returns a map of its configured servers.
	 */
	public Map<String, ServerInfo> getServers() { return null; }
	public ServerInfo getServerInfo(String name) { return null; }
	public ConfigurationAdapter getConfigurationAdapter() { return null; }
	public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
	public ReconnectHandler getReconnectHandler() { return null; }
	public void setReconnectHandler(ReconnectHandler handler) { }
	public void stop() { }
	public void stop(String reason) { }
	public void registerChannel(String channel) { }
	public void unregisterChannel(String channel) { }
	public Collection<String> getChannels() { return null; }
	public String getGameVersion() { return null; }
	public int getProtocolVersion() { return 0; }
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
	/**
	 * null here, unlike BungeeCord, which returns its task scheduler.
	 */
	public TaskScheduler getScheduler() { return null; }
	/**
	 * Fixed at 0 however many players have joined, unlike BungeeCord, which counts the connected
	 * players.
	 */
	public int getOnlineCount() { return 0; }
	public void broadcast(String message) { }
	public void broadcast(BaseComponent... message) { }
	public void broadcast(BaseComponent message) { }
	public Collection<ProxiedPlayer> matchPlayer(String name) { return null; }
	public Title createTitle() { return null; }
	public Unsafe unsafe() { return null; }
}
