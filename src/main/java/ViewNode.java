/**
 * Keeps a static singly linked list of view nodes ordered by id, plus one pending node held
 * outside the list. Each node holds a Page, bounds and horizontal and vertical scroll bars. Nodes
 * are placed with insert, looked up by id or selection, trimmed with removeFrom and resized
 * together with setSize. Removal clears the page and scroll-bar references of dropped nodes.
 */
public final class ViewNode
{
    // list of nodes kept sorted by id
    private static ViewNode head = null;
    /**
     * Held outside the list; setSize resizes it too and clearPending drops it.
     */
    static ViewNode pending = null;
    /**
     * Set when removeFrom(-1) empties the list; nothing here resets it.
     */
    static boolean clearedAll = false;
    public int id;
    /**
     * Set by select and read by findSelected.
     */
    private boolean selected = false;
    public static int noneId = -2;
    public Page view;
    public int left = 0;
    public int top = 0;
    public int right = 0;
    public int bottom = 0;
    ScrollBar hScrollBar = null;
    ScrollBar vScrollBar = null;
    private ViewNode next;

    public ViewNode()
    {
        this.id = 0;
        this.view = null;
    }

    /**
     * Places a node by index. It first unlinks and clears any node whose id equals index, then
     * links the new node after every node with id <= index; node.id itself is not changed. For
     * example, with ids 1, 3 and 5, inserting at 3 removes the old 3 and links the node between 1
     * and 5.
     */
    static void insert(int index, ViewNode node)
    {
        ViewNode prev = null;
        // A null node returns before any existing entry is removed.
        if (node == null)
        {
            return;
        }

        ViewNode id = ViewNode.head;
        while (id != null && id.id != index)
        {
            prev = id;
            id = id.next;
        }

        if (id != null)
        {
            if (prev != null)
            {
                prev.next = id.next;
            }
            else
            {
                ViewNode.head = id.next;
            }

            id.view = null;
            id.next = null;
            id.vScrollBar = null;
            id.hScrollBar = null;
        }

        prev = null;
        id = ViewNode.head;
        while (id != null && id.id <= index)
        {
            prev = id;
            id = id.next;
        }

        // Four cases follow: the list is empty, the node goes at the end, it becomes the new head,
        // or it goes between two nodes.
        if (prev == null && id == null)
        {
            ViewNode.head = node;
            node.next = null;
            return;
        }

        if (prev != null && id == null)
        {
            prev.next = node;
            node.next = null;
            return;
        }

        if (prev == null && id != null)
        {
            node.next = id;
            ViewNode.head = node;
            return;
        }

        if (prev != null && id != null)
        {
            node.next = id;
            prev.next = node;
        }

    }

    /**
     * Returns the first node whose id matches, or null.
     */
    static ViewNode find(int targetRefresh)
    {
        if (ViewNode.head == null)
        {
            return null;
        }

        ViewNode cur = ViewNode.head;
        while (true)
        {
            if (cur != null)
            {
                if (cur.id != targetRefresh)
                {
                    cur = cur.next;
                    continue;
                }
            }

            return cur;
        }
    }

    static void clearPending()
    {
        if (ViewNode.pending != null)
        {
            ViewNode.pending.vScrollBar = null;
            ViewNode.pending.hScrollBar = null;
            ViewNode.pending.view = null;
            ViewNode.pending.next = null;
            ViewNode.pending = null;
        }
    }

    /**
     * Clears from the tail back by recursion, so the recursion depth grows with the chain length.
     */
    private static void clearChain(ViewNode node)
    {
        if (node == null)
        {
            return;
        }

        clearChain(node.next);
        node.view = null;
        node.vScrollBar = null;
        node.hScrollBar = null;
        node.next = null;
    }

