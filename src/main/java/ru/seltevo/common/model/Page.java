package ru.seltevo.common.model;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;

/**
 * A page of a paged list: 1-based index, size and page count. The server describes the page it
 * sent in an element with the attributes pageIndex and pageCount.
 */
public class Page {

    private final int pageIndex;
    private final int pageSize;
    private int pageCount = 1;

    public Page(int pageIndex, int pageSize) {
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * The pageIndex attribute of the server's element, 0 when absent or not a number.
     */
    public static int getPageIndex(Element element) {
        return Utils.parseInt(element.getAttribute("pageIndex"), 0);
    }

    /**
     * The pageCount attribute of the server's element, 0 when absent or not a number.
     */
    public static int getPageCount(Element element) {
        return Utils.parseInt(element.getAttribute("pageCount"), 0);
    }
}
