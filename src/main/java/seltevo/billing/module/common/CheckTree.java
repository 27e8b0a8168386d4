/*
 * Swing tree whose ModTreeNode nodes carry three flags: isSel (checked), isMark (drawn by the
 * renderer for nodes with checked or marked children) and isEn (gates toggling). The tree is built
 * from a root made by setDefaultTree, or from XML via setTreeFromDocument and addNodes. Checked
 * state is loaded and saved as comma-separated id strings through setCodes and getCodes. Clicks
 * and Space/Enter go through NodeSelectionListener.action, which flips one node and then pushes
 * the change down its subtree and up its ancestors: a parent is checked when all its children are,
 * and marked when any child is checked or marked.
 */
package seltevo.billing.module.common;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Tree that allows one or more nodes to be checked.
 */
public class CheckTree extends JTree
{
    private ModTreeNode treeTopNode;
    private DefaultTreeModel treeModel;
    
    public CheckTree(ModTreeNode treeTopNode)
    {
        // Passing null icons keeps the label renderer's default open, closed and leaf icons.
        this(treeTopNode, null, null, null);
    }
    
    public CheckTree(ModTreeNode treeTopNode, String openIcon, String closedIcon, String leafIcon)
    {
        // Builds and installs the model first, so treeTopNode is set before any of the code
        // methods can run.
        setTreeTopNode(treeTopNode);
        
        CheckTreeCellRenderer cellRenderer = new CheckTreeCellRenderer();
        // Icon overrides go to the inner label renderer that draws each node's icon and text; the
        // check box itself is drawn by CheckTreeCellRenderer.
        DefaultTreeCellRenderer renderer = cellRenderer.getTreeCellRenderer();
        if(openIcon != null)
        {
            renderer.setOpenIcon(ClientUtils.getIcon(openIcon));            
        }
        if(closedIcon != null)
        {
            renderer.setClosedIcon(ClientUtils.getIcon(closedIcon));            
        }
        if(leafIcon != null)
        {
            renderer.setLeafIcon(ClientUtils.getIcon(leafIcon));            
        }
        setCellRenderer(cellRenderer);
        
        // One listener handles both mouse and keyboard, so clicks and Space/Enter share the toggle
        // logic in action.
        NodeSelectionListener selectionListener = new NodeSelectionListener();
        
        addMouseListener(selectionListener);
        addKeyListener(selectionListener);
    }

    public void setTreeTopNode(ModTreeNode treeTopNode)
    {
        this.treeTopNode = treeTopNode;
        // A fresh DefaultTreeModel replaces the old one on every call, and JTree drops its
        // expansion state when the model changes.
        treeModel = new DefaultTreeModel(treeTopNode);
        this.setModel(treeModel);
        
        repaint();
    }

    /**
     * Clears the checked and mark flags on node and its whole subtree, but only on nodes whose
     * isEn is true; nodes with isEn false keep their flags while their children are still visited.
     */
    private void deselectNode(ModTreeNode node)
    {
    	if (node.isEn())
        {
        	node.setSel(false);
        	node.setMark(false);
        }
    	
    	int size = node.getChildCount();
    	for (int i=0; i<size; i++) {
    		ModTreeNode childnode = (ModTreeNode) node.getChildAt(i);
    		deselectNode(childnode);
    		
    	}
    }
    
    /**
     * Trims each comma-separated id, so "3, 5" becomes {"3","5"}; StringTokenizer skips empty
     * tokens, so an empty string unchecks every node except parents whose children are all
     * checked. The whole tree is recomputed, not merged with earlier state.
     */
    public void setCodes(String codes)
    {
        Set<String> codesSet = new HashSet<String>();
        StringTokenizer st = new StringTokenizer(codes, ",");
        while(st.hasMoreTokens())
        {
            codesSet.add(st.nextToken().trim());
        }
        
        setNodeSelect(treeTopNode, codesSet);
        repaint();
    }

