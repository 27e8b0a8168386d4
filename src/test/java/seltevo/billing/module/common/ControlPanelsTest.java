package seltevo.billing.module.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.common.model.Period;
import seltevo.billing.common.TimeUtils;

/** Rules of the period and page control panels. */
class ControlPanelsTest
{
    @Test
    void pagerMovesWithinCountAndKeepsSizePerKey() throws Exception
    {
        System.getProperties().putIfAbsent("client.userconfig",
                java.nio.file.Files.createTempDirectory("client").resolve("user.properties").toString());
        BGControlPanelPages pages = new BGControlPanelPages();
        List<String> events = new ArrayList<String>();
        pages.addPropertyChangeListener(e -> events.add(e.getPropertyName() + ":" + e.getNewValue()));
        pages.setPageCount(2);
        pages.setPageIndex(1);
        pages.toNextButton_actionPerformed(null);
        pages.toNextButton_actionPerformed(null);
        pages.toPrevButton_actionPerformed(null);
        assertEquals(List.of("toNext:2", "toPrev:1"), events);

        pages.setSetupData(ClientSetup.getInstance());
        pages.setKey("test.pages");
        pages.setPageIndex(2);
        pages.setPageSize(50);
        assertEquals(1, pages.getPageIndex());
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
        period.addPropertyChangeListener("date1", events::add);
        period.setDateCalendar1(new GregorianCalendar(2024, Calendar.MARCH, 5));
        period.setDateString2("10.03.2024");
        Period p = period.getPeriod();
        assertEquals("05.03.2024-10.03.2024", TimeUtils.format(p.getDateFrom(), "dd.MM.yyyy") + "-" + TimeUtils.format(p.getDateTo(), "dd.MM.yyyy"));
        assertEquals(1, events.size());
        period.reset();
        assertNull(period.getDate1());

        BGControlPanelMonthAndDays month = new BGControlPanelMonthAndDays();
        month.setDate(new GregorianCalendar(2024, Calendar.FEBRUARY, 1));
        month.setBeginDay(20);
        month.setEndDay(10);
        assertEquals(20, month.getBeginDate().get(Calendar.DAY_OF_MONTH));
        assertEquals(29, month.getEndDate().get(Calendar.DAY_OF_MONTH));
    }
}
