package models;

public class Staff {
	public int Id;
	public String Name;
}