    /**
     * Same id-list format; listed ids get isEn false and every other node gets isEn true, so each
     * call replaces the previous disabled set.
     */
    public void setDisabledNode(String codes)
    {
        Set<String> codesSet = new HashSet<String>();
        StringTokenizer st = new StringTokenizer(codes, ",");
        while(st.hasMoreTokens())
        {
            codesSet.add(st.nextToken().trim());
        }
        
        setNodeDisable(treeTopNode, codesSet);
        repaint();
    }
    
    /**
     * The node's own flag comes from the set, then the children are settled before the parent's
     * final flags. Matched ids are removed from the set, so if two nodes share an id only the
     * first one reached depth-first is checked. Example: parent P with children A and B and codes
     * "A" leaves A checked, P unchecked and P marked.
     */
    private void setNodeSelect(ModTreeNode node, Set<String> selectCodes)
    {
        node.setSel(selectCodes.remove(node.getAttribute("id")));
        
        //проверяем дочерние узлы
        boolean allChildsSelect = true;
        boolean anyoneChildSelect = false;
        int childs = node.getChildCount();
        for(int i = 0; i < childs; i++)
        {
            ModTreeNode child = (ModTreeNode) node.getChildAt(i);
            
            setNodeSelect(child, selectCodes);
            
            allChildsSelect = allChildsSelect && child.isSel();
            anyoneChildSelect = anyoneChildSelect || child.isSel() || child.isMark();
        }
        
        // childs > 0 stops a leaf from counting as 'all children checked' through the empty loop,
        // which would otherwise check every unlisted leaf.
        node.setSel(node.isSel() || childs > 0 && allChildsSelect);
        node.setMark(anyoneChildSelect);
    }

    private void setNodeDisable(ModTreeNode node, Set<String> selectCodes)
    {
        // remove returns true only for the first node with a listed id, so later nodes with the
        // same id stay enabled.
        node.setEn(! selectCodes.remove(node.getAttribute("id")));
        
        int childs = node.getChildCount();
        for(int i = 0; i < childs; i++)
        {
            ModTreeNode child = (ModTreeNode) node.getChildAt(i);
            
            setNodeDisable(child, selectCodes);
        }
    }
    
    public String getCodes()
    {
    	return getCodes(false);    	
    }
    
    /**
     * With leaf true, only nodes whose type attribute is "0" are written; addNodes gives that type
     * to elements without a type attribute. The root id "0" from setDefaultTree is never written.
     * Ids come out depth-first, e.g. "3,5,7"; an empty string means nothing is checked.
     */
    public String getCodes(boolean leaf)
    {
    	StringBuffer result = new StringBuffer(1500);
        getNodeSelect(treeTopNode, result, leaf);
        
        return result.toString();
    }
    
    private void getNodeSelect(ModTreeNode node, StringBuffer buffer, boolean leaf)
    {
        if(node.isSel() && ! node.getAttribute("id").equals("0"))
        {
        	if (!leaf || "0".equals(node.getAttribute("type"))) {
	            // A comma goes before every id except the first, so there is no leading or
	            // trailing separator.
	            if(buffer.length() > 0) buffer.append(",");
	            buffer.append(node.getAttribute("id"));
        	}
        }
        
        int childs = node.getChildCount();
        for(int i = 0; i < childs; i++)
        {
            ModTreeNode child = (ModTreeNode) node.getChildAt(i);
            
            getNodeSelect(child, buffer, leaf);
        }
    }
    
    /**
     * Single root with id "0", which getCodes skips, and type "1".
     */
    public void setDefaultTree(String rootName)
    {
        ModTreeNode mainNode = new ModTreeNode();
        mainNode.setAttribute("id", "0");
        mainNode.setAttribute("type", "1");
        mainNode.setText(rootName);        
        setTreeTopNode(mainNode);
    }
    
