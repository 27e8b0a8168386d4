/*
 * Canvas that draws a row of labelled cells for the values from startValue to endValue in steps of
 * stepValue, each cell toggled by the user. The selection is exchanged as a long bit mask, with
 * bit i for cell i: setData reads a mask and getData rebuilds one, so 5 means the first and third
 * cells. A click in the lower half toggles a cell, and so does every mouse move made while Shift
 * is held.
 */
package seltevo.billing.module.common;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

public class Editor extends Canvas
{
	private Font font=null;
	private FontMetrics FM=null;
	private int startValue=1;
	private int stepValue=1;
	private boolean[] selected=null;
	private int count=1;

	public Editor()
	{
		font=new Font("", Font.PLAIN, 10);

		setData(1, 1, 1, 0);

		//событие нажания мышкой на поле
		final AreaMaker am=new AreaMaker();

		addMouseMotionListener(new MouseMotionAdapter()
            {
                public void mouseMoved(MouseEvent e)
                {
					if(e.isShiftDown())
						am.makeArea(e);
                }
            }
		);

		addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    am.makeArea(e);
                }
            }
        );
	}

	class AreaMaker
	{
		int x=0;
		int y=0;
		int w=0;
		int h=0;
		int cw=0;
		int offsetX=0;

		public void makeArea(MouseEvent e)
		{
			//проверим нужно ли выделять эту область
			if(!inArea(e)) return;

			// inArea must run first, since it fills the fields read here. With width 100 and 3
			// cells, cw is 33 and offsetX is 0, so x=70 picks cell 2.
			int c=(x-offsetX)/cw;
			selected[c]=!selected[c];

			repaint();
		}

		private boolean inArea(MouseEvent e)
		{
			x=e.getX();
			y=e.getY();
			w=getSize().width;
			h=getSize().height;

			cw=w/count;
			offsetX=(w-count*cw)/2;

			if(y<h/2+1||y>h-1) return false;
			if(x<offsetX||x>=offsetX+count*cw) return false;

			return true;
		}
	}

	public void setData(int startValue, int endValue, int stepValue, long value)
	{
		this.startValue=startValue;
		this.stepValue=stepValue;
		// Example: start 1, end 12, step 3 gives four cells labelled 1 - 3, 4 - 6, 7 - 9 and 10 -
		// 12.
		selected=new boolean[(endValue-startValue)/stepValue+1];
		count=(endValue-startValue)/stepValue+1;

		for(int i=0; i<selected.length; i++)
		{
			if((value&((long)Math.pow(2, i)))>0) selected[i]=true;
		}

		repaint();
	}

	public long getData()
	{
		long value=0;

		for(int i=0; i<selected.length; i++)
		{
			if(selected[i]) value=value|(long)Math.pow(2, i);
		}

		return value;
	}

	public void paint(Graphics g)
	{
		// A single cell draws nothing.
		if(count==1) return;

		g.setFont(font);
		FM=g.getFontMetrics(font);

		int w=getSize().width;
		int h=getSize().height;

		int cw=w/count;

		int offsetX=(w-count*cw)/2;
		int value=startValue;
		for(int i=0; i<count; i++)
		{
			String title=new StringBuilder().append(value).toString();
			value+=stepValue;

			if(stepValue>1)
			{
				title=new StringBuilder().append(title).append(" - ").append(value-1).toString();
			}

			g.setColor(Color.black);
			g.drawString(title, offsetX+1+i*cw+(cw-FM.stringWidth(title))/2, h/2-1);

			g.setColor(selected[i]?Color.blue:Color.white);
			g.fillRect(offsetX+i*cw+1, h/2+1, cw-2, h/2-2);
		}
	}
}
