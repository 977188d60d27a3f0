/*
 * Tests the audit trail applet by running it in a window against a local audit server, with
 * records written to a temporary file. Each test first calls start, which writes the trail, starts
 * the server and reads the applet parameters from its launch descriptor. It then hosts the applet
 * through one proxy that serves as both AppletStub and AppletContext, and calls init and start.
 * Tests send synthetic AWT events straight to handleEvent and read private fields by reflection to
 * see which records the canvas shows. The @After method stops the applet, closes the window and
 * stops the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;

// Drives the applet as its host does, against the server stand-in, over a trail of 40 records
// in which only records 17 and 31 hold "95% full": a search for it must be URL-encoded to reach
// any server, the stand-in's too.
public class AuditTrailTest
{
	/**
	 * Filled from the descriptor's param elements; the host proxy answers getParameter from this
	 * map, so the applet and the assertions see the same values.
	 */
	private final Map<String, String> params = new HashMap<>();
	/**
	 * Every URL the applet passes to showDocument, in call order.
	 */
	private final List<URL> shown = new ArrayList<>();
	private Path trail;
	private AuditServer server;
	private Frame frame;
	private AuditTrail applet;
	private Scrollbar scroller;
	/**
	 * Records on one page, read from the scrollbar once start returns; expected record numbers are
	 * derived from it, so a visible of 10 puts records 31 to 40 on the first screen.
	 */
	private int visible;

	@After
	public void close()
	{
		applet.stop();
		frame.dispose();
		server.stop();
	}

	private void start(boolean closed) throws Exception
	{
		trail = Files.createTempFile("audit", ".txt");
		for (int r = 1; r <= 40; r++)
			append(String.format("Record %02d logged on (Chan %02d)\t%s", r, r % 8,
				r == 17 || r == 31 ? "disk 95% full" : "session " + r));
		// Port 0 lets the system choose a free port, and address() reports the port it chose.
		server = new AuditServer(0, trail, closed);
		URL base = new URL(server.address());
		// Takes the name and value of each param element, so that "background" maps to "FFFFE8".
		Matcher m = Pattern.compile("<param name=\"(\\w+)\" value=\"([^\"]*)\"/>").matcher(
			new String(new URL(base, "audit.jnlp").openStream().readAllBytes(), StandardCharsets.UTF_8));
		while (m.find())
			params.put(m.group(1), m.group(2));
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, args) -> {
				switch (method.getName())
				{
				case "getDocumentBase": case "getCodeBase": return base;
				case "getParameter": return params.get(args[0]);
				// The context is the proxy itself, so showDocument calls made through the context
				// are recorded in shown.
				case "getAppletContext": return proxy;
				case "isActive": return true;
				case "showDocument": shown.add((URL) args[0]); return null;
				default: return null;
				}
			});
		frame = new Frame("Audit Trail");
		applet = new AuditTrail();
		// The stub is set before init and start, as an applet host would do.
		applet.setStub((AppletStub) host);
		frame.add(applet);
		frame.setSize(640, 420);
		frame.setVisible(true);
		applet.init();
		applet.start();
		scroller = (Scrollbar) field(applet, "scroller");
		visible = scroller.getVisibleAmount();
	}

	private void append(String record) throws Exception
	{
		Files.writeString(trail, record + "\n", StandardOpenOption.APPEND);
	}

	private static Object field(Object o, String name) throws Exception
	{
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	// The record numbers on screen, as the canvas was given them.
	private List<Integer> shownRecords() throws Exception
	{
		List<Integer> recs = new ArrayList<>();
		// Reads the text held in the canvas's m_text field; "Record 05" parses as 5.
		Matcher m = Pattern.compile("Record (\\d+)").matcher((String) field(field(applet, "auditText"), "m_text"));
		while (m.find())
			recs.add(Integer.parseInt(m.group(1)));
		return recs;
	}

	private int first() throws Exception
	{
		return shownRecords().get(0);
	}

	private String status() throws Exception
	{
		return ((TextField) field(applet, "statusArea")).getText();
	}

	private void key(int key)
	{
		// The event goes straight to handleEvent on the test thread, not through the AWT event
		// queue.
		applet.handleEvent(new Event(applet, 0, Event.KEY_ACTION, 0, 0, key, 0));
	}

	private void scroll(int id, int value)
	{
		// The value is set on the scrollbar first, as a drag would leave it, and the event carries
		// the same value.
		scroller.setValue(value);
		applet.handleEvent(new Event(scroller, id, value));
	}

	private void search(String text) throws Exception
	{
		((TextField) field(applet, "searchField")).setText(text);
		applet.handleEvent(new Event(field(applet, "searchButton"), Event.ACTION_EVENT, "Search"));
	}

	@Test
	public void startShowsTheLastRecords() throws Exception
	{
		start(false);
		assertEquals(frame.getWidth() - frame.getInsets().left - frame.getInsets().right, applet.getWidth());
		assertTrue(visible > 2);
		// The first screen ends on the last record, so it starts at 41 - visible.
		assertEquals(41 - visible, first());
		assertEquals(40, (int) shownRecords().get(visible - 1));
		assertEquals("", status());
		assertEquals(40, scroller.getMaximum());
		assertEquals(40 - visible, scroller.getValue());
		assertEquals(new Color(Integer.parseInt(params.get("background"), 16)),
			((Component) field(applet, "auditText")).getBackground());
	}

	@Test
	public void keysMoveThePage() throws Exception
	{
		start(false);
		key(Event.HOME);
		assertEquals(1, first());
		key(Event.DOWN);
		assertEquals(2, first());
		key(Event.PGUP);
		assertEquals(1, first());
		key(Event.PGDN);
		// From the top, one page down moves the first record from 1 to 1 + visible.
		assertEquals(1 + visible, first());
		key(Event.DOWN);
		key(Event.UP);
		assertEquals(1 + visible, first());
		key(Event.PGUP);
		assertEquals(1, first());
		key(Event.END);
		assertEquals(41 - visible, first());
		// At the last page, neither DOWN nor PGDN moves past record 40.
		key(Event.DOWN);
		assertEquals(41 - visible, first());
		key(Event.PGDN);
		assertEquals(41 - visible, first());
	}

	@Test
	public void scrollbarMovesThePage() throws Exception
	{
		start(false);
		scroll(Event.SCROLL_ABSOLUTE, 0);
		assertEquals(1, first());
		scroll(Event.SCROLL_ABSOLUTE, 12);   // not fetched yet, nearest the top page: ahead from it
		assertEquals(13, first());
		scroll(Event.SCROLL_ABSOLUTE, 27);   // nearest the last page: back from it
		assertEquals(28, first());
		scroll(Event.SCROLL_LINE_DOWN, 28);
		assertEquals(29, first());
		scroll(Event.SCROLL_LINE_UP, 27);
		assertEquals(28, first());
		scroll(Event.SCROLL_PAGE_DOWN, 27 + visible);
		assertEquals(28 + visible, first());
		scroll(Event.SCROLL_PAGE_UP, 27);
		assertEquals(28, first());
		scroll(Event.SCROLL_ABSOLUTE, scroller.getMaximum() - scroller.getVisibleAmount());
		assertEquals(41 - visible, first());
		assertEquals(40, (int) shownRecords().get(visible - 1));
	}

	@Test
	public void searchFindsEachMatchInTurn() throws Exception
	{
		start(false);
		key(Event.HOME);
		search("95% full");
		assertEquals("Search succeeded.", status());
		assertEquals(17, first());
		key(Event.UP);   // a search answer starts after a gap: the record before it is fetched
		assertEquals(16, first());
		key(Event.DOWN);
		search("95% full");
		assertEquals(31, first());
		// There is no match after record 31, so the third search fails and the page stays where it
		// was.
		search("95% full");
		assertEquals("No more matches found.", status());
		assertEquals(31, first());

		key(Event.HOME);
		search("no such words");
		// A failed search leaves the page at record 1, so DOWN then shows record 2.
		assertEquals("No more matches found.", status());
		key(Event.DOWN);
		assertEquals(2, first());

		TextField field = (TextField) field(applet, "searchField");
		field.setText("x".repeat(60));
		applet.handleEvent(new Event(field, Event.KEY_PRESS, null));
		// A key press in the search field cuts the 60 characters down to 50.
		assertEquals(50, field.getText().length());
	}

	@Test
	public void refusalStopsTheAppletAndShowsTheUnauthPage() throws Exception
	{
		start(true);
		// A refusal at start leads to exactly one showDocument call, for the unauthpage URL.
		assertEquals(List.of(new URL(params.get("unauthpage"))), shown);
		assertNull(field(field(applet, "ac"), "killme"));
	}

	@Test
	public void refusalWhileBrowsingStopsTheAppletAndShowsTheUnauthPage() throws Exception
	{
		start(false);
		int port = new URL(server.address()).getPort();
		server.stop();
		// The new server reuses the old port, so the applet's base URL now reaches a server that
		// refuses every request.
		server = new AuditServer(port, trail, true);
		URL unauth = new URL(params.get("unauthpage"));
		scroll(Event.SCROLL_ABSOLUTE, 30);   // record 31 came with the last page, the one before it did not
		assertEquals(List.of(unauth), shown);
		assertTrue(scroller.isEnabled());
		assertNull(field(field(applet, "ac"), "killme"));
		key(Event.HOME);
		// Each later refused fetch shows the page again, so HOME adds a second entry.
		assertEquals(List.of(unauth, unauth), shown);
		assertTrue(scroller.isEnabled());
	}

	@Test
	public void refreshKeepsTheRecordCountCurrent() throws Exception
	{
		start(false);
		// The record is added while the applet runs; the loop waits up to 80 × 500 ms = 40 s for
		// the cache to count it.
		append("Record 41 logged on (Chan 01)\tsession 41");
		AuditCache ac = (AuditCache) field(applet, "ac");
		for (int i = 0; i < 80 && ac.getRecsInFile() < 41; i++)
			Thread.sleep(500);
		key(Event.END);
		assertEquals(41, (int) shownRecords().get(visible - 1));
	}
}
