/*
 * Provides a Swing paging bar with four navigation buttons, keyboard shortcuts and a read-only
 * field that shows the page index, page count and page size. Clicking the field opens one popup
 * shared by all instances. In the popup, a keypad and preset buttons edit a page number and a
 * size, and its Ok button fires "pageSet", which the bar turns into "toSize" and "toPage" events.
 * Outside code listens for the "to..." events, reads the current page with getPage, and applies
 * server paging data with setPage or setPageInfo. When a setup and a key are both present, the
 * page size is loaded from user config and saved back to it.
 */
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.Page;

public class BGControlPanelPages
  extends JPanel
  implements PropertyChangeListener, PopupMenuListener
{
  /**
   * The current 1-based page. The prev and next handlers keep it between 1 and pageCount.
   */
  private int pageIndex = 1;
  /**
   * Snapshots of index and size taken when the popup opens. propertyChange compares against them
   * to decide which events to fire.
   */
  private int pageIndexOld = 1;
  private int pageCount = 1;
  private int pageSize = 25;
  private int pageSizeOld = 25;

  /**
   * Suffix of the user-config entry "page.size." plus key. While it is null, the page size is
   * neither loaded nor saved.
   */
  private String key = null;
  /**
   * Stays true until getPageSize has loaded the size from config once. After that the cached field
   * is returned.
   */
  private boolean readConfig = true;

  private ClientSetup setupData = ClientSetup.getInstance();
  private BGTextField pageInfoField = new BGTextField(10);
  private BGButton toFirstButton = new BGButton();
  private BGButton toPrevButton = new BGButton();
  private BGButton toNextButton = new BGButton();
  private BGButton toLastButton = new BGButton();

  public BGControlPanelPages()
  {
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    // Not focusable, so the field serves only as a click target that opens the popup.
    this.pageInfoField.setFocusable(false);
    this.pageInfoField.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e) {
        BGControlPanelPages.this.setPopupVisible(true);
      }
    });
    // Resets index and count to 1, which also fills the text field, and binds the keyboard
    // shortcuts.
    init();
    addHierarchyListener(new HierarchyListener() {
      // The setup is taken from a BGPanel parent only when none is held yet.
      public void hierarchyChanged(HierarchyEvent e) { if ((e.getID() == HierarchyEvent.HIERARCHY_CHANGED) && ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) > 0L) && ((e.getChanged() instanceof BGPanel)) && (BGControlPanelPages.this.setupData == null)) {
          // Refreshing the text right away lets a size stored in that setup's config appear,
          // because setText calls getPageSize.
          BGControlPanelPages.this.setupData = ((BGPanel)e.getChanged()).setup;
          BGControlPanelPages.this.setText();
        } }

    });
  }

  /**
   * Lays the parts out in one row: first, prev, info field, next, last. Only the field has
   * horizontal weight, so it takes all extra width.
   */
  private void jbInit()
    throws Exception
  {
    this.pageInfoField.setEditable(false);
    this.pageInfoField.setHorizontalAlignment(JTextField.CENTER);

    this.toFirstButton.setIcon(ClientUtils.getIcon("to_first"));
    this.toFirstButton.setMargin(new Insets(0, 2, 0, 2));
    this.toFirstButton.setToolTipText("На первую страницу (Ctrl+Alt+PageUp)");
    this.toFirstButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        BGControlPanelPages.this.toFirstButton_actionPerformed(e);
      }
    });
    this.toPrevButton.setIcon(ClientUtils.getIcon("to_prev"));
    this.toPrevButton.setMargin(new Insets(0, 2, 0, 2));
    this.toPrevButton.setToolTipText("На предыдущую страницу (Alt+PageUp)");
    this.toPrevButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        BGControlPanelPages.this.toPrevButton_actionPerformed(e);
      }
    });
    this.toNextButton.setIcon(ClientUtils.getIcon("to_next"));
    this.toNextButton.setMargin(new Insets(0, 2, 0, 2));
    this.toNextButton.setToolTipText("На следующую страницу (Alt+PageDown)");
    this.toNextButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        BGControlPanelPages.this.toNextButton_actionPerformed(e);
      }
    });
    this.toLastButton.setIcon(ClientUtils.getIcon("to_last"));
    this.toLastButton.setMargin(new Insets(0, 2, 0, 2));
    this.toLastButton.setToolTipText("На последнюю страницу (Ctrl+Alt+PageDown)");
    this.toLastButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        BGControlPanelPages.this.toLastButton_actionPerformed(e);
      }
    });

    setLayout(new GridBagLayout());
    this.add(this.toFirstButton, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.add(this.toPrevButton, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    this.add(this.pageInfoField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    this.add(this.toNextButton, new GridBagConstraints(3, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    this.add(this.toLastButton, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
  }

  private void setText()
  {
    // For example, index 3, count 12 and size 25 show as "3 из 12 [25]". Calling getPageSize here
    // may trigger the one-time config read.
    this.pageInfoField.setText(getPageIndex() + " из " + getPageCount() + " [" + getPageSize() + "]");
  }

  public int getPageIndex()
  {
    return this.pageIndex;
  }

  public void setPageIndex(int pageIndex)
  {
    // Stores the value as given. Every setter refreshes the displayed text.
    this.pageIndex = pageIndex;
    setText();
  }

  public int getPageCount()
  {
    return this.pageCount;
  }

  public void setPageCount(int pageCount)
  {
    this.pageCount = pageCount;
    setText();
  }

  public void setPageCount(Element element)
  {
    // Takes the count from a server response element through Page.getPageCount.
    setPageCount(Page.getPageCount(element));
  }

  /**
   * Each handler fires its own property name with the old and new index. Swing drops an int
   * property change whose old and new values are equal, so pressing first while already on page 1
   * notifies nobody.
   */
  void toFirstButton_actionPerformed(ActionEvent e)
  {
    int oldValue = getPageIndex();
    setPageIndex(1);
    firePropertyChange("toFirst", oldValue, getPageIndex());
  }

  void toPrevButton_actionPerformed(ActionEvent e)
  {
    int oldValue = getPageIndex();
    // On page 1 the index stays 1, so old and new are both 1 and no event goes out.
    if (getPageIndex() > 1) {
      setPageIndex(getPageIndex() - 1);
    }
    firePropertyChange("toPrev", oldValue, getPageIndex());
  }

  void toNextButton_actionPerformed(ActionEvent e)
  {
    int oldValue = getPageIndex();
    // Advances only below pageCount. Index 4 of 5 becomes 5, while index 5 of 5 stays and fires
    // nothing.
    if (getPageIndex() < getPageCount()) {
      setPageIndex(getPageIndex() + 1);
    }
    firePropertyChange("toNext", oldValue, getPageIndex());
  }

  void toLastButton_actionPerformed(ActionEvent e)
  {
    int oldValue = getPageIndex();
    // Jumps straight to pageCount, for example 12, whatever the current page is.
    setPageIndex(getPageCount());
    firePropertyChange("toLast", oldValue, getPageIndex());
  }

  public int getPageSize()
  {
    // The config is read only after both setup and key exist, with a default of 25. Until then the
    // in-memory size, initially 25, is returned without touching config.
    if ((this.setupData != null) && (this.readConfig) && (this.key != null)) {
      Preferences prefs = this.setupData.getUserConfig();
      this.pageSize = prefs.getInt("page.size." + this.key, 25);
      this.readConfig = false;
    }
    return this.pageSize;
  }

  public void setPageSize(int pageSize)
  {
    // A changed size moves the page boundaries, so the index goes back to 1. For example, changing
    // 25 to 50 while on page 4 lands on page 1. An unchanged size keeps the index.
    if (this.pageSize != pageSize) {
      this.pageIndex = 1;
    }
    this.pageSize = pageSize;
    // The new size is persisted immediately whenever setup and key are available.
    if ((this.setupData != null) && (this.key != null)) {
      Preferences prefs = this.setupData.getUserConfig();
      prefs.set("page.size." + this.key, String.valueOf(pageSize));
      this.setupData.saveUserConfig();
    }
    setText();
  }

  /**
   * This method is public, so callers can reset the bar to page 1 of 1. Calling it again replaces
   * the same action-map entries and key bindings instead of adding new ones.
   */
  public void init()
  {
    setPageIndex(1);
    setPageCount(1);
    // These action names link the keystrokes in the input map below to the four navigation
    // handlers.
    ActionMap actionMap = getActionMap();
    actionMap.put("toFirstPage", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        BGControlPanelPages.this.toFirstButton_actionPerformed(e);
      }
    });
    actionMap.put("toPrevPage", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        BGControlPanelPages.this.toPrevButton_actionPerformed(e);
      }
    });
    actionMap.put("toNextPage", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        BGControlPanelPages.this.toNextButton_actionPerformed(e);
      }
    });
    actionMap.put("toLastPage", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        BGControlPanelPages.this.toLastButton_actionPerformed(e);
      }
    });
    // The shortcuts work anywhere in the window and match the tooltips.
    InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK), "toFirstPage");

    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, KeyEvent.ALT_DOWN_MASK), "toPrevPage");

    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.ALT_DOWN_MASK), "toNextPage");

    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK), "toLastPage");
  }

  public void setPopupVisible(boolean visible)
  {
    if (visible) {
      // Seed the shared popup with this bar's values and remember them for comparison on
      // "pageSet". The first digit typed then replaces a seeded value again.
      this.pageIndexOld = getPageIndex();
      this.pageSizeOld = getPageSize();
      popup.pageSetPanel.setPageIndex(this.pageIndexOld);
      popup.pageSetPanel.setPageSize(this.pageSizeOld);
      popup.pageSetPanel.newIndex = true;
      popup.pageSetPanel.newSize = true;

      // The bar subscribes to the shared panel and popup only while they are shown.
      // popupMenuWillBecomeInvisible removes both listeners, so a "pageSet" from another bar's
      // later use of the popup is not delivered here.
      popup.pageSetPanel.addPropertyChangeListener(this);
      popup.addPopupMenuListener(this);

      // The popup is placed directly under this bar, aligned to its left edge.
      popup.show(this, 0, getHeight() + 1);
    }
    else {
      // Hiding the popup fires popupMenuWillBecomeInvisible, which detaches this bar's listeners.
      popup.setVisible(false);
    }
  }

  public ClientSetup getSetupData()
  {
    return this.setupData;
  }

  public void setSetupData(ClientSetup setupData) {
    this.setupData = setupData;
  }

  /**
   * A single popup serves every instance. It is built in the static initializer and is null if
   * building it threw.
   */
  private static final Popup popup;

  public String getKey()
  {
    return this.key;
  }

  /**
   * Until a key is set, the page size is neither loaded from nor saved to config.
   */
  public void setKey(String key) {
    this.key = key;
  }

  public void setPageInfo(Element element)
  {
    // Server values are applied only when positive. For example, index 0 with count 7 changes only
    // the count, and a null element changes nothing.
    if (element != null) {
      int serverPageIndex = Page.getPageIndex(element);
      int serverPageCount = Page.getPageCount(element);
      if (serverPageIndex > 0) {
        setPageIndex(serverPageIndex);
      }
      if (serverPageCount > 0)
        setPageCount(serverPageCount);
    }
  }

  public void propertyChange(PropertyChangeEvent evt)
  {
    String propertyName = evt.getPropertyName();
    if ("pageSet".equals(propertyName)) {
      // Closing the popup first detaches this bar from the shared panel.
      setPopupVisible(false);
      // The index is set before the size, and setPageSize resets the index to 1 when the size
      // changes. So a new size always lands on page 1, whatever page was typed.
      setPageIndex(popup.pageSetPanel.getPageIndex());
      setPageSize(popup.pageSetPanel.getPageSize());

      // For example, with a snapshot of page 3 and size 25, and a typed page 5 with size 50, the
      // bar ends on page 1. It then fires "toSize" 25→50 and "toPage" 3→1.
      if (getPageSize() != this.pageSizeOld) {
        firePropertyChange("toSize", this.pageSizeOld, getPageSize());
      }
      if (getPageIndex() != this.pageIndexOld)
        firePropertyChange("toPage", this.pageIndexOld, getPageIndex());
    }
  }

  // Outside listeners only receive navigation events (names starting with "to").
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    // Each call registers a new wrapper around the given listener, not the listener itself. The
    // prefix test drops Swing's own property changes on this panel, such as "border" or "font".
    super.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        String name = evt.getPropertyName();
        if ((name != null) && (name.startsWith("to")))
          listener.propertyChange(evt);
      }
    });
  }

  public void popupMenuCanceled(PopupMenuEvent e)
  {
  }

  public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
  {
    // This runs on every hide, whether from Ok or from a click outside, so the shared popup stops
    // reporting to this bar.
    popup.pageSetPanel.removePropertyChangeListener(this);
    popup.removePopupMenuListener(this);
  }

  public void popupMenuWillBecomeVisible(PopupMenuEvent e)
  {
  }

  static
  {
    // Creation errors are caught and printed so the class still loads, leaving popup null.
    Popup cp = null;
    try
    {
      cp = new Popup();
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    popup = cp;
  }

  /**
   * Keypad editor for page index and size. The text fields hold the typed values, and the int
   * fields are fallbacks when the text does not parse. newIndex and newSize mean the next digit
   * replaces, rather than appends to, the matching field.
   */
  static class PageSetPanel extends JPanel
  {
    private int pageIndex = 1;
    private int pageSize = 25;
    boolean newSize = true;
    boolean newIndex = true;

    JTextField pageSizeField = new JTextField(5);
    JTextField pageIndexField = new JTextField(5);
    private JButton okButton = new BGButton("Ok");
    JToggleButton modeButton = new JToggleButton(ClientUtils.getIcon("numpad"));

    public PageSetPanel() {
      try { jbInit(); } catch (Exception ex) {
        ex.printStackTrace();
      }

      this.okButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Ok only announces "pageSet", and the owning bar reads the values through the getters.
          // Because false and true differ, the event is never suppressed.
          BGControlPanelPages.PageSetPanel.this.firePropertyChange("pageSet", false, true);
        }
      });
    }

    private void jbInit()
      throws Exception
    {
      setLayout(new GridBagLayout());

      add(getSizePanel(), new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

      add(getIndexPanel(), new GridBagConstraints(1, 0, 2, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * The seven presets fill two columns starting at row 2, using x = index % 2 and y = 2 + index
     * / 2. "10" lands at (0,2) and "100", the seventh, at (0,5), which leaves (1,5) for the mode
     * toggle.
     */
    private JPanel getSizePanel()
    {
      JPanel panel = new JPanel();

      JLabel pageSizeLabel = new JLabel("Размер");

      String[] pageSizes = { "10", "15", "20", "25", "30", "50", "100" };

      // A preset replaces the size text outright and arms both flags, so the next keypad digit
      // starts a fresh value in whichever field the mode selects.
      ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          String actionCommand = e.getActionCommand();
          BGControlPanelPages.PageSetPanel.this.pageSizeField.setText(actionCommand);
          BGControlPanelPages.PageSetPanel.this.newSize = true;
          BGControlPanelPages.PageSetPanel.this.newIndex = true;
        }
      };
      panel.setLayout(new GridBagLayout());

      panel.add(pageSizeLabel, new GridBagConstraints(0, 0, 2, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

      // Disabled, so the value changes only through the buttons. Its preferred size is copied from
      // the Ok button.
      this.pageSizeField.setEnabled(false);
      this.pageSizeField.setForeground(Color.black);
      this.pageSizeField.setHorizontalAlignment(JTextField.CENTER);
      this.pageSizeField.setPreferredSize(this.okButton.getPreferredSize());

      panel.add(this.pageSizeField, new GridBagConstraints(0, 1, 2, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

      for (int index = 0; index < pageSizes.length; index++) {
        int x = index % 2;
        int y = 2 + index / 2;
        BGButton button = new BGButton(pageSizes[index], pageSizes[index], actionListener);

        panel.add(button, new GridBagConstraints(x, y, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      }

      panel.add(this.modeButton, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

      return panel;
    }

    /**
     * Digits are laid out like a numpad, using x = index % 3 and y = 2 + index / 3. "7" sits at
     * (0,2) and "1", the seventh entry, at (0,4). "0" spans two columns of row 5, and "C" takes
     * column 2.
     */
    private JPanel getIndexPanel()
    {
      BGButton button = null;
      JPanel panel = new JPanel(new GridBagLayout());
      JLabel pageIndexLabel = new JLabel("Страница");
      String[] pageIndexes = { "7", "8", "9", "4", "5", "6", "1", "2", "3" };

      // Digit keys type into the size field when the mode button is selected, otherwise into the index field; "C" clears.
      ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          String actionCommand = e.getActionCommand();
          JTextField pageField = null;
          if (BGControlPanelPages.PageSetPanel.this.modeButton.isSelected())
            pageField = BGControlPanelPages.PageSetPanel.this.pageSizeField;
          else {
            pageField = BGControlPanelPages.PageSetPanel.this.pageIndexField;
          }
          // Any command that is not a digit clears the field. Of the buttons built here, that is
          // only "C".
          if ("0123456789".indexOf(actionCommand) > -1) {
            String value = pageField.getText();
            if (BGControlPanelPages.PageSetPanel.this.modeButton.isSelected())
            {
              // In size mode the first digit replaces the seeded or preset text. Later digits
              // append only while the text has at most 2 characters, so 1, 0, 0 gives 100 and a
              // fourth digit beeps. Typing into one field arms the other field's flag, so
              // returning to it starts over.
              if (BGControlPanelPages.PageSetPanel.this.newSize) {
                pageField.setText(actionCommand);
                BGControlPanelPages.PageSetPanel.this.newIndex = true;
                BGControlPanelPages.PageSetPanel.this.newSize = false;
              }
              else if ((value == null) || (value.length() > 2) || ((value.length() == 0) && ("0".equals(actionCommand)))) {
                Toolkit.getDefaultToolkit().beep();
              } else {
                pageField.setText(value + actionCommand);
              }
            }
            else if (BGControlPanelPages.PageSetPanel.this.newIndex) {
              pageField.setText(actionCommand);

              BGControlPanelPages.PageSetPanel.this.newIndex = false;
              BGControlPanelPages.PageSetPanel.this.newSize = true;
            }
            else if ((value == null) || (value.length() > 4) || ((value.length() == 0) && ("0".equals(actionCommand)))) {
              Toolkit.getDefaultToolkit().beep();
            } else {
              pageField.setText(value + actionCommand);
            }
          }
          else
          {
            // Clearing leaves both flags as they are. An empty field makes the getter fall back to
            // the stored int.
            pageField.setText("");
          }
        }
      };
      panel.add(pageIndexLabel, new GridBagConstraints(0, 0, 3, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

      this.pageIndexField.setEnabled(false);
      this.pageIndexField.setForeground(Color.black);
      this.pageIndexField.setHorizontalAlignment(JTextField.CENTER);

      panel.add(this.pageIndexField, new GridBagConstraints(0, 1, 2, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

      panel.add(this.okButton, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

      for (int index = 0; index < pageIndexes.length; index++) {
        int x = index % 3;
        int y = 2 + index / 3;
        button = new BGButton(pageIndexes[index], pageIndexes[index], actionListener);

        panel.add(button, new GridBagConstraints(x, y, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      }
      button = new BGButton("0", "0", actionListener);

      panel.add(button, new GridBagConstraints(0, 5, 2, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

      button = new BGButton("C", "C", actionListener);

      panel.add(button, new GridBagConstraints(2, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

      return panel;
    }

    public int getPageIndex()
    {
      // Parses the typed text. If the field is empty or not a number, it returns the value last
      // passed to setPageIndex.
      int result = this.pageIndex;
      try {
        result = Integer.parseInt(this.pageIndexField.getText());
      }
      catch (NumberFormatException e)
      {
      }
      return result;
    }

    public void setPageIndex(int pageIndex) {
      this.pageIndex = pageIndex;
      this.pageIndexField.setText(String.valueOf(pageIndex));
    }

    public int getPageSize()
    {
      // Same fallback as getPageIndex, using the value last passed to setPageSize.
      int result = this.pageSize;
      try {
        result = Integer.parseInt(this.pageSizeField.getText());
      }
      catch (NumberFormatException e)
      {
      }
      return result;
    }

    public void setPageSize(int pageSize) {
      this.pageSize = pageSize;
      this.pageSizeField.setText(String.valueOf(pageSize));
    }
  }

  /**
   * Wraps one PageSetPanel. The outer class reaches its private pageSetPanel field directly,
   * because nested classes share private access.
   */
  private static class Popup extends JPopupMenu
  {
    private BGControlPanelPages.PageSetPanel pageSetPanel = new BGControlPanelPages.PageSetPanel();

    public Popup() {
      try {
        setLayout(new BorderLayout());
        add(BorderLayout.CENTER, this.pageSetPanel);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  public void setBorder(Border border)
  {
    // A titled border gets 5 px of inner padding on the left, bottom and right. Any other border,
    // including null, is applied unchanged.
    if ((border instanceof TitledBorder)) {
      super.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(0, 5, 5, 5)));
    }
    else
    {
      super.setBorder(border);
    }
  }

  public Page getPage() {
    // The size comes from getPageSize, so building the Page may trigger the one-time config load.
    Page page = new Page(getPageIndex(), getPageSize());
    return page;
  }

  public void setPage(Page page)
  {
    // setPageSize runs before setPageIndex, since a size that differs from the current one
    // resets the index to 1. It also writes the size to user config.
    setPageSize(page.getPageSize());
    setPageIndex(page.getPageIndex());
    setPageCount(page.getPageCount());
  }
}
