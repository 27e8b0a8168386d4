/*
 * Tests the client's Swing control panels: the pager, the period panel, the month-and-days panel,
 * the month popup and the file selection panel. The @BeforeAll step points ClientSetup at a
 * temporary user config, so the pager's per-key page size is written there. The two tests that
 * need a real window skip themselves when headless. The click helper calls mouse listeners
 * directly. The find helper walks the component tree to reach buttons that have no field access.
 */
package seltevo.billing.module.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.Timer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.common.model.Period;
import seltevo.billing.common.TimeUtils;

/** Rules of the period, month, page and file control panels. */
class ControlPanelsTest
{
    /**
     * Runs once per class, before any pager reads or writes user settings.
     */
    @BeforeAll
    static void userConfig() throws Exception
    {
        // putIfAbsent keeps a path already set by another test class in the same JVM, so every
        // class in a run shares one user.properties.
        System.getProperties().putIfAbsent("client.userconfig",
                java.nio.file.Files.createTempDirectory("client").resolve("user.properties").toString());
    }

    @Test
    void pagerMovesWithinCountAndKeepsSizePerKey() throws Exception
    {
        BGControlPanelPages pages = new BGControlPanelPages();
        List<String> events = new ArrayList<String>();
        pages.addPropertyChangeListener(e -> events.add(e.getPropertyName() + ":" + e.getNewValue()));
        // With two pages and index 1, the first "next" fires toNext:2. The second "next" fires
        // nothing because index 2 is the last page. "prev" then fires toPrev:1. The asserted list
        // therefore proves the pager never moves past the page count.
        pages.setPageCount(2);
        pages.setPageIndex(1);
        pages.toNextButton_actionPerformed(null);
        pages.toNextButton_actionPerformed(null);
        pages.toPrevButton_actionPerformed(null);
        assertEquals(List.of("toNext:2", "toPrev:1"), events);

        // Once setup data and a key are given, the page size is stored under that key, and
        // changing it sends the index back to page 1.
        pages.setSetupData(ClientSetup.getInstance());
        pages.setKey("test.pages");
        pages.setPageIndex(2);
        pages.setPageSize(50);
        assertEquals(1, pages.getPageIndex());
        // A second pager with the same key must read 50, so the size survives in ClientSetup and
        // not just in the first instance.
        BGControlPanelPages again = new BGControlPanelPages();
        again.setSetupData(ClientSetup.getInstance());
        again.setKey("test.pages");
        assertEquals(50, again.getPageSize());
    }

    @Test
    void periodComesFromCalendarButtonsAndDaysStayInMonth()
    {
        BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
        List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
        // The listener is bound to "date1" only, so the single expected event comes from
        // setDateCalendar1 and not from setDateString2.
        period.addPropertyChangeListener("date1", events::add);
        period.setDateCalendar1(new GregorianCalendar(2024, Calendar.MARCH, 5));
        period.setDateString2("10.03.2024");
        Period p = period.getPeriod();
        assertEquals("05.03.2024-10.03.2024", TimeUtils.format(p.getDateFrom(), "dd.MM.yyyy") + "-" + TimeUtils.format(p.getDateTo(), "dd.MM.yyyy"));
        assertEquals(1, events.size());
        // reset must clear the first date back to null.
        period.reset();
        assertNull(period.getDate1());

        BGControlPanelMonthAndDays month = new BGControlPanelMonthAndDays();
        // February of a leap year, so the month has 29 days.
        month.setDate(new GregorianCalendar(2024, Calendar.FEBRUARY, 1));
        month.setBeginDay(20);
        // The end day 10 lies before the begin day 20. The asserted result keeps the begin on the
        // 20th and puts the end on the 29th, the month's last day.
        month.setEndDay(10);
        assertEquals(20, month.getBeginDate().get(Calendar.DAY_OF_MONTH));
        assertEquals(29, month.getEndDate().get(Calendar.DAY_OF_MONTH));
    }

