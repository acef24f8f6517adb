package models;

public class InventoryBarcodeDetail {
	public String Name;
	public String Department;
	public String Staff;
	public String ExplDate;
	public String Code;
	public int BarcodeId;
	public int DepartmentId;
	public int StaffId;
}
