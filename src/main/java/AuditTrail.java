import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Applet that shows an audit trail fetched by AuditCache, with a scrollbar, a search box and a
 * status line. If init fails, deadInTheWater is set and start and stop do nothing.
 */
public class AuditTrail extends Applet
{

	private TextCanvas    auditText;
	private URL           urlBase;
	private TextField     statusArea;
	private TextField     searchField;
	private Button        searchButton;
	private Scrollbar     scroller;
	private Graphics      auditGraphics;
	private FontMetrics   auditMetrics;
	private AuditCache    ac;
	/**
	 * Set when init cannot finish. Once set, ac and the controls may be null, so start and stop
	 * return at once.
	 */
	private boolean       deadInTheWater;
	private URL           unauthUrl;
	private int           m_lastScroll = -1;


	// parameter info and applet info tables

	private String paramInfo[][] = {
		{ "summary",    "color", "summary info color (RGB, in hex)"         },
		{ "channel",    "color", "channel info color (RGB, in hex)"         },
		{ "message",    "color", "message info color (RGB, in hex)"         },
		{ "background", "color", "applet background color (RGB, in hex)"    },
		{ "unauthpage", "url",   "page to redirect to when unauthorized"    }
	};

	private String  appletInfo
		= "Worldgroup ActiveHTML Audit Trail, copyright 1997 by " +
														"Sample Systems, Inc.";



	// Applet interface methods:

	/**
	 * Initialize.
	 */

	public void init()
	{

		int		summary, channel, message, background;
		String	unauthPage;

		try
		{

			// set up variables
			urlBase = new URL(getDocumentBase(), "/audit/");

			// Each colour is -1 when the parameter is missing or malformed, and -1 means use the
			// default.
			summary    = getColorParam("summary");
			channel    = getColorParam("channel");
			message    = getColorParam("message");
			background = getColorParam("background");
			unauthPage = getParameter("unauthpage");

			// A missing or empty unauthpage leaves unauthUrl null, so ShowUnauthPage then does
			// nothing.
			if ((unauthPage == null) || (unauthPage.length() == 0))
			{
				unauthUrl = null;
			}
			else
			{
				try
				{
					// No base URL is used here, so a relative value throws and the applet stays
					// disabled.
					unauthUrl = new URL(unauthPage);
				}
				catch (MalformedURLException e)
				{
					deadInTheWater = true;
					getAppletContext().showStatus("No unauthorized page parameter.");
					return;
				}
			}

			// create controls as we need them

			auditText = new TextCanvas(summary, channel, message);
			statusArea = new TextField();
			statusArea.setEditable(false);
			statusArea.disable();
			scroller = new Scrollbar(Scrollbar.VERTICAL);
			searchField = new TextField();
			searchButton = new Button("Search");

			// if colors given in html, parse them and use them

			if (background >= 0)
			{
				// The low 24 bits are RGB, so 0xFF8000 gives red 255, green 128, blue 0.
				Color bgcolor = new Color(background);
				auditText.setBackground(bgcolor);
			}

			statusArea.setBackground(Color.lightGray);

			// put controls into layout

			GridBagLayout    gbLayout = new GridBagLayout();
	    	setLayout(gbLayout);

			GridBagConstraints      gbConstraints = new GridBagConstraints();

			// The audit text row takes all spare height (weighty 1) and spans the full width.
			gbConstraints.anchor = GridBagConstraints.NORTHWEST;
			gbConstraints.fill = GridBagConstraints.BOTH;
			gbConstraints.weighty = 1.0;
			gbConstraints.weightx = 2.0;
			gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
			gbConstraints.gridx = 0;

			gbLayout.setConstraints(auditText, gbConstraints);
			// The scrollbar sits inside the canvas's own BorderLayout, not in the applet's grid.
			auditText.add("East", scroller);
			add(auditText);

			gbConstraints.weighty = 0.0;
			gbConstraints.anchor = GridBagConstraints.WEST;
			gbConstraints.fill = GridBagConstraints.HORIZONTAL;
			// RELATIVE leaves the last cell of this row for the search button.
			gbConstraints.gridwidth = GridBagConstraints.RELATIVE;
			gbConstraints.weightx = 1.0;
			gbConstraints.gridx = 0;

			gbLayout.setConstraints(searchField, gbConstraints);
			add(searchField);

			gbConstraints.anchor = GridBagConstraints.EAST;
			gbConstraints.fill = GridBagConstraints.NONE;
			gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
			// With no fill and no weight the button keeps its preferred size, and the field takes
			// the extra width.
			gbConstraints.weightx = 0;
			gbConstraints.gridx = 1;

			gbLayout.setConstraints(searchButton, gbConstraints);
			add(searchButton);

			gbConstraints.anchor = GridBagConstraints.SOUTH;
			gbConstraints.fill = GridBagConstraints.HORIZONTAL;
			gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
			// REMAINDER in both directions makes the status line the final row.
			gbConstraints.gridheight = GridBagConstraints.REMAINDER;
			gbConstraints.gridx = 0;
			gbConstraints.weightx = 3.0;

			gbLayout.setConstraints(statusArea, gbConstraints);
			add(statusArea);

			// create audit cache
			ac = new AuditCache(urlBase, statusArea);

			// Layout and show come before getGraphics, because the canvas needs a peer to give a
			// graphics context. visibleLines depends on auditMetrics.
			validate();
			show();

			auditGraphics = auditText.getGraphics();
			auditMetrics = auditGraphics.getFontMetrics();

			/* display initial text */

			statusArea.setText("Initializing...");
		}
		catch (MalformedURLException e)
		{
			System.out.println(e);
			deadInTheWater = true;
			return;
		}
	}

