// Stand-in for the Worldgroup BBS web server's audit trail pages, which can't be had here.
// It pages and searches a real audit file as ../shared/audit-protocol.md sets out, and serves
// the launch descriptor /audit.jnlp, the applet's jar and /unauth.html.
//
//   java stubs/AuditServer.java PORT FILE [--closed]
//
// FILE holds one record a line: the summary, a tab, the detail. It is read anew for each request.
// With --closed every /audit/ request is refused, as for a visitor without audit access.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AuditServer
{
	static final int PAGE = 10;

	private final HttpServer server;
	private final Path file;
	private final boolean closed;

	public AuditServer(int port, Path file, boolean closed) throws IOException
	{
		this.file = file;
		this.closed = closed;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/audit/", ex -> send(ex, "text/html", auditPage(ex.getRequestURI().getRawQuery())));
		server.createContext("/audit.jnlp", ex -> send(ex, "application/x-java-jnlp-file", descriptor()));
		server.createContext("/unauth.html", ex -> send(ex, "text/html",
			"<html><body><h1>Audit Trail</h1><p>The audit trail is not available to this visitor.</p></body></html>"));
		server.createContext("/audittrail.jar", this::sendJar);
		server.start();
	}

	public String address()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop()
	{
		server.stop(0);
	}

	private String descriptor()
	{
		String base = address();
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<jnlp spec=\"1.0+\" codebase=\"" + base + "\" href=\"audit.jnlp\">\n"
			+ "  <information><title>Audit Trail</title><vendor>Sample Systems, Inc.</vendor></information>\n"
			+ "  <resources><j2se version=\"1.7+\"/><jar href=\"audittrail.jar\" main=\"true\"/></resources>\n"
			+ "  <applet-desc name=\"Audit Trail\" main-class=\"AuditTrail\" documentbase=\"" + base
			+ "\" width=\"640\" height=\"420\">\n"
			+ "    <param name=\"summary\" value=\"000080\"/>\n"
			+ "    <param name=\"channel\" value=\"B00000\"/>\n"
			+ "    <param name=\"message\" value=\"006000\"/>\n"
			+ "    <param name=\"background\" value=\"FFFFE8\"/>\n"
			+ "    <param name=\"unauthpage\" value=\"" + base + "unauth.html\"/>\n"
			+ "  </applet-desc>\n</jnlp>\n";
	}

	// One page of records, or the refusal.
	private String auditPage(String query) throws IOException
	{
		if (closed)
			return "<html><body><b><em>Not available.</em></b></body></html>";

		Map<String, String> q = new LinkedHashMap<>();
		for (String pair : (query == null ? "" : query).split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String mode = q.isEmpty() ? "" : q.keySet().iterator().next();
		long pos = q.isEmpty() ? 0 : number(q.get(mode));
		String search = q.get("search");

		List<String[]> recs = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
			if (!line.isBlank())
				recs.add(line.split("\t", 2));
		int n = recs.size();

		long first;
		String meta = "";
		if (mode.equals("top"))
			first = 1;
		else if (mode.equals("bottom"))
			first = Math.max(n - PAGE + 1, 1);
		else if (mode.equals("before"))
			first = Math.max(pos - PAGE, 1);
		else if (mode.equals("after") && search != null)
		{
			long limit = q.containsKey("before") ? Math.min(number(q.get("before")), n + 1) : n + 1;
			first = -1;
			for (long r = Math.max(pos + 1, 1); r < limit && first < 0; r++)
				for (String part : recs.get((int) r - 1))
					if (part.toLowerCase().contains(search.toLowerCase()))
						first = r;
			meta = first < 0 ? "<meta name=\"found\" content=\"no\">\n"
				: "<meta name=\"found\" content=\"yes\">\n<meta name=\"afterstart\" content=\"" + (first - pos) + "\">\n";
		}
		else if (mode.equals("after"))
			first = pos + 1;
		else if (mode.equals("ahead"))
		{
			first = pos + number(search);
			meta = "<meta name=\"afterstart\" content=\"" + number(search) + "\">\n";
		}
		else if (mode.equals("back"))
		{
			first = pos - number(search);
			meta = "<meta name=\"beforestart\" content=\"" + number(search) + "\">\n";
		}
		else
			first = -1;

		long last = mode.equals("before") ? Math.min(pos - 1, n) : Math.min(first + PAGE - 1, n);
		StringBuilder page = new StringBuilder("<html><head><title>Audit Trail</title>\n");
		page.append("<meta name=\"nrecs\" content=\"").append(n).append("\">\n").append(meta).append("</head><body>\n");
		if (first >= 1 && first <= last)
		{
			page.append("<a href=\"?before=").append(first).append("\">Earlier</a>\n");
			page.append("<a href=\"?after=").append(last).append("\">Later</a>\n<ul>\n");
			for (long r = first; r <= last; r++)
			{
				String[] rec = recs.get((int) r - 1);
				page.append("<li>").append(rec[0]).append("<br>").append(rec.length > 1 ? rec[1] : "")
					.append('|').append(r).append('\n');
			}
			page.append("</ul>\n");
		}
		return page.append("</body></html>\n").toString();
	}

	private static long number(String s)
	{
		try
		{
			return Long.parseLong(s);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private static void send(HttpExchange ex, String type, String body) throws IOException
	{
		send(ex, type, body.getBytes(StandardCharsets.UTF_8));
	}

	// Answers HEAD as well as GET, so that IcedTea-Web can check a file before it fetches it.
	private static void send(HttpExchange ex, String type, byte[] body) throws IOException
	{
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, head ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			if (!head)
				out.write(body);
		}
	}

	// The applet's jar, as built by mvn package, with its date, so that a rebuilt jar is fetched anew.
	private void sendJar(HttpExchange ex) throws IOException
	{
		File jar = new File("target/audittrail.jar");
		if (!jar.isFile())
		{
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
			.format(Instant.ofEpochMilli(jar.lastModified()).atZone(ZoneOffset.UTC)));
		send(ex, "application/java-archive", Files.readAllBytes(jar.toPath()));
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 2)
		{
			System.err.println("usage: java stubs/AuditServer.java PORT FILE [--closed]");
			System.exit(2);
		}
		AuditServer s = new AuditServer(Integer.parseInt(args[0]), Path.of(args[1]),
			args.length > 2 && args[2].equals("--closed"));
		System.out.println("Audit trail stand-in at " + s.address() + "audit.jnlp");
	}
}
