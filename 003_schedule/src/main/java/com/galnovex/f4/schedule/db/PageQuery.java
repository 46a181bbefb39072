/*
 * Holds one page of a query result: the page size, the total row count and page count, the current
 * page number, and that page's rows. It only stores values; the query that fills it computes the
 * totals and the page.
 */
package com.galnovex.f4.schedule.db;

import java.util.List;

/**
 * 分页查询结果
 */
public class PageQuery<T> {

	private int pageSize;

	private int totalRecords;

	private int totalPages;

	private int curPage;

	private List<T> records;

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getTotalRecords() {
		return totalRecords;
	}

	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public int getCurPage() {
		return curPage;
	}

	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}

	public List<T> getRecords() {
		return records;
	}

	public void setRecords(List<T> records) {
		this.records = records;
	}
}
