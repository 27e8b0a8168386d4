/*
 * Draws each tree row as a check box followed by a standard tree label, both set from the
 * ModTreeNode being painted. One panel instance serves every row, so getTreeCellRendererComponent
 * resets its state on each call before reading the node's isEn, isSel and isMark flags. A marked
 * node that is not checked gets a small square painted over its check box, in a color chosen per
 * look and feel.
 */
package seltevo.billing.module.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class CheckTreeCellRenderer extends JPanel implements TreeCellRenderer
{
    private JCheckBox check;
     private DefaultTreeCellRenderer label;
     /**
      * Holds the state of the row last configured; paint reads it right after configuration.
      */
     private boolean mark;

    public CheckTreeCellRenderer()
    {
        setLayout(new GridBagLayout());
        
        add(check = new JCheckBox(),
             new GridBagConstraints(0, 0, 1, 1, 0, 0,
                                     GridBagConstraints.WEST, GridBagConstraints.NONE,
                                     new Insets(0, 0, 0, 0), 0, 0));
        
        add(label = new DefaultTreeCellRenderer(),
             new GridBagConstraints(1, 0, 1, 1, 0, 0,
                                     GridBagConstraints.WEST, GridBagConstraints.NONE,
                                     new Insets(0, 0, 0, 0), 0, 0));
        
        prepare();
        
        setOpaque(false);
    }
    
    /**
     * Lets callers such as CheckTree set the label's open, closed and leaf icons.
     */
    public final DefaultTreeCellRenderer getTreeCellRenderer()
    {
         return label;
    }
  
    /**
     * Gives panel, box and label the same tree background for both selected and unselected rows,
     * so row selection is not shown by a background color.
     */
    private void prepare()
    {
        Color bColor = UIManager.getColor("Tree.textBackground");
        
        setBackground(bColor);
          check.setBackground(bColor);
         
         label.setBackgroundNonSelectionColor(bColor);
        label.setBackgroundSelectionColor(bColor);
        label.setBackground(bColor);
    }
    
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected,
                                                   boolean expanded, boolean leaf, int row,
                                                   boolean hasFocus)
    {
        // Runs on every call, so a change of the Tree.textBackground color shows on the next
        // repaint.
        prepare();
        
        label.getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, hasFocus);
        
        // Defaults for values that are not a ModTreeNode: an unchecked, enabled box with no mark.
        mark = false;
        check.setSelected(false);
        check.setEnabled(true);
        
        if(value instanceof ModTreeNode)
        {
            final ModTreeNode node = (ModTreeNode) value;
            setEnabled(tree.isEnabled());
            
            // The node's icon name overrides the label's default icon; the disabled icon is set
            // too, so the icon stays the same in a disabled tree.
            if(node.getIcon() != null)
            {
                ImageIcon icon = ClientUtils.getIcon(node.getIcon());
                label.setIcon(icon);
                label.setDisabledIcon(icon);
            }
            
            check.setEnabled(node.isEn());
            check.setSelected(node.isSel());
            
            // A checked box already shows its state, so the mark appears only on marked but
            // unchecked nodes.
            mark = node.isMark() && ! check.isSelected();
        }        
        
        invalidate();
        
        return this;
    }
    
    public void paint(Graphics g)
    {
        super.paint(g);
        
        if(mark)
        {
            g.setColor(getMarkColor());
            // The 3×3 square sits 5 pixels in from the box's top-left corner.
            g.fillRect(check.getX() + 5, check.getY() + 5, 3, 3);
        }
    }
    
    private static final Color colorMarkWinRollover = new Color(33, 161, 33);
    private static final Color colorMarkWin = new Color(116, 194, 116);
    private static final Color colorMarkPgs = new Color(60, 127, 177);
    
    /**
     * Picks the color by the class name of the current look and feel. Motif uses
     * CheckBox.foreground; otherwise a disabled box uses CheckBox.shadow. Windows uses the light
     * green when rollover is enabled and the pointer is not over the box, and the darker green
     * otherwise. One further look and feel matched by name gets colorMarkPgs, and any other gets
     * CheckBox.darkShadow.
     */
    private Color getMarkColor()
    {
        final ButtonModel buttonmodel = check.getModel();
        String name = UIManager.getLookAndFeel().getClass().getName();
        if(!name.endsWith("MotifLookAndFeel"))
        {
            if(!buttonmodel.isEnabled())
                return UIManager.getColor("CheckBox.shadow");
            if(!name.endsWith("WindowsLookAndFeel"))
            {
                if(name.endsWith("PgsLookAndFeel"))
                     return colorMarkPgs;
                else
                     return UIManager.getColor("CheckBox.darkShadow");
            }
            if(!buttonmodel.isRollover() && check.isRolloverEnabled())
                return colorMarkWin;
            else
                return colorMarkWinRollover;
        } else
        {
            return UIManager.getColor("CheckBox.foreground");
        }
    }
}
