/*
 * A popup for picking a month and year from a grid of five year columns by twelve month rows.
 * calendar holds the value given by setCalendar, workCalendar holds the year of the first column,
 * and currentYear and currentMonth mark today's cell. Each cell's name carries its column and row,
 * which the mouse adapter and updateHighlight parse back. Hovering a cell fires
 * "currentSelectDate", clicking fires "selectDate" and hides the popup, and the two arrow buttons
 * move the window by five years.
 */
package seltevo.billing.module.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class BGPopup extends JPopupMenu 
{
    private Calendar calendar = new GregorianCalendar();
    private Calendar workCalendar = new GregorianCalendar();
    private DateFormat dateFormat = new SimpleDateFormat("MMMM");
    
    private List<JLabel> 
        monthLabelList = new ArrayList<JLabel>(),
        yearLabelList = new ArrayList<JLabel>();

    private Color 
        defaultColor = null,
        panelColor = Color.LIGHT_GRAY,
        lineColor = new Color(160, 160, 160),
        selectColor = Color.GRAY,
        currentColor = new Color(96, 96, 255);

    private int currentYear = 0;
    private int currentMonth = 0;
    
    public BGPopup()
    {
    	super();
    	
        setLayout(new GridBagLayout());

        defaultColor = getBackground();

        Calendar now = new GregorianCalendar();
        currentYear = now.get(Calendar.YEAR);
        currentMonth = now.get(Calendar.MONTH);
        // Until setCalendar is called the grid starts two years back, as the year labels do.
        workCalendar.add(Calendar.YEAR, -2);

        try
        {
        	// This local calendar shadows the field and sits on day 1, so setting MONTH never
        	// rolls over; on the 30th, setting February would land in March.
        	Calendar workCalendar = new GregorianCalendar();
        	workCalendar.set(Calendar.DAY_OF_MONTH, 1);

            for (int i=0; i<12; i++)
            {
            	workCalendar.set(Calendar.MONTH, i);

            	JLabel label = new JLabel(dateFormat.format(workCalendar.getTime()));
                label.setHorizontalAlignment(SwingConstants.CENTER);
                label.setName("month_" + i);
                label.setOpaque(true);
                label.setBorder(new EmptyBorder(3, 5, 3, 5));

                if (i == currentMonth)
                    label.setForeground(currentColor);

                // Layout: month names are in column 0 spanning two columns at rows 1–12, years are
                // in row 0 at columns 2–6, cells are at column x+2 and row y+1, and the two arrows
                // share the top left.
                add(label, new GridBagConstraints(0, i + 1, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

                monthLabelList.add(label);
            }

            int year = calendar.get(Calendar.YEAR) - 2;
            for (int i=0; i<5; i++)
            {
                JLabel label = new JLabel(String.valueOf(year + i));
                label.setHorizontalAlignment(SwingConstants.CENTER);
                label.setName("year_" + i);
                label.setOpaque(true);
                label.setBorder(new EmptyBorder(3, 5, 3, 5));

                add(label, new GridBagConstraints(i + 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

                yearLabelList.add(label);
            }

            MonthMouseAdapter monthMouseAdapter = new MonthMouseAdapter();

            for (int x=0; x<5; x++)
            {
                for (int y=0; y<12; y++)
                {
                    final JPanel panel = new JPanel();
                    panel.setBackground(Color.LIGHT_GRAY);
                    // The name carries the year offset and the month, e.g. panel_3_1 is the fourth
                    // year column, February.
                    panel.setName("panel_" + x + "_" + y);

                    panel.addMouseListener(monthMouseAdapter);

                    add(panel, new GridBagConstraints(x + 2, y + 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                }
            }

            YearActionListener yearActionListener = new YearActionListener();

            final BGButton prevYears = new BGButton("");
            prevYears.setIcon(ClientUtils.getIcon("to_prev"));
            // The action command is the shift in years, parsed by YearActionListener; -5 moves the
            // window back by its full width.
            prevYears.setActionCommand("-5");
            prevYears.addActionListener(yearActionListener);
            add(prevYears, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            final BGButton nextYears = new BGButton("");
            nextYears.setIcon(ClientUtils.getIcon("to_next"));
            nextYears.setActionCommand("5");
            nextYears.addActionListener(yearActionListener);
            add(nextYears, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            // Paints the grid with nothing hovered and fires currentSelectDate carrying calendar.
            updateHighlight(-1, -1);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private class MonthMouseAdapter extends MouseAdapter
    {
        public void mouseEntered(MouseEvent e)
        {
            // Splitting the name gives "panel", the year offset and the month.
            String[] name = ((JPanel)e.getSource()).getName().split("_");
            updateHighlight(Integer.parseInt(name[1]), Integer.parseInt(name[2]));
        }

        public void mouseExited(MouseEvent e)
        {
            updateHighlight(-1, -1);
        }

        public void mouseClicked(MouseEvent e)
        {
            String[] name = ((JPanel)e.getSource()).getName().split("_");
            selectMonth(Integer.parseInt(name[1]), Integer.parseInt(name[2]));
        }
    }

    private class YearActionListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent event)
        {
            shiftYear(Integer.parseInt(event.getActionCommand()));
        }
    }

    /**
     * x is the year column and y is the month row, with -1 for none. A cell's colour is decided in
     * this order: today's cell, the hovered cell, its row and column, then the checkerboard base.
     * For example, at x=1 and y=4 the matching year label, month label, column 1 and row 4 get
     * lineColor, and cell (1,4) gets selectColor.
     */
    public void updateHighlight(int x, int y)
    {
        for (int i=0; i<yearLabelList.size(); i++)
        {
            Color color = defaultColor;
            if(i == x) color = lineColor;
            yearLabelList.get(i).setBackground(color);
        }

        for (int i=0; i<monthLabelList.size(); i++)
        {
            Color color = defaultColor;
            if(i == y) color = lineColor;
            monthLabelList.get(i).setBackground(color);
        }

        int year = workCalendar.get(Calendar.YEAR);

        for(Component panelItem : getComponents())
        {
            if(panelItem instanceof JPanel)
            {
                JPanel panel = (JPanel)panelItem;
                String panelName = panel.getName();
                if(panelName.startsWith("panel_"))
                {
                    String[] name = panelName.split("_");
                    int px = Integer.parseInt(name[1]);
                    int py = Integer.parseInt(name[2]);

                    Color color = defaultColor;
                    // Cells whose column and row differ in parity get the darker shade, which
                    // gives the checkerboard.
                    if(px % 2 != py % 2) color = panelColor;

                    // Today's cell is the one whose absolute year (window start plus column) and
                    // month match the clock. When the window starts two years back, this is column
                    // 2.
                    if((year + px) == currentYear && py == currentMonth)
                        color = currentColor;
                    else if(x == px && y == py)
                        color = selectColor;
                    else if(x == px || y == py)
                        color = lineColor;

                    panel.setBackground(color);
                }
            }
        }
        
        Calendar currentSelectCalendar = null;
        
        // While a cell is hovered, the event carries workCalendar's year plus x and month y.
        // Otherwise it carries the given calendar. add keeps the day within the month, so day 31
        // over February gives the 28th or 29th, not a day in March.
        if (x > -1 && y > -1)
        {
        	currentSelectCalendar = (Calendar) workCalendar.clone();
        	currentSelectCalendar.add(Calendar.YEAR, x);
        	// Adding y minus the current month moves to month y without changing the year, since
        	// the difference stays between -11 and 11; from month 10, y=1 adds -9.
        	currentSelectCalendar.add(Calendar.MONTH, y - currentSelectCalendar.get(Calendar.MONTH));
        } else {
        	currentSelectCalendar = (Calendar) calendar.clone();
        }

        // With a null old value, PropertyChangeSupport always delivers the event, even when the
        // date has not changed.
        firePropertyChange("currentSelectDate", null, currentSelectCalendar);
    }

    private void shiftYear(int x)
    {
    	// Moves the window; setYear relabels the columns and updateHighlight recolours today's
    	// cell for the new years.
    	workCalendar.add(Calendar.YEAR, x);
        setYear();
        updateHighlight(-1, -1);
    }

    private void selectMonth(int x, int y)
    {
        updateHighlight(-1, -1);
        // A copy of workCalendar, moved to year offset x and month y, is fired as the new value,
        // with calendar as the old one. The grid keeps its years, and add keeps the day within
        // the month.
        Calendar selectCalendar = (Calendar) workCalendar.clone();
        selectCalendar.add(Calendar.YEAR, x);
        selectCalendar.add(Calendar.MONTH, y - selectCalendar.get(Calendar.MONTH));

        // calendar itself is not replaced here; the stored value and the window change only
        // through setCalendar.
        firePropertyChange("selectDate", calendar, selectCalendar);

        this.setVisible(false);
    }

    private void setYear()
    {
        int year = workCalendar.get(Calendar.YEAR);

        // A fresh JLabel supplies the default foreground, which resets columns that are no longer
        // the current year.
        Color labelColor = new JLabel().getForeground();

        for (Component item : getComponents())
        {
            if (item instanceof JLabel)
            {
                JLabel label = (JLabel) item;

                String labelName = label.getName();
                if (labelName.startsWith("year_"))
                {
                    // The column index follows the "year_" prefix.
                    int index = Integer.parseInt(labelName.substring(5));
                    if ((year + index) == currentYear)
                        label.setForeground(currentColor);
                    else
                        label.setForeground(labelColor);

                    label.setText(String.valueOf(year + index));
                }
            }
        }
    }

    public void setCalendar(Calendar calendar)
    {
        // A null value is ignored, and the previous value and window are kept.
        if (calendar != null)
        {
        	// The caller's object is stored as it is and becomes the old value of later selectDate
        	// events, while workCalendar is a clone, so shifting years does not touch it.
        	this.calendar = calendar;
            workCalendar = (Calendar) calendar.clone();

            // Starting two years back puts the given year in the middle column (index 2).
            workCalendar.add(Calendar.YEAR, -2);
            setYear();
            updateHighlight(-1, -1);
        }
    }
}