	/**
	 * Called after being initialized, and to restart after a stop.
	 */

	public void start()
	{
		if (deadInTheWater)
			return;

		/* call superclass method */

		super.start();

        /* tell audit cache it is ok to start fetching blocks */
        ac.start();

		/* tell audit cache how many lines our text canvas can show at once */
		ac.setVisibleLines(visibleLines());

		/* give scrollbar useful values */
		scroller.setValues(0, visibleLines(),
			0, ac.getRecsInFile());

		/* request a repaint */

		repaint();

		/* display initial text */
		try
		{
			// The trail opens at its end.
			redisplay("bottom", -1);
		}
		catch (UnauthException e)
		{
            // Stop fetching before leaving the page.
            stop();
			ShowUnauthPage();
            return;
		}
	}


	/**
	 * Called to temporarily stop the applet, and to kill it
	 * permanently.
	 */

	public void stop()
	{
		if (deadInTheWater)
			return;

		/* tell audit cache to stop fetching audit blocks */
		if (ac != null)
			ac.stop();

		/* call superclass method */

		super.stop();
	}



	/**
	 * Standard handler for keyboard and mouse events and messages
	 * other than action events and button actions.
	 */
///////////////////////////////////////////////////////////////
public boolean handleEvent(Event e)
{
	if (e.target == searchField)
	{
		String strval = searchField.getText() ;

		// Caps the search text at 50 characters on every event aimed at the field, and highlights
		// the last character kept.
		if (strval.length() > 50)
		{
			searchField.setText(strval.substring(0, 50)) ;
			searchField.select(49, 50) ;
		}
	}

	// Scrollbar events and special keys are not action events, so they are sent to action
	// directly.
	if (e.target == scroller || e.id == Event.KEY_ACTION)
		return action (e, e.arg);
	else
		return super.handleEvent (e);
}///////////////////////////////////////////////////////////////

