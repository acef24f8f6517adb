package utils;

/**
 * The stock count's result filters, in the order of the results spinner (R.array.inventories_result_menu).
 */
public enum InventoryResultType {
	All, Entry, NotEntry, EntryDiff, AllDiff
}