    /**
     * Keeps nodes with id <= index and detaches the rest. For example, ids 1, 3 and 5 with index 3
     * cut the list after 3 and clear node 5. If every id is at most index, nothing changes.
     */
    static void removeFrom(int index)
    {
        ViewNode previous = null;
        if (ViewNode.head == null)
        {
            return;
        }

        // -1 drops every node
        if (index == -1)
        {
            clearChain(ViewNode.head.next);
            clearedAll = true;
            ViewNode.head.view = null;
            ViewNode.head.vScrollBar = null;
            ViewNode.head.hScrollBar = null;
            ViewNode.head.next = null;
            ViewNode.head = null;
            return;
        }

        // When even the head's id exceeds index, the list is emptied by dropping head, and those
        // nodes' fields are left as they are.
        if (ViewNode.head.id > index)
        {
            ViewNode.head = null;
            return;
        }

        for (ViewNode cursor = ViewNode.head; cursor != null; cursor = cursor.next)
        {
            if (cursor.id <= index)
            {
                previous = cursor;
            }
            else
            {
                // previous is non-null here because the head's id was already found to be at most
                // index.
                ViewNode orphan = previous.next;
                previous.next = null;
                while (orphan != null)
                {
                    orphan.view = null;
                    orphan.vScrollBar = null;
                    orphan.hScrollBar = null;
                    orphan = orphan.next;
                }

                return;
            }
        }

    }

    /**
     * Resizes every listed node and then the pending node.
     */
    static void setSize(int width, int height)
    {
        for (ViewNode cur = ViewNode.head; cur != null; cur = cur.next)
        {
            resizeView(cur, width, height);
        }

        if (ViewNode.pending != null)
        {
            resizeView(ViewNode.pending, width, height);
        }

    }

    /**
     * Lays out the page root at the new size and replaces both scroll bars, each built 6 in from
     * an edge value. In viewMode 0 they span pageWidth and canvasHeight. Otherwise topBarHeight
     * takes the place of canvasHeight and positions are scaled; for example, zoomedPageHeight 400,
     * topBarHeight 200 and a page height of 800 give a vertical position of 100.
     */
    private static void resizeView(ViewNode node, int width, int height)
    {
        if (node == null)
        {
            return;
        }

        Page av = node.view;
        if (av == null)
        {
            return;
        }

        av.root.setWidth(width);
        av.root.setHeight(height);
        av.root.layout();
        int cw = THJava.instance.getGameCanvas().pageWidth;
        int ch = THJava.instance.getGameCanvas().canvasHeight;
        int cw2 = THJava.instance.getGameCanvas().topBarHeight;
        int ch2 = THJava.instance.getGameCanvas().zoomedPageWidth;
        int totalWidth = THJava.instance.getGameCanvas().zoomedPageHeight;

        if (THJava.instance.getGameCanvas().viewMode == 0)
        {
            node.hScrollBar = new ScrollBar(0, ch - 6, cw, 6, av.root, false, true);
            node.vScrollBar = new ScrollBar(cw - 6, 0, 6, ch, av.root, true, true);
        }
        else
        {
            node.hScrollBar = new ScrollBar(0, cw2 - 6, cw, 6, av.root, false, true);
            node.vScrollBar = new ScrollBar(cw - 6, 0, 6, cw2, av.root, true, true);
            node.vScrollBar.setPosition(totalWidth * cw2 / av.pageHeight);
            node.hScrollBar.setPosition(ch2 * cw / av.pageWidth);
        }

    }

    /**
     * Returns the first node marked selected, or null.
     */
    static ViewNode findSelected()
    {
        if (ViewNode.head == null)
        {
            return null;
        }

        ViewNode cur = ViewNode.head;
        while (true)
        {
            if (cur != null)
            {
                if (!cur.selected)
                {
                    cur = cur.next;
                    continue;
                }
            }

            return cur;
        }
    }

    /**
     * Marks only the nodes whose id equals index as selected and clears the rest, so with no match
     * no node stays selected.
     */
    static void select(int index)
    {
        if (ViewNode.head == null)
        {
            return;
        }

        ViewNode sel;
        for (sel = ViewNode.head; sel != null; sel = sel.next)
        {
            if (sel.id == index)
            {
                sel.selected = true;
            }
            else
            {
                sel.selected = false;
            }
        }

    }
}