    /**
     * Rebuilds the root's children from the child nodes of the element found at dir. If that
     * element has no children, the existing tree is kept and only reloaded and expanded. Every
     * branch added here passes enBranch true.
     */
    public void setTreeFromDocument(Document doc, String dir)
    {
        Element info = XMLUtils.selectElement(doc, dir);
        
        if(info.hasChildNodes())
        {
            treeTopNode.removeAllChildren();
            // Only the root's own checked flag is reset; rebuilt children start with whatever
            // state a new ModTreeNode has.
            treeTopNode.setSel(false);
            
            NodeList list = info.getChildNodes();
            for(int i = 0; i < list.getLength(); i++)
            {
                // addNodes casts each child to Element, so the children under dir are expected to
                // be elements.
                addNodes(treeTopNode, list.item(i), true);
            }
        }
        
        // Needed because nodes were changed directly on the nodes, which fires no model events.
        treeModel.reload();
        
        ClientUtils.expandTree(this, treeTopNode);
    }

    // Добавляет ветку из xml элемента дерева
    public void addNodes(ModTreeNode mainNode, Node addNode)
    {
    	// Passes enBranch false, so type "1" nodes in this branch get isEn false.
    	addNodes(mainNode, addNode, false);
    }

    /**
     * Recursively copies an XML element and its descendants under mainNode. Missing attributes
     * fall back to id "-1", title "?", type "0" and edit "0". Only type "1" nodes have isEn set
     * from enBranch; other nodes keep the value a new ModTreeNode starts with.
     */
    public void addNodes(ModTreeNode mainNode, Node addNode, boolean enBranch)
    {
        String id    = XMLUtils.getAttribute((Element) addNode, "id",    "-1");
        String title = XMLUtils.getAttribute((Element) addNode, "title", "?");
        String type  = XMLUtils.getAttribute((Element) addNode, "type",  "0");
        String edit  = XMLUtils.getAttribute((Element) addNode, "edit",  "0");

        ModTreeNode node = new ModTreeNode (title);
        if ("1".equals(type)) {
        	node.setEn(enBranch);
        }
        node.setAttribute("id", id);
        node.setAttribute("title", title);
        node.setAttribute("edit", edit);
        node.setAttribute("type", type);
              
        mainNode.add(node);
        this.expandPath(new TreePath(node)); 
     
        NodeList list = addNode.getChildNodes();
        for(int i = 0; i < list.getLength(); i++) {
            addNodes(node, list.item(i), enBranch);
        }
    }

    /**
     * Checks every node in the subtree whose isEn is true; recursion continues below nodes with
     * isEn false, so their enabled descendants are still checked.
     */
    private void selNodes(ModTreeNode mainNode)
    {
        if (mainNode.isEn())
        {
                mainNode.setSel(true);
        }
        
        for (int x = 0; x < mainNode.getChildCount(); x++)
        {
        	selNodes((ModTreeNode)mainNode.getChildAt(x));
        }
    }

    /**
     * When every child of node's parent, node included, is checked, the parent is checked and the
     * test repeats one level up. It stops at the first parent with an unchecked child, or at the
     * root, whose parent is null.
     */
    private void selParentNodes(ModTreeNode node)
    {
        boolean allSel = true;
        
        if (node.getParent() == null) 
        {
        	return;
        }
    	for (int x=0; x<node.getParent().getChildCount(); x++) 
    	{
    		ModTreeNode child = (ModTreeNode) node.getParent().getChildAt(x);
    		allSel = allSel && child.isSel();
    		if(! allSel) break;
    	}

    	if (allSel)
    	{
    		ModTreeNode parentNode = (ModTreeNode) node.getParent();
    		parentNode.setSel(true);
    		selParentNodes(parentNode);
    	}
    }

    /**
     * Sets the parent's mark to whether any of its children is checked or marked, then always
     * continues to the root, so a cleared mark also spreads upward.
     */
    private void markParentNodes(ModTreeNode node)
    {
        boolean anyoneChildSel = false;
        
        if (node.getParent() == null) 
        {
        	return;
        }
    	for (int x=0; x<node.getParent().getChildCount(); x++) 
    	{
    		ModTreeNode child = (ModTreeNode) node.getParent().getChildAt(x);
    		anyoneChildSel = child.isMark() || child.isSel();
    		if(anyoneChildSel) break;
    	}
    	((ModTreeNode) node.getParent()).setMark(anyoneChildSel);
		markParentNodes(((ModTreeNode) node.getParent()));
		
    }
    
