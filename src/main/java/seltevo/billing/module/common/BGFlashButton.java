/*
 * A button that animates its icon by cycling through an inclusive range of list indices on a
 * background thread, sleeping timeout milliseconds between frames. stopFlash interrupts that
 * thread and shows one still icon. Reads and writes of the icon list synchronize on the list
 * itself.
 */
package seltevo.billing.module.common;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;

public class BGFlashButton extends JButton implements Runnable
{
    private List<Icon> iconList;
    private long timeout;
    private Thread thread;
    /**
     * animateIndex1 and animateIndex2 bound the animated frames and are inclusive at both ends.
     */
    private int animateIndex1;
    private int animateIndex2;

    public BGFlashButton(List<Icon> iconList, long timeout, boolean suspendedCreate)
    {
        super();
        this.iconList = iconList;
        this.timeout = timeout;
        // A suspended button shows icon 0 and starts no thread.
        if (suspendedCreate){
            stopFlash();
        } else{
            startFlash();
        }
    }

    public void run()
    {
        // Starts at the range's first index. Example: indices 1 to 3 show 1, 2, 3, 1 and so on.
        int currFrame = animateIndex1;
        try
        {
            while (!Thread.interrupted())
            {
                // When the list is too short for the range, no frame is drawn but the loop still
                // sleeps, so it waits instead of spinning.
                if ((iconList != null) && (iconList.size() > animateIndex2))
                {
                    synchronized (iconList)
                    {
						setIcon(iconList.get(currFrame));
                        currFrame++;
                        if (currFrame > animateIndex2)
                        {
                            currFrame = animateIndex1;
                        }
                    }
                }
                // An interrupt during the sleep throws InterruptedException and ends run; one
                // arriving between steps ends the loop through Thread.interrupted.
                Thread.sleep(timeout);
            }
        }
        catch (InterruptedException e)
        {
        }
    }

    public void startFlash()
    {
        // Leaves index 0 out of the cycle, since stopFlash() shows it as the idle icon; with four
        // icons the range is 1 to 3.
        startFlash(1, iconList.size() - 1);
    }

    public void startFlash(int i1, int i2)
    {
        animateIndex1 = i1;
        animateIndex2 = i2;
        // At most one thread runs; a call while animating only changes the range that the running
        // loop reads.
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stopFlash()
    {
        stopFlash(0);
    }

    public void stopFlash(int iconIndex)
    {
        if (thread != null)
        {
            thread.interrupt();
            // Clearing the reference lets the next startFlash create a new thread.
            thread = null;
        }
        if ((iconList != null) && iconList.size() > iconIndex)
        {
            synchronized (iconList)
            {
				setIcon(iconList.get(iconIndex));
            }
        }
    }

    public void setIconToIndex(int index, Icon icon, boolean setIconNow){
        synchronized (iconList){
            this.iconList.set(index, icon);
            if(setIconNow){
                this.setIcon(icon);
            }
        }
    }
}