	/**
	 * Handler for scrollbar, search button and key events.
	 */
///////////////////////////////////////////////////////////////
public boolean action(Event event, Object arg)
{
	// An empty command means no redisplay, and the event goes on to super.action.
	String command = new String("");
	long   position = -1;
	boolean  redisplayed = false;

	if (event.target == scroller)
	{
		// A negative beforeVal or afterVal means there is no data on that side.
		if (event.id == Event.SCROLL_PAGE_UP &&
			ac.getBeforeVal() >= 0)  // only true if there's data before us
		{
			// if beforeVal is at 0, no data before us
			if (ac.getBeforeVal() >= 0)
			{
				command = "before";
				position = ac.getBeforeVal();
			}
		}
		else if (event.id == Event.SCROLL_PAGE_DOWN && 
			ac.getAfterVal() >= 0)  // only true if there's data after us
		{
			// if afterVal is at end, no data after us
			if (ac.getAfterVal() >= 0 )
			{
				command = "after";
				position = ac.getAfterVal();
			}
		}
		else if (event.id == Event.SCROLL_LINE_DOWN &&
			ac.getBeforeVal() >= 0)  // only true if there's data before us
		{
			// if beforeVal is at 0, no data before us
			if (ac.getBeforeVal() >= 0)
			{
				// Line steps use the opposite boundary from page steps. Line down asks for "after"
				// beforeVal, and line up asks for "before" afterVal.
				command = "after";
				position = ac.getBeforeVal();
			}
		}
		else if (event.id == Event.SCROLL_LINE_UP && 
			ac.getAfterVal() >= 0)  // only true if there's data after us
		{
			// if afterVal is at end, no data after us
			if (ac.getAfterVal() >= 0 )
			{
				command = "before";
				position = ac.getAfterVal();
			}
		}
		else if (event.id == Event.SCROLL_ABSOLUTE)
		{
			statusArea.setText("Please wait...");
			// Disabled while the jump is resolved. It is re-enabled on every exit from this
			// branch, including the unauthorized one.
			scroller.disable();

			/* scrollbar value: 0 is top of file, record at max value is
				bottom of screen */

			int scrollVal = scroller.getValue();
			// Saved so that a failed jump leaves the view where it was.
			long oldBeforeVal = ac.getBeforeVal();
			long oldAfterVal = ac.getAfterVal();
			int oldPosInFile = ac.getPosInFile();

			if (scrollVal == 0)
			{
				command = "top";
				position = -1;
			}
			else
			{
				/* if record max value is in cache, redisplay,
					else fetch blocks */

				long foundPos = ac.trackDownIndex(scrollVal);

				if (foundPos >= 0)
				{
					// Fetch the block before foundPos so its predecessor becomes known, then check
					// again.
					if (!ac.knowPreceder(foundPos))
					{
						/* hunt down a predecessor and render to screen */

						try
						{
							ac.getBlock(urlBase, "before", foundPos);
						}
						catch (UnauthException e)
						{
							scroller.enable();
							stop();
							ShowUnauthPage();
							return false;
						}
					}

					if (!ac.knowPreceder(foundPos))
					{
						foundPos = -1;
					}

					command = "after";
					// The request is keyed on the predecessor of foundPos. If foundPos was reset
					// to -1 above, this value is replaced below.
					position = ac.preceder(foundPos);
				}

				if (foundPos < 0)
				{
					// Put back the position the lookup may have moved.
					ac.setBeforeVal(oldBeforeVal);
					ac.setAfterVal(oldAfterVal);
					ac.setPosInFile(oldPosInFile);
					command = "";
					position = -1;
				}
			}

			scroller.enable();

		}
		else
		{
			command = "";
			position = -1;
		}

		m_lastScroll = -1;
	}
	else if (event.target == searchButton)
	{
		/* search requested */
		command = "search";
		position = -1;
	}
	else if (event.id == Event.KEY_ACTION)
	{
		switch (event.key)
		{
		case Event.HOME:
			command = "top";
			position = -1;
			break;
		case Event.END:
			command = "bottom";
			position = -1;
			break;
		case Event.PGUP:
			/* if we have data before the beginning point, go up */

			if (ac.getBeforeVal() > auditText.entriesPerScreen())
			{
				command = "before";
				position = ac.getBeforeVal();
			}
			else
			{
				command = "top";
				position = -1;
			}
			break;
		case Event.PGDN:
			/* if we have data after the beginning point, go down */

			if (ac.getAfterVal() >= 0 &&
				ac.getAfterVal() <
					(ac.recsInFile() - auditText.entriesPerScreen()))
			{
				command = "after";
				position = ac.getAfterVal();
			}
			else
			{
				command = "bottom";
				position = -1;
			}
			break;
		case Event.UP:
			/* if we have data before the beginning point, go up */

			if (ac.getAfterVal() > auditText.entriesPerScreen())
			{
				command = "before";
				position = ac.getAfterVal();
			}
			break;
		case Event.DOWN:
			/* if we have data after the beginning point, go down */

			if (ac.getBeforeVal() >= 0 &&
				ac.getAfterVal() < ac.recsInFile())
			{
				command = "after";
				position = ac.getBeforeVal();
			}
			break;
		default:
			command = "";
			position = -1;
		}
	}
	else if (event.id == Event.KEY_PRESS)
	{
		/* plain key presses trigger no redisplay */
		switch (event.key)
		{
		default:
			command = "";
			position = -1;
		}
	}
	else
	{
		/* let the base class deal with this */
		command = new String("");
		position = -1;
		// False lets the enclosing container see the event.
		return false;
	}

	/* redisplay */
	if (command.length() > 0)
	{
		try
		{
			// No scroll events are taken while the fetch runs; the scrollbar is re-enabled on both
			// paths.
			scroller.disable();
			redisplay(command, position);
			scroller.enable();
			redisplayed = true;
		}
		catch (UnauthException e)
		{
			scroller.enable();
			stop();
			ShowUnauthPage();
			return false;
		}
	}

	if (!redisplayed)
	{
		return super.action(event, arg);
	}
	else
	{
		return true;
	}
}///////////////////////////////////////////////////////////////

       

