/*
 * ReplacementServer: a small replacement for the version-control server that the plug-in and its
 * client library (com.talreren.sourceanywhere) talk to, for running and testing the plug-in where
 * the real server cannot be had. It speaks the library's wire protocol, unencrypted (encryption
 * type 0), on the loopback address only, and keeps one database in a data folder (see Repository).
 * Its handshake always says that it is not licensed (status false, days -1).
 *
 *   java -cp target/test-classes stubserver.ReplacementServer <port> <data folder>
 *
 * Layouts chosen where the library leaves them open:
 *   59  entry: name, isProject, date, check-out user, version, state (0 free, 3 checked out),
 *       first file, first sub-project, next sibling (indices, -1 = none); entry 0 is the project.
 *       Request (depth, files): depth < 0 all levels, else that many levels of sub-projects;
 *       files 0 none, > 0 files of the project only, < 0 files at every level.
 *   3   entry: name, isProject, first sub-project, first file, next sibling; the flag is recursive.
 *   21  entry: user, project, machine, date, version, comment; then the count.
 *   2   sub-projects of a project; 22 files of a project; for a file both give its project.
 *   38/42 token = "<md5 of the contents>:<time to stamp>", sent back as a string in 65.
 *   64  uploads are kept by (request id, file id) until 40 (its session id) or 81 (80's session id)
 *       takes them by the index of the file in its list.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import stubserver.Repository.Checkout;
import stubserver.Repository.Event;
import stubserver.Repository.Item;
import stubserver.Repository.Version;

public final class ReplacementServer implements Closeable
{
	static final int MAGIC = 0xA3F5E53C;
	static final long DAY = 86_400_000L;
	// Milliseconds from the server time base, 1899-12-30, to 1970-01-01.
	static final long BASE = 2_209_161_600_000L;

	static final int NOT_FOUND = 30002, EXISTS = 30011, NOT_YOURS = 30019, CHECKED_OUT = 30020, FAILED = 30001;
	static final int NOT_RECEIVED = 19000, NO_DATABASE = 16000;

	interface Command
	{
		// Returns the answer to send, or null when the command sent its own packets or sends none.
		Out run(Connection c, In in) throws IOException;
	}

	static final class Upload
	{
		final byte[] contents;
		final long modified;

		Upload(byte[] contents, long modified)
		{
			this.contents = contents;
			this.modified = modified;
		}
	}

	private final Repository repo;
	private final Map<Integer, Command> commands = new HashMap<>();
	private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private final AtomicInteger lastSession = new AtomicInteger();
	private ServerSocket server;
	private Thread acceptor;

	public ReplacementServer(Path dataDir) throws IOException
	{
		repo = new Repository(dataDir);
		defineCommands();
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length != 2)
		{
			System.err.println("usage: java stubserver.ReplacementServer <port> <data folder>");
			System.exit(2);
		}
		ReplacementServer s = new ReplacementServer(Path.of(args[1]));
		int port = s.start(Integer.parseInt(args[0]));
		System.out.println("Replacement server on 127.0.0.1:" + port + ", database \"" + s.repo.alias + "\" in " + args[1]);
		s.acceptor.join();
	}

	// Listens on 127.0.0.1 (port 0 = any free port) and returns the port.
	public int start(int port) throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		acceptor = new Thread(() ->
		{
			try
			{
				while (true)
				{
					Socket socket = server.accept();
					sockets.add(socket);
					Thread t = new Thread(() -> serve(socket), "replacement-server-connection");
					t.setDaemon(true);
					t.start();
				}
			}
			catch (IOException closed)
			{
			}
		}, "replacement-server");
		acceptor.start();
		return server.getLocalPort();
	}

	public void close() throws IOException
	{
		if (server != null)
			server.close();
		for (Socket socket : sockets)
			socket.close();
	}

	//
	// Connections and packets
	//

	final class Connection
	{
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		String user;
		int session = -1;
		int checkInSession = -1;
		// The files that 42 checked out, until its result codes arrive.
		List<Item> pendingCheckOut;

		Connection(Socket socket) throws IOException
		{
			this.socket = socket;
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		// A packet's body, or null at the end of the stream.
		byte[] receive() throws IOException
		{
			int len;
			try
			{
				len = in.readInt();
			}
			catch (EOFException e)
			{
				return null;
			}
			byte[] body = new byte[len];
			in.readFully(body);
			return body;
		}

		void send(Out packet) throws IOException
		{
			byte[] body = packet.bytes.toByteArray();
			out.writeInt(body.length);
			out.write(body);
			out.flush();
		}

		// File contents: the total length and the first 65532 bytes, then packets of 65536 bytes.
		void sendStream(byte[] data) throws IOException
		{
			int first = Math.min(65532, data.length);
			send(new Out().i(data.length).raw(data, 0, first));
			for (int off = first; off < data.length; off += 65536)
				send(new Out().raw(data, off, Math.min(65536, data.length - off)));
		}

		byte[] receiveStream() throws IOException
		{
			ByteBuffer first = ByteBuffer.wrap(receive());
			int total = first.getInt();
			ByteArrayOutputStream data = new ByteArrayOutputStream(total);
			data.write(first.array(), 4, first.remaining());
			while (data.size() < total)
			{
				byte[] more = receive();
				if (more == null)
					throw new EOFException();
				data.write(more);
			}
			return data.toByteArray();
		}
	}

	// Reads the fields of a request body.
	static final class In
	{
		final ByteBuffer b;

		In(byte[] body)
		{
			b = ByteBuffer.wrap(body);
		}

		int i()
		{
			return b.getInt();
		}

		boolean bool()
		{
			return b.getInt() != 0;
		}

		String s()
		{
			byte[] bytes = new byte[b.getInt()];
			b.get(bytes);
			return new String(bytes);
		}

		long cal()
		{
			long wall = b.getInt() * DAY + b.getInt();
			long guess = wall - BASE;
			return guess - TimeZone.getDefault().getOffset(guess);
		}
	}

	// Builds an answer body: big-endian ints, booleans as ints, length-prefixed strings, and dates
	// as days and milliseconds of the server's wall-clock time since 1899-12-30.
	static final class Out
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream d = new DataOutputStream(bytes);

		Out i(int v) throws IOException
		{
			d.writeInt(v);
			return this;
		}

		Out bool(boolean v) throws IOException
		{
			return i(v ? 1 : 0);
		}

		Out s(String v) throws IOException
		{
			byte[] b = v.getBytes();
			return i(b.length).raw(b, 0, b.length);
		}

		Out cal(long millis) throws IOException
		{
			long wall = millis + BASE + TimeZone.getDefault().getOffset(millis);
			return i((int) (wall / DAY)).i((int) (wall % DAY));
		}

		Out raw(byte[] b, int off, int len) throws IOException
		{
			d.write(b, off, len);
			return this;
		}
	}

	static Out ok() throws IOException
	{
		return new Out().i(0).s("Completed");
	}

	static Out error(int code, String text) throws IOException
	{
		return new Out().i(code).s(text);
	}

	private void serve(Socket socket)
	{
		Connection c = null;
		try
		{
			c = new Connection(socket);
			if (c.in.readInt() != MAGIC)
				return;
			// The handshake, raw: magic, versions, edition supported, encryption type 0, reserved,
			// licence status false with days -1, and three options off.
			c.out.writeInt(MAGIC);
			byte[] versions = "5.2".getBytes();
			c.out.writeInt(versions.length);
			c.out.write(versions);
			c.out.writeInt(1);
			c.out.writeInt(0);
			c.out.writeInt(0);
			c.out.writeInt(0);
			c.out.writeInt(-1);
			c.out.writeInt(0);
			c.out.writeInt(0);
			c.out.writeInt(0);
			c.out.flush();
			byte[] body;
			while ((body = c.receive()) != null)
				handle(c, body);
		}
		catch (IOException e)
		{
		}
		finally
		{
			sockets.remove(socket);
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
			}
			if (c != null)
				dropConnection(c);
		}
	}

	// A closed main connection gives up its half-done check-out and its unclaimed uploads.
	private void dropConnection(Connection c)
	{
		synchronized (repo)
		{
			if (c.pendingCheckOut != null)
				for (Item file : c.pendingCheckOut)
					if (file != null)
						file.checkout = null;
			int session = c.session;
			uploads.keySet().removeIf(key -> key.startsWith(session + ":"));
		}
	}

	private void handle(Connection c, byte[] body) throws IOException
	{
		In in = new In(body);
		Out answer;
		// Check out's second packet: the client reads no answer to it.
		if (c.pendingCheckOut != null)
		{
			synchronized (repo)
			{
				checkOutResults(c, in);
			}
			return;
		}
		int code = in.b.get() & 0xff;
		// The keep-alive after a get, i32 0: no answer.
		if (code == 0)
			return;
		Command command = commands.get(code);
		try
		{
			if (command == null)
				answer = error(FAILED, "Command " + code + " is not served by this replacement server");
			else if (code == 64 || code == 65)
				answer = command.run(c, in);
			else if (c.user == null && code != 1 && code != 44)
				answer = error(FAILED, "Not logged in");
			else
			{
				synchronized (repo)
				{
					answer = command.run(c, in);
				}
			}
		}
		catch (RuntimeException e)
		{
			answer = error(FAILED, "Bad request: " + e);
		}
		if (answer != null)
			c.send(answer);
	}

	//
	// Commands
	//

	private void defineCommands()
	{
		// Database alias list
		commands.put(44, (c, in) -> ok().i(1).s(repo.alias));

		// Login: alias, user, password
		commands.put(1, (c, in) ->
		{
			String alias = in.s(), user = in.s(), password = in.s();
			if (!alias.equalsIgnoreCase(repo.alias))
				return error(NO_DATABASE, "Database " + alias + " not found");
			// "password" or "password N": the password expires in N days, 0 = it has expired
			String entry = repo.users().get(user);
			String[] parts = entry == null ? null : entry.split(" (?=\\d+$)");
			if (parts == null || !password.equals(parts[0]))
				return error(FAILED, "Invalid user name or password");
			int days = parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
			c.user = user;
			c.session = lastSession.incrementAndGet();
			return new Out().i(0).s(days == 0 ? "Your password has expired. Please change it." : "Completed")
				.bool(days == 0).i(days).i(c.session);
		});

		// Change password
		commands.put(20, (c, in) ->
		{
			repo.setPassword(c.user, in.s());
			return ok();
		});

		// Project tree
		commands.put(59, (c, in) ->
		{
			String path = in.s();
			int depth = in.i(), files = in.i();
			Item project = repo.live(path);
			if (project == null || !project.project)
				return error(NOT_FOUND, "Project " + path + " not found");
			List<Node> nodes = new ArrayList<>();
			flatten(nodes, project, depth, files != 0, files < 0);
			Out o = ok().i(nodes.size());
			for (Node n : nodes)
			{
				Version v = n.item.latest();
				Checkout co = n.item.checkout;
				o.s(n.item == project ? path : n.item.name).bool(n.item.project).cal(v != null ? v.date : n.item.created)
					.s(co != null ? co.user : "").i(v != null ? v.number : 0).i(co != null ? 3 : 0)
					.i(n.firstFile).i(n.firstSub).i(n.next);
			}
			return o;
		});

		// Web projects: this server keeps none
		commands.put(37, (c, in) -> ok().i(0));

		// Sub-items of a project: path, recursive
		commands.put(3, (c, in) ->
		{
			String path = in.s();
			boolean recursive = in.bool();
			Item project = repo.live(path);
			if (project == null || !project.project)
				return error(NOT_FOUND, "Project " + path + " not found");
			List<Node> nodes = new ArrayList<>();
			flatten(nodes, project, recursive ? -1 : 1, true, recursive);
			Out o = ok().i(nodes.size());
			for (Node n : nodes)
				o.s(n.item == project ? path : n.item.name).bool(n.item.project).i(n.firstSub).i(n.firstFile).i(n.next);
			return o;
		});

		// Does the project exist
		commands.put(52, (c, in) ->
		{
			Item item = repo.live(in.s());
			return ok().bool(item != null && item.project);
		});

		// Create projects: comment, paths; 2 = exists already, 3 = failed
		commands.put(4, (c, in) ->
		{
			String comment = in.s();
			int n = in.i();
			long now = System.currentTimeMillis();
			Out o = ok();
			for (int k = 0; k < n; k++)
			{
				String path = in.s();
				String[] names = Repository.split(path);
				Item item = repo.root;
				boolean made = false;
				String problem = names == null ? "Invalid project name " + path : null;
				for (int j = 0; problem == null && j < names.length; j++)
				{
					Item child = item.children.get(names[j].toLowerCase());
					made = child == null;
					if (made)
						child = repo.create(item, names[j], true, c.user, comment, now);
					else if (!child.project)
						problem = "A file named " + Repository.pathOf(child) + " exists";
					else if (child.deleted)
						problem = "Project " + Repository.pathOf(child) + " is deleted";
					item = child;
				}
				if (problem != null)
					o.i(3).s(problem);
				else if (!made)
					o.i(2).s("Project " + path + " already exists");
				else
					o.i(0).s("Completed");
			}
			repo.save();
			return o;
		});

		// Version info and MD5 per file: eol mode, (path, version or 0, local copy exists)
		commands.put(67, (c, in) ->
		{
			in.i();
			int n = in.i();
			Out o = ok();
			for (int k = 0; k < n; k++)
			{
				String path = in.s();
				int number = in.i();
				in.bool();
				Item file = repo.find(path);
				Version v = file == null || file.project ? null : number == 0 ? file.latest() : version(file, number);
				if (v == null)
					o.i(NOT_FOUND).i(0).bool(false).bool(false).i(0).raw(new byte[16], 0, 16).s("").s(path + (number == 0 ? "" : " version " + number) + " not found");
				else
					o.i(0).i(v.number).bool(isMine(c, file)).bool(v.binary).i(v.size).raw(HexFormat.of().parseHex(v.md5), 0, 16)
						.s(file.checkout != null ? file.checkout.user : "").s("Completed");
			}
			return o;
		});

		// Check-out state per file: exists, checked out by you, latest version, version checked out
		commands.put(68, (c, in) ->
		{
			int n = in.i();
			Out o = ok();
			for (int k = 0; k < n; k++)
			{
				Item file = repo.liveFile(in.s());
				boolean mine = file != null && isMine(c, file);
				int latest = file != null ? file.latest().number : 0;
				o.bool(file != null).bool(mine).i(latest).i(mine ? file.checkout.version : latest);
			}
			return o;
		});

		// Get files: eol mode, time mode, session, (path, version or 0); contents follow by 65
		commands.put(38, (c, in) ->
		{
			in.i();
			int timeMode = in.i();
			in.i();
			int n = in.i();
			Out o = ok();
			for (int k = 0; k < n; k++)
			{
				String path = in.s();
				int number = in.i();
				Item file = repo.liveFile(path);
				Version v = file == null ? null : number == 0 ? file.latest() : version(file, number);
				if (v == null)
					o.s("").i(0).bool(false).cal(0).cal(0).i(NOT_FOUND).s(path + (number == 0 ? "" : " version " + number) + " not found");
				else
					o.s(token(v, timeMode)).i(v.size).bool(isMine(c, file)).cal(v.modified).cal(v.date).i(0).s("Completed");
			}
			return o;
		});

		// Check out: comment, eol mode, time mode, session, (path, wants contents); result codes follow
		commands.put(42, (c, in) ->
		{
			String comment = in.s();
			in.i();
			int timeMode = in.i();
			in.i();
			int n = in.i();
			long now = System.currentTimeMillis();
			List<Item> taken = new ArrayList<>();
			Out o = ok();
			for (int k = 0; k < n; k++)
			{
				String path = in.s();
				in.bool();
				Item file = repo.liveFile(path);
				Checkout co = file != null ? file.checkout : null;
				Version v = file != null ? file.latest() : null;
				String message = "Completed";
				int rc = 0;
				if (file == null)
				{
					rc = NOT_FOUND;
					message = "File " + path + " not found";
				}
				else if (co != null)
				{
					rc = CHECKED_OUT;
					message = isMine(c, file) ? "You currently have file " + path + " checked out" : "File " + path + " is checked out by " + co.user;
				}
				else
				{
					co = file.checkout = new Checkout();
					co.user = c.user;
					co.date = now;
					co.version = v.number;
					co.comment = comment;
					co.machine = c.socket.getInetAddress().getHostAddress();
				}
				taken.add(rc == 0 ? file : null);
				o.s(v != null ? token(v, timeMode) : "").cal(co != null ? co.date : 0).s(co != null ? co.user : "").i(co != null ? co.version : 0)
					.cal(v != null ? v.modified : 0).cal(v != null ? v.date : 0).i(v != null ? v.number : 0).i(v != null ? v.size : 0).i(rc).s(message);
			}
			c.pendingCheckOut = taken;
			repo.save();
			return o;
		});

		// Check in, part 1: eol mode, session, named values
		commands.put(80, (c, in) ->
		{
			in.i();
			c.checkInSession = in.i();
			return ok();
		});

		// Check in, part 2: keep checked out, comment, (path, unchanged, index)
		commands.put(81, (c, in) ->
		{
			boolean keep = in.bool();
			String comment = in.s();
			int n = in.i();
			long now = System.currentTimeMillis();
			Out o = ok();
			for (int k = 0; k < n; k++)
			{
				String path = in.s();
				boolean unchanged = in.bool();
				int index = in.i();
				Item file = repo.liveFile(path);
				int rc = 0, number = 0;
				String message = "Completed";
				if (file == null)
				{
					rc = NOT_FOUND;
					message = "File " + path + " not found";
				}
				else if (!isMine(c, file))
				{
					rc = NOT_YOURS;
					message = "You do not have file " + path + " checked out";
				}
				else
				{
					Upload upload = unchanged ? null : uploads.remove(c.checkInSession + ":" + index);
					if (!unchanged && upload == null)
					{
						rc = NOT_RECEIVED;
						message = "The contents of " + path + " did not arrive";
					}
					else
					{
						number = unchanged ? file.latest().number : repo.addVersion(file, upload.contents, upload.modified, c.user, comment, now).number;
						if (keep)
							file.checkout.version = number;
						else
							file.checkout = null;
					}
				}
				o.i(index).i(number).cal(now).s(c.user).i(0).i(rc).s(message);
			}
			repo.save();
			return o;
		});

		// Undo check out: paths
		commands.put(43, (c, in) ->
		{
			int n = in.i();
			Out o = ok();
			for (int k = 0; k < n; k++)
			{
				String path = in.s();
				Item file = repo.liveFile(path);
				if (file == null)
					o.cal(0).s("").i(0).i(NOT_FOUND).s("File " + path + " not found");
				else if (!isMine(c, file))
					o.cal(0).s("").i(0).i(NOT_YOURS).s("You do not have file " + path + " checked out");
				else
				{
					file.checkout = null;
					Version v = file.latest();
					o.cal(v.modified).s(v.user).i(v.number).i(0).s("Completed");
				}
			}
			repo.save();
			return o;
		});

		// Before an add: exists, is deleted, type excluded, (unused)
		commands.put(66, (c, in) ->
		{
			int n = in.i();
			Out o = ok();
			for (int k = 0; k < n; k++)
			{
				String path = in.s();
				in.bool();
				Item item = repo.find(path);
				o.bool(item != null).bool(item != null && repo.live(path) == null).bool(false).bool(false);
			}
			return o;
		});

		// Purge deleted items
		commands.put(32, (c, in) ->
		{
			int n = in.i();
			long now = System.currentTimeMillis();
			Out o = ok();
			for (int k = 0; k < n; k++)
			{
				String path = in.s();
				Item item = repo.find(path);
				if (item == null || !item.deleted)
					o.i(NOT_FOUND).s("No deleted item " + path);
				else
				{
					item.parent.children.remove(item.name.toLowerCase());
					Repository.event(item.parent, 0, c.user, now, "Purged " + item.name, "");
					o.i(0).s("Completed");
				}
			}
			repo.save();
			return o;
		});

		// Recover deleted items
		commands.put(7, (c, in) ->
		{
			int n = in.i();
			long now = System.currentTimeMillis();
			Out o = ok();
			for (int k = 0; k < n; k++)
			{
				String path = in.s();
				Item item = repo.find(path);
				if (item == null || !item.deleted || repo.live(Repository.pathOf(item.parent)) == null)
					o.cal(0).i(NOT_FOUND).s("No deleted item " + path);
				else
				{
					item.deleted = false;
					Repository.event(item.parent, 0, c.user, now, "Recovered " + item.name, "");
					o.cal(now).i(0).s("Completed");
				}
			}
			repo.save();
			return o;
		});

		// Add files: comment, eol mode, session, (index, path, file type, keep checked out)
		commands.put(40, (c, in) ->
		{
			String comment = in.s();
			in.i();
			int session = in.i();
			int n = in.i();
			long now = System.currentTimeMillis();
			Out o = ok();
			for (int k = 0; k < n; k++)
			{
				int index = in.i();
				String path = in.s();
				in.i();
				boolean keep = in.bool();
				String[] names = Repository.split(path);
				int cut = path.lastIndexOf('/');
				Item project = names == null || names.length == 0 ? null : repo.live(path.substring(0, cut + 1));
				Upload upload = uploads.remove(session + ":" + index);
				if (project == null || !project.project)
					o.cal(0).i(NOT_FOUND).s("Project of " + path + " not found");
				else if (project.children.containsKey(names[names.length - 1].toLowerCase()))
					o.cal(0).i(EXISTS).s("An item named " + path + " already exists");
				else if (upload == null)
					o.cal(0).i(NOT_RECEIVED).s("The contents of " + path + " did not arrive");
				else
				{
					Item file = repo.create(project, names[names.length - 1], false, c.user, comment, now);
					repo.addVersion(file, upload.contents, upload.modified, c.user, comment, now);
					if (keep)
					{
						file.checkout = new Checkout();
						file.checkout.user = c.user;
						file.checkout.date = now;
						file.checkout.version = 1;
						file.checkout.comment = comment;
						file.checkout.machine = c.socket.getInetAddress().getHostAddress();
					}
					o.cal(now).i(0).s("Completed");
				}
			}
			repo.save();
			return o;
		});

		// Delete files or projects: destroy, paths
		commands.put(5, (c, in) ->
		{
			boolean destroy = in.bool();
			int n = in.i();
			long now = System.currentTimeMillis();
			Out o = ok();
			for (int k = 0; k < n; k++)
			{
				String path = in.s();
				Item item = repo.live(path);
				String holder = item == null ? null : checkedOutBy(item);
				if (item == null)
					o.i(NOT_FOUND).s(path + " not found");
				else if (item == repo.root)
					o.i(FAILED).s("The root project cannot be deleted");
				else if (holder != null)
					o.i(CHECKED_OUT).s(path + " has files checked out by " + holder);
				else
				{
					if (destroy)
						item.parent.children.remove(item.name.toLowerCase());
					else
						item.deleted = true;
					Repository.event(item.parent, 0, c.user, now, (destroy ? "Destroyed " : "Deleted ") + item.name, "");
					o.i(0).s("Completed");
				}
			}
			repo.save();
			return o;
		});

		// File history: path, user ("" = all), from, to; newest first
		commands.put(34, (c, in) ->
		{
			String path = in.s(), user = in.s();
			long from = in.cal(), to = in.cal();
			Item item = repo.live(path);
			if (item == null)
				return error(NOT_FOUND, path + " not found");
			List<Event> rows = new ArrayList<>();
			for (Event e : item.history)
				if ((user.isEmpty() || e.user.equalsIgnoreCase(user)) && e.date >= from && (to <= from || e.date <= to))
					rows.add(0, e);
			Out o = ok().bool(item.latest() != null && item.latest().binary).i(rows.size());
			for (Event e : rows)
				o.i(e.version).s(e.user).cal(e.date).s(e.action).s(e.comment).s(e.label).s(e.labelComment).bool(e.isLabel).bool(false);
			return o;
		});

		// Label: path, label, comment; answers the label's date
		commands.put(33, (c, in) ->
		{
			String path = in.s(), label = in.s(), comment = in.s();
			Item item = repo.live(path);
			if (item == null)
				return error(NOT_FOUND, path + " not found");
			if (label.isBlank())
				return error(FAILED, "A label needs a name");
			long now = System.currentTimeMillis();
			Event e = Repository.event(item, item.latest() != null ? item.latest().number : 0, c.user, now, "Labeled " + label, "");
			e.label = label;
			e.labelComment = comment;
			e.isLabel = true;
			repo.save();
			return ok().cal(now);
		});

		// File properties: type, version, date, size, comment
		commands.put(23, (c, in) ->
		{
			String path = in.s();
			Item file = repo.liveFile(path);
			if (file == null)
				return error(NOT_FOUND, "File " + path + " not found");
			Version v = file.latest();
			return ok().s(v.binary ? "Binary" : "Text").i(v.number).cal(v.date).i(v.size).s(v.comment);
		});

		// Check-outs of a file: (user, project, machine, date, version, comment), count
		commands.put(21, (c, in) ->
		{
			String path = in.s();
			Item file = repo.liveFile(path);
			if (file == null)
				return error(NOT_FOUND, "File " + path + " not found");
			Checkout co = file.checkout;
			if (co == null)
				return ok().i(0).i(0);
			return ok().i(1).s(co.user).s(Repository.pathOf(file.parent)).s(co.machine).cal(co.date).i(co.version).s(co.comment).i(1);
		});

		// Sub-projects of a project, or the project of a file
		commands.put(2, (c, in) -> listing(in.s(), true));

		// Files of a project, or the project of a file
		commands.put(22, (c, in) -> listing(in.s(), false));

		// Decoration status: under source control, checked out by whom (';'-separated)
		commands.put(97, (c, in) ->
		{
			int n = in.i();
			Out o = ok();
			for (int k = 0; k < n; k++)
			{
				Item file = repo.liveFile(in.s());
				Checkout co = file != null ? file.checkout : null;
				o.bool(file != null).s(co != null ? co.user : "");
			}
			return o;
		});

		// Transfer connection, upload: zip, (unused), request id, (file id, length, date); the
		// contents follow; answers (ok, message) per file
		commands.put(64, (c, in) ->
		{
			boolean zip = in.bool();
			in.bool();
			int request = in.i();
			int n = in.i();
			int[] ids = new int[n], lengths = new int[n];
			long[] dates = new long[n];
			long total = 0;
			for (int k = 0; k < n; k++)
			{
				ids[k] = in.i();
				lengths[k] = in.i();
				dates[k] = in.cal();
				total += lengths[k];
			}
			byte[] data = c.receiveStream();
			if (zip)
				data = unzip(data);
			Out o = new Out();
			for (int k = 0, off = 0; k < n; off += lengths[k++])
			{
				if (data.length != total)
					o.bool(false).s("Received " + data.length + " bytes of " + total);
				else
				{
					byte[] contents = new byte[lengths[k]];
					System.arraycopy(data, off, contents, 0, lengths[k]);
					uploads.put(request + ":" + ids[k], new Upload(contents, dates[k]));
					o.bool(true).s("Completed");
				}
			}
			c.send(o);
			return null;
		});

		// Transfer connection, download: zip, (unused), request id, (file id, token); sends the
		// contents, then the dates to stamp
		commands.put(65, (c, in) ->
		{
			boolean zip = in.bool();
			in.bool();
			in.i();
			int n = in.i();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			Out dates = new Out();
			for (int k = 0; k < n; k++)
			{
				in.i();
				String[] token = in.s().split(":");
				if (!token[0].matches("[0-9a-f]{32}"))
					throw new IllegalArgumentException("unknown token");
				data.write(repo.read(token[0]));
				dates.cal(Long.parseLong(token[1]));
			}
			c.sendStream(zip ? zip(data.toByteArray()) : data.toByteArray());
			c.send(dates);
			return null;
		});
	}

	// Check out, second packet: one result code per file; a file whose code is not 0 is released.
	private void checkOutResults(Connection c, In in) throws IOException
	{
		List<Item> taken = c.pendingCheckOut;
		c.pendingCheckOut = null;
		for (Item file : taken)
			if (in.b.remaining() >= 4 && in.i() != 0 && file != null)
				file.checkout = null;
		repo.save();
	}

	private Out listing(String path, boolean projects) throws IOException
	{
		Item item = repo.live(path);
		if (item == null)
			return error(NOT_FOUND, path + " not found");
		List<String> names = new ArrayList<>();
		if (!item.project)
			names.add(Repository.pathOf(item.parent));
		else
			for (Item child : item.children.values())
				if (!child.deleted && child.project == projects)
					names.add(projects ? Repository.pathOf(child) : child.name);
		Out o = ok().i(names.size());
		for (String name : names)
			o.s(name);
		return o;
	}

	static final class Node
	{
		final Item item;
		int firstSub = -1, firstFile = -1, next = -1;

		Node(Item item)
		{
			this.item = item;
		}
	}

	// Lists a project and the items below it, each entry linked to its first sub-project, first
	// file and next sibling by index.
	private static int flatten(List<Node> nodes, Item item, int depth, boolean files, boolean filesBelow)
	{
		Node node = new Node(item);
		int index = nodes.size();
		nodes.add(node);
		for (boolean projects : new boolean[] { true, false })
		{
			int last = -1;
			for (Item child : item.children.values())
			{
				if (child.deleted || child.project != projects || (projects ? depth == 0 : !files))
					continue;
				int at = flatten(nodes, child, depth - 1, filesBelow, filesBelow);
				if (last >= 0)
					nodes.get(last).next = at;
				else if (projects)
					node.firstSub = at;
				else
					node.firstFile = at;
				last = at;
			}
		}
		return index;
	}

	private static Version version(Item file, int number)
	{
		return number >= 1 && number <= file.versions.size() ? file.versions.get(number - 1) : null;
	}

	private static boolean isMine(Connection c, Item file)
	{
		return file.checkout != null && file.checkout.user.equalsIgnoreCase(c.user);
	}

	// The user who has the file, or a file below the project, checked out; null if none.
	private static String checkedOutBy(Item item)
	{
		if (item.checkout != null)
			return item.checkout.user;
		for (Item child : item.children.values())
			if (!child.deleted && checkedOutBy(child) != null)
				return checkedOutBy(child);
		return null;
	}

	// Time mode 2 stamps the check-in date on the local file, the others its modification date.
	private static String token(Version v, int timeMode)
	{
		return v.md5 + ":" + (timeMode == 2 ? v.date : v.modified);
	}

	// One archive entry holding all the bytes, as the library's transfer classes read and write it.
	static byte[] zip(byte[] data) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			zip.putNextEntry(new ZipEntry("batch"));
			zip.write(data);
		}
		return bytes.toByteArray();
	}

	static byte[] unzip(byte[] data) throws IOException
	{
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data)))
		{
			return zip.getNextEntry() == null ? new byte[0] : zip.readAllBytes();
		}
	}
}
