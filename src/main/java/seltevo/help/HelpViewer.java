/*
 * Builds a modal-less help dialog around a read-only editor pane that shows the classpath HTML
 * page for a topic id, a fixed "no help for this topic" notice when that resource is absent, or
 * the exception's message when loading the page fails.
 */
package seltevo.help;

import java.awt.Dimension;
import java.awt.Window;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * Help window for a topic id: the resource /help/&lt;id&gt;.html, or a note that there is none.
 */
public class HelpViewer extends JDialog
{
    public HelpViewer(Window owner, String id)
    {
        super(owner, "Справка");
        JEditorPane pane = new JEditorPane();
        pane.setEditable(false);
        // The leading slash makes the lookup absolute from the classpath root rather than relative
        // to this class's package.
        URL url = HelpViewer.class.getResource("/help/" + id + ".html");
        try
        {
            if (url != null)
                pane.setPage(url);
            else
                pane.setText("Справка по разделу «" + id + "» отсутствует.");
        }
        catch (Exception e)
        {
            pane.setText(e.getLocalizedMessage());
        }
        getContentPane().add(new JScrollPane(pane));
        setSize(new Dimension(600, 400));
        setLocationRelativeTo(owner);
    }
}
