package com.zaldavio.vault.views;

/**
 * Receives the sort type and mime filter together whenever either changes.
 */
public interface OnSortFilterListener {
	void onFilterSortChanged(SortFilterMenu.SortType sortType, String filter);
}
