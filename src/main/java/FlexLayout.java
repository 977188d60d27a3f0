import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.TextField;
import java.util.Hashtable;

//
// Custom layout manager with three rows:
//
// Row1: flexible component plus a fixed-width component on its right;
//       takes all spare vertical space
// Row2: stretching component plus a fixed-width component on its right
// Row3: status line across the full width
//
class FlexLayout implements LayoutManager
{

    // spacing between rows and columns
    int gap;
    /**
     * Maps each component to its add name. Only isFlexible reads it: "*" means both ways, "v"
     * vertical, "h" horizontal.
     */
    Hashtable comps = new Hashtable();

    public FlexLayout(int gap)
    {
        this.gap = gap;
    }

    public void addLayoutComponent(String name, Component comp)
    {
        comps.put(comp, name);
    }

    public void removeLayoutComponent(Component comp)
    {
        comps.remove(comp);
    }

    public Dimension layoutSize(Container target, boolean minimum)
    {
        Insets insets = target.insets();

        int nmembers  = target.countComponents();
        int width     = 0;
        int height    = 0;
        int row1width = 0;

        // row1 is constant height of row.
        Component m0 = target.getComponent(0);
        // Needs at least two components; row 1 height comes from component 0 alone.
        Dimension d0 = minimum ? m0.minimumSize() : m0.preferredSize();
        int row1height = d0.height;

        // row1 width is total of widths of two columns
        Component m1 = target.getComponent(1);
        Dimension d1 = minimum ? m1.minimumSize() : m1.preferredSize();
        row1width = d0.width + d1.width;

        // middle components: widths summed, height of the tallest
        for (int i = 2 ; i < nmembers - 1 ; i++) 
        {
            Component m = target.getComponent(i);

            Dimension d = minimum ? m.minimumSize() : m.preferredSize();

            width  += d.width;
            height = Math.max(height,d.height);
        }

        // last row is constant height of row.
        Component mn = target.getComponent(nmembers-1);
        Dimension dn = minimum ? mn.minimumSize() : mn.preferredSize();
        height += dn.height + row1height;

        if (nmembers > 0) {
            height   += 2*gap;    // blanks between rows
            // With 5 components this adds one column gap, the one between the two parts of row 2.
            width     += (nmembers - 4) * gap; // blanks between columns
        }

        return new Dimension(insets.left + insets.right + Math.max(width,row1width),
                insets.top + insets.bottom + height);
    }

    public Dimension minimumLayoutSize(Container target)
    {
        return layoutSize(target, true);
    }

    public Dimension preferredLayoutSize(Container target)
    {
        return layoutSize(target, false);
    }

    public boolean isFlexible(Component mem, boolean ver)
    {
        String flex = (String) comps.get(mem);
        if (flex == null)
            return false;
        if (flex.equals("*"))
            return true;
        if (ver)
            return flex.equals("v");
        else
            return flex.equals("h");
    }

    public void layoutContainer(Container target)
    {
        Insets insets = target.insets();
        Dimension d = layoutSize(target, false);

        // get base size
        // get target size.

        int nflex = 0; // count of number of flexes per row
        int hflex = 0;
        int vflex = 0;
        // The last component must be a TextField. It is overwritten with size figures on every
        // layout.
        int lim = target.countComponents() - 1;
        ((TextField)target.getComponent(lim)).setText("current: (" + d.width + "," + d.height + ")" 
                + "  target: (" + target.size().width + "," + target.size().height + ")"
                + "  horFlexCnt: " + nflex
                );

        // Negative when the container is smaller than preferred. Row 1 gains or loses all of it.
        int mvspace = target.size().height - d.height;
        int mhspace = target.size().width  - d.width;

        // redistribute space amongst components
        // vertical resize goes to row1.
        int vpitch  = mvspace;

        int vpos = insets.top;
        int valloc  = 0;

        // row 1
        {
            Component nw = target.getComponent(0);
            Dimension  nd = nw.preferredSize();

            Component ne = target.getComponent(1);
            Dimension  ned = ne.preferredSize();

            // all the space as far as I'm concerned
            nd.height = nd.height + vpitch;
            vpitch -= vpitch;
            if (vpitch < 0) {
                nd.height += vpitch;
                vpitch = 0;
            }

            // all the horizontal space as well
            nd.width = target.size().width - insets.left - insets.right;
            // Row 1 left gets the inner width minus the right component's preferred width.
            nd.width = nd.width - ned.width;

            nw.reshape(insets.left, vpos, nd.width, nd.height);
            // resize after reshape lets a component that overrides resize react to its new size.
            nw.resize(nd.width, nd.height);
            // The right column is pinned to the right inset and matches row 1's height.
            ne.reshape(target.size().width - insets.right - ned.width, vpos,
                    ned.width, nd.height);

            // set end position on current top row
            vpos  += gap + nd.height;
        }

        // row 2
        {
            Component w = target.getComponent(2);
            Component e = target.getComponent(3);

            Dimension w_d = w.preferredSize();
            Dimension e_d = e.preferredSize();

            // Row 2 left takes the inner width minus the gap and its right neighbour's preferred
            // width.
            w_d.width =
                (target.size().width - insets.left - insets.right) -
                (gap + e_d.width);

            w.reshape(insets.left, vpos, w_d.width, w_d.height);
            e.reshape(insets.left + w_d.width + gap, vpos,
                    e_d.width, e_d.height);

            // set end position on current top row
            int maxHeight = Math.max(w_d.height,valloc);
            maxHeight = Math.max(e_d.height,maxHeight);
            vpos  += gap + maxHeight;
        }

        // last row...
        {
            // Status row: preferred height, full inner width, placed below row 2.
            Component w = target.getComponent(lim);
            Dimension w_d = w.preferredSize();
            w_d.width = target.size().width - insets.left - insets.right;

            w.reshape(insets.left, vpos, w_d.width, w_d.height);

        }

    }

    public String toString()
    {
        return getClass().getName() + "[ver=" + false + ",gap=" + gap + "]";
    }

}