    @Test
    void monthPopupPicksClickedMonthOfShownYearEveryTime()
    {
        BGPopup popup = new BGPopup();
        List<String> picked = new ArrayList<String>();
        popup.addPropertyChangeListener("selectDate", e -> picked.add(TimeUtils.format(((Calendar) e.getNewValue()).getTime(), "dd.MM.yyyy")));
        // Seeded on the 31st, the picked month has only 28 days, so the expected day is clamped to
        // the 28th.
        popup.setCalendar(new GregorianCalendar(2024, Calendar.JANUARY, 31));
        click(popup, "panel_3_1");
        // The second click must give the same date as the first, so a pick does not shift the year
        // or month that the next click reads.
        click(popup, "panel_3_1");
        assertEquals(List.of("28.02.2025", "28.02.2025"), picked);

        BGPopup fresh = new BGPopup();
        List<Calendar> now = new ArrayList<Calendar>();
        fresh.addPropertyChangeListener("selectDate", e -> now.add((Calendar) e.getNewValue()));
        // A popup with no calendar set shows the current year. The panel index is this month plus
        // one, modulo 12, so in December (11) it is panel_2_0.
        click(fresh, "panel_2_" + (new GregorianCalendar().get(Calendar.MONTH) + 1) % 12);
        assertEquals(new GregorianCalendar().get(Calendar.YEAR), now.get(0).get(Calendar.YEAR));
    }

    /**
     * Looks only at the popup's direct children and calls each mouse listener synchronously, with
     * no event queue and no window, so it also works headless.
     */
    private static void click(Container popup, String name)
    {
        for (Component c : popup.getComponents())
            if (name.equals(c.getName()))
                for (MouseListener l : c.getMouseListeners())
                    l.mouseClicked(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
    }

    /**
     * The pager popup is a real window, so this test needs a display.
     */
    @Test
    void pagerPopupDigitReplacesSeededPageOnEveryOpening() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        JFrame frame = new JFrame();
        BGControlPanelPages pages = new BGControlPanelPages();
        frame.add(pages);
        frame.pack();
        frame.setVisible(true);
        // 50 pages keeps both typed digits within range.
        pages.setPageCount(50);
        Field field = BGControlPanelPages.class.getDeclaredField("popup");
        field.setAccessible(true);
        // get(null) succeeds only because the field is static, so all pagers share one popup.
        Container popup = (Container) field.get(null);
        // Each pass reopens the popup, types one digit and confirms. Landing on exactly that digit
        // both times shows that the page put into the popup on opening is replaced, not extended,
        // for example not 13 or 15.
        for (String digit : new String[] { "3", "5" })
        {
            pages.setPopupVisible(true);
            find(popup, AbstractButton.class, digit).doClick();
            find(popup, AbstractButton.class, "Ok").doClick();
            assertEquals(Integer.parseInt(digit), pages.getPageIndex());
        }
        frame.dispose();
    }

    @Test
    void fileChooserOffersAllFilesOnEveryOpening()
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        BGSelectFilePanel panel = new BGSelectFilePanel(new JFrame(), false);
        panel.setFileFilters("csv:CSV;txt:Text");
        List<String> offered = new ArrayList<String>();
        // The chooser is modal and blocks doClick, so this timer finds the showing chooser,
        // records the number of its filters and whether accept-all is among them, then cancels it
        // to let the click return.
        Timer closer = new Timer(100, e -> {
            for (Window window : Window.getWindows())
            {
                JFileChooser chooser = window.isShowing() ? find(window, JFileChooser.class, null) : null;
                if (chooser != null)
                {
                    offered.add(chooser.getChoosableFileFilters().length + " "
                            + Arrays.asList(chooser.getChoosableFileFilters()).contains(chooser.getAcceptAllFileFilter()));
                    chooser.cancelSelection();
                }
            }
        });
        closer.start();
        // The chooser is opened twice to show that a second opening does not pile its filters onto
        // those of the first.
        find(panel, AbstractButton.class, "...").doClick();
        find(panel, AbstractButton.class, "...").doClick();
        closer.stop();
        // "3 true" means the two filters parsed from "csv:CSV;txt:Text" plus the accept-all
        // filter, with no duplicates on the second opening.
        assertEquals(List.of("3 true", "3 true"), offered);
    }

    /** The first component of the type (with that text, for a button) under root. */
    @SuppressWarnings("unchecked")
    private static <T extends Component> T find(Container root, Class<T> type, String text)
    {
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
                return (T) c;
            T found = c instanceof Container ? find((Container) c, type, text) : null;
            if (found != null)
                return found;
        }
        return null;
    }
}