	private void redisplay(String command, long position)
		throws UnauthException
	{
		// This is a reference comparison, so it matches only the same interned "search" literal
		// that action passes.
		if (command == "search")
		{
			statusArea.setText("Searching...");

			// The search text has already been capped at 50 characters by handleEvent.
			if (ac.browseAudit(urlBase, command, position, searchField.getText()))
				statusArea.setText("Search succeeded.");
			else
				statusArea.setText("No more matches found.");
		}
		else
		{
			statusArea.setText("Retrieving data...");
			ac.browseAudit(urlBase, command, position);
			statusArea.setText("");
		}

		// The start index lets the canvas scroll its old pixels instead of redrawing everything.
		auditText.setText(ac.getAuditText(),
			ac.indexOfPos(ac.getBeforeVal()));

		// A negative index leaves the previous position in place.
		if (ac.indexOfPos(ac.getBeforeVal()) >= 0)
			ac.setPosInFile(ac.indexOfPos(ac.getBeforeVal()));

		/* update scrollbar on bottom */
		scroller.setValues(ac.getPosInFile(), visibleLines(),
			0, ac.getRecsInFile());
	}



	/**
	 * Calculate the number of lines we can see on our screen.
	 */

	private int visibleLines()
	{

		int	lines;
		int	lineHeight;
		int	viewHeight;
                                                             

		// assume ten lines if we don't know

		lines  = 10;
		// Needs auditMetrics, so this can only run after init has completed.
		lineHeight = auditMetrics.getHeight();
		viewHeight = auditText.size().height;
                                                             

		// calculate lines if we do know

		if (lineHeight > 0)
		{
			// Each entry takes three lines, so 300 px at 15 px per line gives 6 entries. There is
			// always at least 1.
			lines = Math.max(viewHeight / lineHeight / 3, 1);
		}
                                                             

		// update audit cache visible lines

		ac.setVisibleLines(lines);
                                                             

		// done

		return(lines);
	}



	/**
	 * Return a parameter as a color value.
	 */

	private int getColorParam(String name)
	{

		int	color;
		String	param;

		// assume no color given

		color = -1;


		// get parameter, if non-null do work

		param = getParameter(name);

		if (param != null)
		{

			// hex triplet with leading "#" given?

			if ((param.length() == 7) && (param.substring(0, 1).equals("#")))
				param = param.substring(1);

			// hex triplet given as six digit number

			if (param.length() == 6)
			{
				try
				{
					color = Integer.parseInt(param, 16);
				}
				catch (NumberFormatException e)
				{
					color = -1;
				}
			}
		}

		// done

		return(color);
	}



	/**
	 * Return information about the applet.
	 */

	public String getAppletInfo()
	{
                                                             
		return(appletInfo);
	}



	/**
	 * Return a list of the parameters we can take.
	 */

	public String[][] getParameterInfo()
	{
                                                             
		return(paramInfo);
	}


	/**
	 * "_top" replaces the whole browser window rather than one frame.
	 */
	private void ShowUnauthPage()
	{
		if (unauthUrl != null)
		{
			getAppletContext().showDocument(unauthUrl, "_top");
		}
	}

}
