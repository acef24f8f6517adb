package models;

public class Cash {
	public int Id;
	public String Name;
}
