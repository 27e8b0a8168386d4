/*
 * Runs one background thread per NAS that forcibly kills connections whose session started in a
 * month other than the current one, or before an optional border time from the RADIUS setup. The
 * constructor reads the NAS config and starts the thread itself when month breaking is enabled, so
 * creating the object is enough. Each pass picks candidates from the NAS connection list, waits
 * while database load is high, kills roughly half of them at random with a one-second pause after
 * each kill, and stops after 100 kills. It then sleeps for the configured period before the next
 * pass.
 */
package seltevo.billing.server.processor.dialup;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.radius.RadiusSetup;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNas;
import ru.seltevo.bgbilling.modules.dialup.radius.DialUpNasConnection;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.StopableThread;

/**
 * Класс для периодического принудительного обрыва сессий в новый месяц. Работает с каждым NAS в отдельном потоке.
 */
public class ConnectionBreaker extends StopableThread {
    /**
     * Логгер.
     */
    private static Logger logger = Logger.getLogger("processor");

    /**
     * NAS, для которого поднят поток.
     */
    private DialUpNas nas;

    /**
     * Период обрыва сессий (параметр month.break.period).
     */
    private final int monthBreakPeriod;

    /**
     * Создание ConnectionBreaker. Старт потока при необходимости.
     *
     * @param nas NAS, соединения которого обрабатываются
     */
    public ConnectionBreaker(DialUpNas nas) {
        this.nas = nas;

        ParameterMap nasConf = nas.getConf();
        // Period in seconds, default 3600; it is multiplied by 1000 for the sleep between passes.
        this.monthBreakPeriod = nasConf.getInt("month.break.period", 3600);
        int monthWrap = nasConf.getInt("month.break", 0);
        // With month.break zero or unset the thread is never started and the object does nothing;
        // start() comes after monthBreakPeriod is assigned, so the new thread sees its final
        // value.
        if (monthWrap > 0) {
            start();
            logger.info("Starting connections month breaker " + nas.getNasIdentifier());
        }

    }

    @Override
    public void run() {
        Iterator<DialUpNasConnection> iter = null;
        Random random = new Random();

        //случайная задержка до минуты на старте
        int wait = 60000;

        try {
            // A random delay of 0 to 59999 ms, so breakers created together do not all begin
            // scanning at the same moment.
            sleep(random.nextInt(wait));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        logger.info("Starting ConnectionBreaker for: " + nas);

        //цикл
        while (working) {
            Calendar now = new GregorianCalendar();
            int month = now.get(Calendar.MONTH);

            // borderTime may be null; the selection test below then relies on the month alone.
            Calendar borderTime = TimeUtils.parseCalendar(RadiusSetup.getRadiusSetup().get("drop.session.before.time", null), "dd.MM.yyyy HH:mm:ss");

            // Если соединений нет, ждём и берём итератор заново.
            iter = nas.connections().iterator();
            // An empty list waits one minute and fetches a fresh iterator; if that is still empty,
            // the inner loop does nothing and the pass goes straight to the period sleep.
            if (iter == null || !iter.hasNext()) {
                try {
                    sleep(wait);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                iter = nas.connections().iterator();
            }

            try {
                int maxCount = 100;
                while (iter.hasNext()) {
                    DialUpNasConnection con = iter.next();

                    //выбираем сессии, открытые в прошлом месяце или раньше граничного времени
                    Calendar startTime = con.getSession().getStartTime();
                    // Example: now is March and borderTime is 10.03 00:00; a session started 05.03
                    // is a candidate, one started 12.03 is skipped, and one started in February is
                    // a candidate whatever the border is.
                    if (startTime == null
                            || startTime.get(Calendar.MONTH) == month && (borderTime == null || !startTime.before(borderTime))) {
                        continue;
                    }

                    // Кандидат на обрыв прошлис сессий
                    con.getSession().addLogDebug("Candidate to month break..");

                    // While master pool load is above 0.2, this candidate rechecks after random
                    // pauses of up to 5 s, so one pass can stall for as long as the load stays
                    // high.
                    while (Setup.getSetup().getMasterPoolLoad() > 0.2) {
                        con.getSession().addLogInfo("Month break skip by database load");
                        sleep(random.nextInt(5000));
                    }
                    // A coin flip: candidates not killed now stay candidates for later passes.
                    if (random.nextInt(2) == 1) {
                        maxCount--;
                        con.kill(nas);
                        con.getSession().addLogInfo("Month break, maxCount=" + maxCount);

                        sleep(1000);

                        // maxCount starts at 100, so a single pass kills at most 100 connections.
                        if (maxCount == 0) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including an interrupt during sleep, ends the rest of this pass;
                // the loop still goes on to the period sleep.
                logger.error(e.getMessage(), e);
            }

            try {
                // A new pass starts month.break.period seconds after the previous one ends.
                sleep(monthBreakPeriod * 1000L);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        // Reached only after working is cleared, once the current sleep or pass has finished.
        logger.info("Stopping ConnectionBreaker for: " + nas);
    }

}
