package models;

public class Department {
	public int Id;
	public String Name;
}
