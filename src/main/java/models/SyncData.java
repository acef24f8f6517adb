package models;

import java.util.List;

public class SyncData {
	public List<Price> Prices;
	public List<Store> Stores;
	public List<Staff> Staffs;
	public List<Param> Params;
	public List<Cash> Cashes;
	public List<SubCode> SubCodes;
	public List<Department> Departments;
}
