package models;

public class Product {
	public int Id;
	public String Name;
	public String UnitName;
	public int GroupId;
	public String Code;
	public Integer Plu;
	public String Path;
	public Double Rest;
}
