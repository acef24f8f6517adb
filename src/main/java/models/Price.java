package models;

public class Price {
	public int Id;
	public String Name;
	public Double Val;
}
