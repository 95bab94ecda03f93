/*
 * A BungeeCord plugin that reports players' proxy commands to staff and, if enabled, to the plugin
 * logger. onEnable registers the class as a chat listener and registers the /bcspy command, then
 * loadConfig copies the bundled config.yml if none exists and reads the filter, per-player modes
 * and message format into fields. For each command, onCommand applies the blacklist or whitelist
 * and the bypass permission, then formats the message and sends it to each online player whose
 * stored mode and receive permission allow it. The /bcspy command stores a player's mode in the
 * shared config and saves it, or reruns loadConfig.
 */
package fr.pellerex.bungeecommandspy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class Bungee extends Plugin implements Listener{

	/**
	 * Compared with the first word of each command message, which still carries its leading slash,
	 * so entries must include the slash to match.
	 */
	private List<String> excludes;
	private String type;
	private Configuration config;
	private Boolean console;
	private String format;
	/**
	 * Maps player names to GLOBAL, SERVER or NONE, as written by the mode subcommand.
	 */
	private Configuration players;
	/**
	 * Prefix of every permission node checked, giving bcspy.bypass, bcspy.receive, bcspy.reload
	 * and one node per mode such as bcspy.global.
	 */
	private String perm = "bcspy";
	private boolean seeown;

	@Override
	public void onEnable() {

		getProxy().getPluginManager()
				.registerListener(this, this);

		getProxy().getPluginManager()
				.registerCommand(this, new ToggleCommand());
		
		// Runs after registration; the reload subcommand calls the same method later.
		loadConfig();
	}

	private void loadConfig(){
		
		// The folder is created first because Files.copy below needs the parent directory to
		// exist.
		if (!getDataFolder().exists())
			getDataFolder().mkdir();

		File file = new File(getDataFolder(), "config.yml");

		// The bundled default is copied only when no file exists, so an edited config.yml is kept.
		if (!file.exists())
			try (InputStream in = getResourceAsStream("config.yml")) {
				Files.copy(in,
						file.toPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		
		try {
			
			config = ConfigurationProvider.getProvider(
					YamlConfiguration.class).load(file);
			
			this.excludes = config.getStringList("excludes");
			this.players = config.getSection("players");
			this.console = config.getBoolean("console");
			this.type = config.getString("type");
			this.format = config.getString("format");
			this.seeown = config.getBoolean("see-own-commands");

			// Logging defaults to on. Removing the existing handlers sends this logger's output
			// only to log.txt; closing them frees log.txt for the new handler.
			if(config.getBoolean("log", true)){
				try {
					for(Handler handler : getLogger().getHandlers()){
						getLogger().removeHandler(handler);
						handler.close();
					}
					File logfile = new File(getDataFolder(), "log.txt");
					FileHandler loghandler = new FileHandler(logfile.getAbsolutePath());
					loghandler.setEncoding("UTF-8");
					getLogger().addHandler(loghandler);
					SimpleFormatter formatter = new SimpleFormatter();
					loghandler.setFormatter(formatter);
				} catch(SecurityException | IOException e){
					e.printStackTrace();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void saveConfig(){
		
		try {
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, new File(getDataFolder(), "config.yml"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	// Runs after lower-priority handlers.
	@EventHandler(priority=EventPriority.HIGHEST)
	public void onCommand(ChatEvent e) {

		if (!e.isCommand())
			return;
		
		// This starting value decides the case of an empty excludes list: whitelist spies on
		// nothing, and blacklist or any other type spies on everything. For example, with type
		// blacklist, excludes ["/op"] and the message "/op Bob", the first word "/op" matches,
		// okay becomes false and nothing is reported.
		boolean okay = !"whitelist".equalsIgnoreCase(type);

		// Blacklist: spy unless the command is listed; whitelist: spy only if it is listed
		for (String exclude : this.excludes) {

			if (type.equalsIgnoreCase("blacklist")) {
				okay = true;
				if (e.getMessage().split(" ")[0]
						.equalsIgnoreCase(exclude)) {
					okay = false;
					break;
				}
			} else if (type.equalsIgnoreCase("whitelist")) {
				okay = false;
				if (e.getMessage().split(" ")[0]
						.equalsIgnoreCase(exclude)) {
					okay = true;
					break;
				}
			}
		}

		ProxiedPlayer player;

		// Only spy on players lacking the bypass permission
		if (okay && !(player = (ProxiedPlayer) e.getSender())
				.hasPermission(perm + ".bypass")) {

			// The console line uses the same placeholders, with & turned into § colour codes
			// before logging.
			if (this.console) {
				String output = this.format
						.replaceAll("%player%",
								e.getSender().toString())
						.replace("%command%", e.getMessage())
						.replaceAll(
								"%server%",
								player != null ? player
										.getServer().getInfo()
										.getName()
										: "Unknown");
				getLogger().info(output.replaceAll("&", "§"));
			}

			for (ProxiedPlayer admin : getProxy()
					.getPlayers()) {
				
				// GLOBAL admins receive every command. SERVER admins receive only commands from
				// players on their own server, and any other stored mode skips the admin.
				if (!isGlobal(admin)) {
					if (!(isServer(admin) && admin
							.getServer()
							.getInfo()
							.getName()
							.equals((player != null ? player
									.getServer()
									.getInfo()
									.getName()
									: "Unknown"))))
						continue;
				}

				// A mode alone is not enough, because the receive permission is also required.
				// When see-own-commands is false, a player never sees their own commands.
				if (!admin.hasPermission(this.perm+".receive")
						|| (!this.seeown && admin.equals(player)))
					continue;

				TextComponent output = text(this.format
						.replaceAll("%player%",
								e.getSender().toString())
						.replace("%command%", e.getMessage())
						.replaceAll(
								"%server%",
								player != null ? player
										.getServer().getInfo()
										.getName()
										: "Unknown"));

				// Clicking the message places the full command in the admin's chat input.
				output.setClickEvent(new ClickEvent(
						ClickEvent.Action.SUGGEST_COMMAND, e.getMessage()));
				admin.sendMessage(output);
			}
		}
	}

	private boolean isGlobal(ProxiedPlayer player){
		return players.getString(player.getName()).equalsIgnoreCase("GLOBAL"); 
	}
	
	private boolean isServer(ProxiedPlayer player){
		return players.getString(player.getName()).equalsIgnoreCase("SERVER"); 
	}
	
	private class ToggleCommand extends Command{

		public ToggleCommand() {
			super("bcspy");
		}

		@Override
		public void execute(CommandSender sender, String[] args) {

			// Only the first argument selects the action. Any other first argument, or no argument
			// at all, prints the usage line.
			if(args.length >= 1){
				if(args[0].equalsIgnoreCase("mode")){
					ProxiedPlayer player;
					if((player = sender instanceof ProxiedPlayer ? (ProxiedPlayer) sender : null) != null){
						List<String> modes = Arrays.asList("GLOBAL", "SERVER", "NONE");
						if(args.length >= 2 && modes.contains(args[1].toUpperCase())){
							// Each mode has its own permission, so "/bcspy mode server" checks
							// bcspy.server and stores SERVER.
							if(sender.hasPermission(perm + "." + args[1].toLowerCase())){
								config.set("players."+player.getName(), args[1].toUpperCase());
								// Writes the whole in-memory config back to config.yml, so the
								// choice survives a restart.
								saveConfig();
								sender.sendMessage(text("§aSpy mode set to: " + args[1]));
							} else
								sender.sendMessage(text("§cYou don't have permission."));
						} else
							sender.sendMessage(text("§cAvailable modes: GLOBAL, SERVER, NONE"));
					} else
						sender.sendMessage(text("§cYou are not a player!"));
				} else if (args[0].equalsIgnoreCase("reload")){
					if(sender.hasPermission(perm + ".reload")){
						loadConfig();
						sender.sendMessage(text("§aConfig reloaded!"));
					} else
						sender.sendMessage(text("§cYou don't have permission."));
				} else
					sender.sendMessage(text("/bcspy <mode|reload>"));
			} else
				sender.sendMessage(text("/bcspy <mode|reload>"));
		}
	}

	/**
	 * Every & becomes §, which lets config values and messages use & colour codes.
	 */
	public static TextComponent text(String string){
		return new TextComponent(string.replaceAll("&", "§"));
	}

}
