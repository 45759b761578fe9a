package com.nortazo.mango.model;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of results. last is the last document read, to pass back to resume the query after
 * it; total is the number of rows in all pages when the source knows it.
 */
public class Page<T> {

    private List<T> rows = new ArrayList<>();
    private int page;
    private int pageSize;
    private long total;
    private DocumentSnapshot last;

    public Page(int page, int pageSize) {
        this.page = page;
        this.pageSize = pageSize;
    }

    public Page(List<T> rows, int page, int pageSize, long total) {
        this.rows = rows;
        this.page = page;
        this.pageSize = pageSize;
        this.total = total;
    }

    public List<T> getRows() {
        return rows;
    }

    public void setRows(List<T> rows) {
        this.rows = rows;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public long getTotal() {
        return total;
    }

    public DocumentSnapshot getLast() {
        return last;
    }

    public void setLast(DocumentSnapshot last) {
        this.last = last;
    }
}
