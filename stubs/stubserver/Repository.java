package stubserver;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The data folder of the replacement version-control server (see ReplacementServer): one database,
 * whose alias is the folder's name.
 *   users.txt        one "name=password" line per user; "admin=admin" is written when it is missing.
 *                    "name=password N" says that the password expires in N days (0 = it has expired);
 *                    a change of password drops the N
 *   repository.dat   the project tree: projects, files, versions, check-outs, labels and history
 *   contents/<md5>   the contents of every version, named by their MD5
 */
final class Repository
{
	static final class Item implements Serializable
	{
		String name;
		boolean project;
		boolean deleted;
		long created;
		Item parent;
		// Keyed by the lower-case name: server paths are not case-sensitive.
		final TreeMap<String, Item> children = new TreeMap<>();
		final List<Version> versions = new ArrayList<>();
		final List<Event> history = new ArrayList<>();
		Checkout checkout;

		Version latest()
		{
			return versions.isEmpty() ? null : versions.get(versions.size() - 1);
		}
	}

	static final class Version implements Serializable
	{
		int number;
		String md5;
		int size;
		boolean binary;
		long modified;
		long date;
		String user;
		String comment;
	}

	static final class Event implements Serializable
	{
		int version;
		String user;
		long date;
		String action;
		String comment = "";
		String label = "";
		String labelComment = "";
		boolean isLabel;
	}

	static final class Checkout implements Serializable
	{
		String user;
		long date;
		int version;
		String comment;
		String machine;
	}

	final Path dir;
	final String alias;
	Item root;

	Repository(Path dir) throws IOException
	{
		this.dir = dir;
		this.alias = dir.toAbsolutePath().normalize().getFileName().toString();
		Files.createDirectories(dir.resolve("contents"));
		if (!Files.exists(dir.resolve("users.txt")))
			Files.writeString(dir.resolve("users.txt"), "admin=admin\n");
		Path data = dir.resolve("repository.dat");
		if (Files.exists(data))
		{
			try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(data)))
			{
				root = (Item) in.readObject();
			}
			catch (ClassNotFoundException e)
			{
				throw new IOException(e);
			}
		}
		else
		{
			root = new Item();
			root.name = "$";
			root.project = true;
			root.created = System.currentTimeMillis();
			save();
		}
	}

	void save() throws IOException
	{
		Path temp = dir.resolve("repository.tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(temp)))
		{
			out.writeObject(root);
		}
		Files.move(temp, dir.resolve("repository.dat"), StandardCopyOption.REPLACE_EXISTING);
	}

	// Users, read anew at every login, so edits of users.txt apply at once.
	Map<String, String> users() throws IOException
	{
		Map<String, String> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String line : Files.readAllLines(dir.resolve("users.txt"), StandardCharsets.UTF_8))
		{
			int eq = line.indexOf('=');
			if (eq > 0)
				users.put(line.substring(0, eq).trim(), line.substring(eq + 1));
		}
		return users;
	}

	void setPassword(String user, String password) throws IOException
	{
		Map<String, String> users = users();
		users.put(user, password);
		StringBuilder text = new StringBuilder();
		users.forEach((name, pw) -> text.append(name).append('=').append(pw).append('\n'));
		Files.writeString(dir.resolve("users.txt"), text, StandardCharsets.UTF_8);
	}

	// "$/a/b" -> ["a", "b"]; null for a path outside "$/" or with an invalid name in it.
	static String[] split(String path)
	{
		if (!path.equals("$") && !path.startsWith("$/"))
			return null;
		String rest = path.length() <= 2 ? "" : path.substring(2);
		if (rest.endsWith("/"))
			rest = rest.substring(0, rest.length() - 1);
		String[] names = rest.isEmpty() ? new String[0] : rest.split("/", -1);
		for (String name : names)
			if (name.isBlank() || name.matches(".*[\\\\:*?\"<>|].*"))
				return null;
		return names;
	}

	// The item at the path, deleted ones included; null when there is none.
	Item find(String path)
	{
		String[] names = split(path);
		if (names == null)
			return null;
		Item item = root;
		for (String name : names)
		{
			item = item.children.get(name.toLowerCase());
			if (item == null)
				return null;
		}
		return item;
	}

	// The item at the path when neither it nor a project above it is deleted.
	Item live(String path)
	{
		Item item = find(path);
		for (Item up = item; up != null; up = up.parent)
			if (up.deleted)
				return null;
		return item;
	}

	Item liveFile(String path)
	{
		Item item = live(path);
		return item != null && !item.project ? item : null;
	}

	static String pathOf(Item item)
	{
		if (item.parent == null)
			return "$/";
		String parent = pathOf(item.parent);
		return parent + (parent.endsWith("/") ? "" : "/") + item.name;
	}

	Item create(Item parent, String name, boolean project, String user, String comment, long now)
	{
		Item item = new Item();
		item.name = name;
		item.project = project;
		item.created = now;
		item.parent = parent;
		parent.children.put(name.toLowerCase(), item);
		if (project)
			event(item, 0, user, now, "Created", comment);
		event(parent, 0, user, now, "Added " + name, comment);
		return item;
	}

	Version addVersion(Item file, byte[] contents, long modified, String user, String comment, long now) throws IOException
	{
		Version version = new Version();
		version.number = file.versions.size() + 1;
		version.md5 = store(contents);
		version.size = contents.length;
		version.binary = false;
		for (byte b : contents)
			version.binary |= b == 0;
		version.modified = modified;
		version.date = now;
		version.user = user;
		version.comment = comment;
		file.versions.add(version);
		event(file, version.number, user, now, version.number == 1 ? "Created" : "Checked in", comment);
		return version;
	}

	static Event event(Item item, int version, String user, long date, String action, String comment)
	{
		Event event = new Event();
		event.version = version;
		event.user = user;
		event.date = date;
		event.action = action;
		event.comment = comment;
		item.history.add(event);
		return event;
	}

	String store(byte[] contents) throws IOException
	{
		String md5 = HexFormat.of().formatHex(md5(contents));
		Path file = dir.resolve("contents").resolve(md5);
		if (!Files.exists(file))
			Files.write(file, contents);
		return md5;
	}

	byte[] read(String md5) throws IOException
	{
		return Files.readAllBytes(dir.resolve("contents").resolve(md5));
	}

	static byte[] md5(byte[] contents)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(contents);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
