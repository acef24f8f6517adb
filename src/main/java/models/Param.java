package models;

public class Param {
	public String Name;
	public String Val;
}
