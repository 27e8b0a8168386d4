package seltevo.billing.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventObject;
import java.util.Map;

/**
 * Аналог системы интерфейсов action в swing, только немного изнаределенный (без константы с описанием action). Можно вызвать в двух
 * вариантах, указав стринговое имя класса,для этого он длин быть известен для загрузки ClassLoader`ом, либо передать как параметр сам
 * класс.
 * 
 */

public abstract class BGAction implements MouseListener, ActionListener {
	/**
	 * Методом выполнения действия
	 * 
	 * @param event -
	 *            произошедшее событие
	 * @param args -ассоциативный массив параметров
	 */
	public abstract void actionPerformed(EventObject event, Map<String, ?> args);

	/**
	 * Выполнение действия, по имени класса, который будет использоваться для выполнения. Данный класс долже быть public и в нем должен
	 * быть конструктор без параметров
	 * 
	 * @param classAction
	 * @param event
	 * @param args
	 */
	public static void perform(String classAction, EventObject event, Map<String, ?> args) {
		// Only ClassNotFoundException is caught and printed. A class that is not a BGAction makes
		// asSubclass throw ClassCastException to the caller.
		try {
			Class<?> clazz = Class.forName(classAction);
			Class<? extends BGAction> action = clazz.asSubclass(BGAction.class);
			perform(action, event, args);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * вызов action
	 * 
	 * @param action
	 * @param event
	 * @param args
	 */
	public static void perform(Class<? extends BGAction> action, EventObject event, Map<String, ?> args) {
		try {
			// A new instance is made on every call, so the class needs a public no-argument
			// constructor and keeps no state between calls.
			BGAction act = action.newInstance();
			act.actionPerformed(event, args);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Listener entry points pass a null args map, so implementations must accept null args.
	 */
	public void actionPerformed(ActionEvent e) {
		actionPerformed(e, null);
	}

	public void mouseClicked(MouseEvent e) {
		actionPerformed(e, null);
	}

	/**
	 * Only clicks run the action; the other mouse events are ignored.
	 */
	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

	public void mousePressed(MouseEvent e) {}

	public void mouseReleased(MouseEvent e) {}
}
