/*
 * Draws newline-separated text in a panel where each entry takes three lines. setText stores the
 * text and the entry index now at the top, then draws at once. showText compares that index with
 * the one last drawn. If the shift is smaller than the screen, it moves the existing pixels and
 * draws only the exposed lines; otherwise it clears and redraws everything. A trailing "(Chan",
 * "(Console" or "(Cleanup" tag is split off each line and drawn in the channel color at a fixed x
 * offset.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;

//
// Canvas to handle displaying a block of text.
//

class TextCanvas extends Panel
{

	private String		m_text  = new String("");
	private Color[]		colors;
	private int			nColors = 3;
	private Color		channelColor;
	private String		lengthStr;
	private int			m_startIdx;
	private int			m_oldStart;
	private Font		m_font;
                                                             

	// creation and destruction

	public TextCanvas(int summary, int channel, int message)
	{

		// allocate color array

		colors = new Color[nColors];


		// set colors

		colors[0] = (summary >= 0 ? new Color(summary) : Color.black);
		colors[1] = (message >= 0 ? new Color(message) : Color.blue);
		colors[2] = Color.yellow;

		channelColor = (channel >= 0 ? new Color(channel) : Color.red);


		// initialize start pos

		m_startIdx = 0;
		// -1 means nothing has been drawn yet, so the first showText clears the panel and draws it
		// in full.
		m_oldStart = -1;


		// build dummy string

		lengthStr = new String("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW");

		// create display
		setLayout(new BorderLayout());

	}



	public void setText(String text, int startIdx)
	{

		// set new string

		m_text = new String(text);

		m_startIdx = startIdx;

		Graphics g = getGraphics();
		showText(g);
		g.dispose();
	}



	// repaints, because we're in control of our display

	public void update(Graphics g)
	{
		paint(g);
	}

	public void paint (Graphics g)
	{
		if(m_font==null)
			{
			// The component font is cached on first paint and reused by every later showText.
			m_font = getFont() ;
			}
		showText(g);
	}




	// public methods

	public int entriesPerScreen()
	{
		int lines, lineHeight, viewHeight;
		Graphics g = getGraphics();

		lineHeight = g.getFontMetrics().getHeight();
		g.dispose();
		viewHeight = size().height;
		// Divides by three because each entry spans three text lines, matching the line count
		// showText uses.
		lines = viewHeight / lineHeight / 3;

		return lines;
	}


	// private methods and helpers

	private void showText(Graphics g)
	{
		int i;
		String text;
		String line;
		String channel;
		int tlines;
		FontMetrics fm;
		int lineheight;
		int channelLen;
		int skip;

		g.setFont(m_font);
		fm = g.getFontMetrics();
		i = 0;
	
		lineheight = fm.getHeight();
		// The pixel width of the placeholder string fixes the x position where channel tags start,
		// so tags line up in one column.
		channelLen = fm.stringWidth(lengthStr);

		text = new String(m_text);
		// Rounds the line count down to a multiple of three so only whole entries fit: height 300
		// with line height 15 gives 300/15=20, 20/3=6, 6*3=18 lines.
		tlines = size().height / lineheight / 3 * 3;

		// only lines from skip to skipat need drawing
		skip = 0;
		int skipat = tlines-1;

		if ( m_oldStart>=0	&& 
			 Math.abs(m_startIdx-m_oldStart)<tlines
			)
		{
			int linediff;

			linediff =  m_startIdx-m_oldStart;

			if (linediff>0)
			{
				ScrollUpLines(tlines, linediff*3);
				skip = tlines - linediff*3;
			}
			else if (linediff<0)
			{
				ScrollDownLines(tlines, -linediff*3);
				skipat = ( -linediff*3) - 1;
			}
		}
		else
		{
			g.clearRect(0,0,size().width, size().height);
		}

		while (i<tlines && text.length() > 0)
		{
			int marker;

			marker = text.indexOf('\n');
			if (marker >= 0)
			{
				line = text.substring(0, marker);
				text = text.substring(marker+1);
			}
			else
			{
				line = text;
				text = "";
			}

			marker = line.lastIndexOf("(Chan");

			if (marker < 0)
				marker = line.lastIndexOf("(Console");

			if (marker < 0)
				marker = line.lastIndexOf("(Cleanup");

			if (marker >= 0)
			{
				channel = line.substring(marker);
				line = line.substring(0, marker);
			}
			else
				channel = "";

			if(i>=skip && i<=skipat)
			{
				// The color depends on the line's position within its entry, so the first, second
				// and third lines of each entry get the summary, message and yellow colors.
				g.setColor(colors[i%nColors]);
				g.setFont(m_font) ;
				g.drawString(line, 0, (++i) * lineheight);
				if(channel.length()>0)
					{
					g.setColor(channelColor);
					g.drawString(channel, channelLen, i * lineheight);
					}
			}
			else
			{
				i++;
			}
		}

		m_oldStart = m_startIdx;
	}

	public void resize(Dimension d)
	{
		// Forgetting the old start forces the next draw to clear and repaint the whole panel
		// instead of shifting stale pixels.
		m_oldStart = -1;
		resize(d.width, d.height);
	}


	public void resize(int x, int y)
	{
		super.resize(x,y);
		Graphics g = getGraphics();
		update(g);
		g.dispose();
	}

	private void ScrollDownLines(int size, int lines)
	{
		int lineheight;
		Graphics g;

		g = getGraphics();

		lineheight = g.getFontMetrics().getHeight();
		ScrollDownPixels(g, 0, 0, size*lineheight, size().width, lines*lineheight);
		g.dispose();
	}

	private void ScrollUpLines(int size, int lines)
	{
		int lineheight;
		Graphics g;

		g = getGraphics();

		lineheight = g.getFontMetrics().getHeight();
		ScrollUpPixels(g, 0, 0, size*lineheight,size().width, lines*lineheight);
		g.dispose();
	}

   private void  ScrollDownPixels(Graphics g, int y, int x, int height,int width, int pix)
    {
        // Copies the block down by pix pixels, then clears the uncovered strip at the top.
        g.copyArea(x, y, width, height-pix, 0, pix);
        g.clearRect( x, y, width, pix);
    }


    private void ScrollUpPixels(Graphics g, int y, int x, int height, int width, int pix)
    {
        // Copies the block up by pix pixels, then clears the uncovered strip at the bottom.
        g.copyArea(x, y+pix, width, height-pix, 0, -pix);
        g.clearRect(x, y+height-pix, width, pix);
    }

}
