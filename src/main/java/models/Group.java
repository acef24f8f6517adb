package models;

public class Group {
	public int Id;
	public String Name;
	public int ParenId;
	public String Path;
}
