package ru.seltevo.common.client;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Look-and-feel settings of the client: button height, and the look-and-feel class with its
 * theme. The user's choice is stored in the user config under this class's name + ".laf",
 * ".lafTheme", ".minfont".
 */
public class LookAndFeelUtils
{
    /** Height of buttons in pixels. */
    public static final AtomicInteger BUTTON_HEIGHT = new AtomicInteger(24);

    /** A look-and-feel class and the name of its theme (may be null). */
    public static class LookAndFeelTheme
    {
        private final Class<?> lafClass;
        private final String themeName;

        public LookAndFeelTheme(Class<?> lafClass, String themeName)
        {
            this.lafClass = lafClass;
            this.themeName = themeName;
        }

        public Class<?> getLafClass()
        {
            return lafClass;
        }

        public String getThemeName()
        {
            return themeName;
        }
    }

    /** The look-and-feel of the class name; an unknown class is an IllegalArgumentException. */
    public static LookAndFeelTheme getTheme(String lafClass, String theme)
    {
        try
        {
            return new LookAndFeelTheme(Class.forName(lafClass), theme);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalArgumentException("Unknown look and feel " + lafClass, e);
        }
    }
}
