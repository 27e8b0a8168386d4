package ru.seltevo.common.model;

/**
 * An id with a title; lists and combo boxes show the title.
 */
public class IdTitle {

    private final int id;
    private final String title;

    public IdTitle(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }
}