    /**
     * Unchecks every ancestor up to the root; once node is unchecked, none of them can have all
     * children checked.
     */
    private void clearParentNodes(ModTreeNode node)
    {
        if (node.getParent() == null) 
        {
        	return;
        }
        ModTreeNode parentNode = (ModTreeNode) node.getParent();
        parentNode.setSel(false);
        clearParentNodes(parentNode);
    }

    private final class NodeSelectionListener extends MouseAdapter implements KeyListener
    {
    	/**
    	 * Ignores a null node (nothing selected) or one with isEn false. Checking checks the
    	 * enabled subtree, then lifts the check to ancestors whose children are all checked.
    	 * Unchecking clears the ancestors and the subtree, then rebuilds checked and mark flags
    	 * for the whole tree from its leaves. Marks on the node's ancestors are recomputed last in
    	 * both cases.
    	 */
    	private void action(ModTreeNode node)
    	{
            if(node == null || ! node.isEn()) return;
            boolean isSelected = ! node.isSel();
            node.setSel(isSelected);
                        
            if (isSelected)
            {
            	if (node.getChildCount() != 0) 
            	{
            	    selNodes(node);
            	}
                selParentNodes(node);
            } else
            {
                clearParentNodes(node);
            }

            if (! isSelected) 
            {
            	deselectNode(node);
            	checkAllTree(treeTopNode);
            	markAllTree(treeTopNode);
            }

        	markParentNodes(node);
            
            repaint();
    	}
    	
    	/**
    	 * Runs selParentNodes from leaves to restore ancestor checks after an uncheck. A leaf
    	 * returns true, which makes its parent stop scanning the rest of its children; one leaf
    	 * per sibling group is enough there, because selParentNodes checks all siblings of that
    	 * leaf. Internal children return false, so the scan continues past them.
    	 */
    	private boolean checkAllTree(ModTreeNode node)
    	{
    		if (node.getChildCount() != 0)
    		{
    			for (int x=0; x<node.getChildCount(); x++)
    			{
    				ModTreeNode childnode = (ModTreeNode) node.getChildAt(x);
    				if (checkAllTree(childnode)) return false;    					
    			}
    			
    			return false;
    		} else
    		{
    			boolean result = true;
    			selParentNodes(node);
    			return result;
            }
    	}

    	/**
    	 * Same traversal as checkAllTree, but recomputes marks upward from the first leaf reached
    	 * in each group of children.
    	 */
    	private boolean markAllTree(ModTreeNode node)
    	{
    		if (node.getChildCount() != 0)
    		{
    			for (int x=0; x<node.getChildCount(); x++)
    			{
    				ModTreeNode childnode = (ModTreeNode) node.getChildAt(x);
    				if (markAllTree(childnode)) return false;    					
    			}
    			
    			return false;
    		} else
    		{
    			boolean result = true;
    			markParentNodes(node);
    			return result;
            }
    	}
    	
    	@Override
        public void mouseReleased(MouseEvent e)
        {
            // The pointer position only checks that the release was over a row; the node acted on
            // comes from the tree selection.
            final int x = e.getX();
            final int y = e.getY();
            final int row = getRowForLocation(x, y);
            final TreePath path = getPathForRow(row);
            if (path != null && SwingUtilities.isLeftMouseButton(e)) {
        	    action((ModTreeNode) getLastSelectedPathComponent());
            }
        }
        
        /**
         * Space and Enter toggle the selected node on key release; the other two key callbacks do
         * nothing.
         */
        public final void keyReleased(final KeyEvent keyevent)
        {
            int keyCode;
            if((keyCode = keyevent.getKeyCode()) == KeyEvent.VK_SPACE ||
               keyCode == KeyEvent.VK_ENTER)
            {            	
            	action((ModTreeNode) getLastSelectedPathComponent());
            }
        }
        
        public final void keyPressed(final KeyEvent keyevent){;}
        public final void keyTyped(final KeyEvent keyevent){;}
    }

}
