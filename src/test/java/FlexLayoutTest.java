import static org.junit.Assert.assertEquals;

import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import org.junit.Test;

public class FlexLayoutTest
{
	@Test
	public void laysOutThreeRows()
	{
		Frame frame = new Frame();
		frame.setLayout(null);   // the panel keeps the size the test gives it
		Panel panel = new Panel(null);
		// The gap is 4 pixels, both between rows and between the parts of a row.
		FlexLayout layout = new FlexLayout(4);
		panel.setLayout(layout);
		Component[] c = { new Panel(), new Scrollbar(Scrollbar.VERTICAL), new TextField(), new Button("Search"),
			new TextField() };
		for (int i = 0; i < c.length; i++)
			panel.add(i == 0 ? "*" : "", c[i]);
		frame.add(panel);
		frame.setSize(500, 400);
		frame.setVisible(true);
		try
		{
			panel.setSize(400, 300);
			// The spare height is taken before doLayout, from the preferred size.
			int spare = 300 - layout.preferredLayoutSize(panel).height;
			panel.doLayout();

			// row one: takes the spare height, its right column keeps its width
			assertEquals(c[0].getPreferredSize().height + spare, c[0].getHeight());
			assertEquals(400 - c[1].getPreferredSize().width, c[0].getWidth());
			assertEquals(c[0].getWidth(), c[1].getX());
			assertEquals(c[0].getHeight(), c[1].getHeight());
			// row two: its left part stretches up to the button
			int row2 = c[0].getHeight() + 4;
			assertEquals(row2, c[2].getY());
			assertEquals(400 - 4 - c[3].getPreferredSize().width, c[2].getWidth());
			assertEquals(c[2].getWidth() + 4, c[3].getX());
			// row three: the status line spans the width
			assertEquals(row2 + Math.max(c[2].getHeight(), c[3].getHeight()) + 4, c[4].getY());
			assertEquals(400, c[4].getWidth());
		}
		finally
		{
			frame.dispose();
		}
	}
}
