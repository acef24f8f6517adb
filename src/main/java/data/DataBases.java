/*
 * Keeps a list of database files in an XML file under a FINA folder on external storage, where
 * each database element has file, name and version children in that order. onInitDataBase runs
 * first: it creates the folder and a list with one default entry, then raises stored versions to
 * the one in the assets. Each public operation reads the whole document again, edits it as DOM and
 * writes it back through SaveXmlFile. Children are found by position (0 file, 1 name, 2 version),
 * which relies on there being no whitespace nodes between elements.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import fina.main.R;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utils.Utils;

public class DataBases {

	private Context mContext;
	
	public DataBases(Context context){
		this.mContext = context;
	}
	
	//get existing xml document
	private Document getExistingDocument(){
		// Returns null if the file is missing or cannot be read. Callers use the result inside
		// their own try, so such a failure ends in their default result.
		Document doc = null;
	
		try{
			File databases = new File(Environment.getExternalStorageDirectory().
					getAbsolutePath() + "/FINA", "inventory_databases.xml");
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setValidating(false);
			//the file lives on shared storage, so entity references are not expanded
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			//nor is any external entity or DTD read: each resolves to nothing (the file has none)
			docBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			doc = docBuilder.parse(databases);
		}catch(Exception ex){ex.printStackTrace();}
		
		return doc;
	}
	
	//get current database version from assets
	private int getDbVersion(){
		// Stays 0 when version.txt is missing or not a number, so any stored version that is not
		// negative is left as it is.
		int version = 0;

		try{
			InputStream stream = mContext.getAssets().open("version.txt");
			String sVersion = Utils.convertStreamToString(stream);
			version = Integer.valueOf(sVersion.trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return version;
	}
	
	//get all databases
	public ArrayList<HashMap<String, String>> getDataBases(){
		ArrayList<HashMap<String, String>> result = 	new ArrayList<HashMap<String,String>>();
		
		try{
			Document doc = getExistingDocument();
	
			NodeList nlNodes = doc.getElementsByTagName("database");
			
			for(int s = 0; s < nlNodes.getLength(); s++){
			
				Node fstNode = nlNodes.item(s);
				
				HashMap<String, String> hMap = new HashMap<String, String>();
					
				// Each child becomes a map entry keyed by its tag, such as file, name and version.
				// Text nodes, if present, would add entries keyed #text.
				for(int childIndex = 0; childIndex < fstNode.getChildNodes().getLength(); childIndex++){
					Node child = fstNode.getChildNodes().item(childIndex);
					if(childIndex == 1)
						hMap.put(child.getNodeName(), child.getTextContent());
					else
						hMap.put(child.getNodeName(), child.getTextContent());
				}
				result.add(hMap);
			}
		}catch(Exception ex){ex.printStackTrace();}
		
		return result;
	}
	
	//initial create file if doesn't exists
	public boolean onInitDataBase(){
		boolean result = false;
		
		try{		
			//create folder if doesn't exists
			File folder = new File(Environment.getExternalStorageDirectory().
					getAbsolutePath() + "/FINA");
			// mkdir creates only this one folder level under the storage root.
			if(!folder.isDirectory())
				folder.mkdir();
			
			//create xml file and put in folder if doesn't exists
			File databases = new File(Environment.getExternalStorageDirectory().
					getAbsolutePath() + "/FINA", "inventory_databases.xml");
			if(!databases.exists()){
				// SaveXmlFile below writes the complete document over this empty file.
				databases.createNewFile();
				
				//create document
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				Document doc = docBuilder.newDocument();
				
				//create root element
				Element rootElement = doc.createElement("databases");
				doc.appendChild(rootElement);
				
				//create database element
				Element database = doc.createElement("database");
				rootElement.appendChild(database);
				
				//create file element
				Element file = doc.createElement("file");
				file.appendChild(doc.createTextNode("fina.db"));
				database.appendChild(file);
	
				//create name element
				Element name = doc.createElement("name");
				name.appendChild(doc.createTextNode(mContext.getResources().
						getString(R.string.dziritadi_magazia)));
				database.appendChild(name);
				
				//create version element
				SharedPreferences settings = mContext.getSharedPreferences("DataBase", Context.MODE_PRIVATE);
				Element version = doc.createElement("version");
				version.appendChild(doc.createTextNode(String.valueOf(settings.
						getInt("currentVersion", 1))));
				database.appendChild(version);
				
				SaveXmlFile(doc);
			}
			
			//update current version if database version was changed
			onUpdateDatabaseVersion();
			result = true;
		}catch(Exception ex){ex.printStackTrace();}
		
		return result;
	}
	
	//internal method to update current database version
	private void onUpdateDatabaseVersion(){
		
		try{
			int newVersion = getDbVersion();
			
			Document doc = getExistingDocument();
	
			NodeList nlNodes = doc.getElementsByTagName("database");
			// Entries are checked in document order. The first one whose stored version is already
			// at least the asset version ends the method without saving: stored 3 and asset 3
			// changes nothing, while stored 2 and asset 3 writes 3 into that entry.
			for(int s = 0; s < nlNodes.getLength(); s++){
				Node fstNode = nlNodes.item(s);
				//version stored in the xml file
				int version = Integer.valueOf(fstNode.getChildNodes().item(2).
						getTextContent().trim());
				if (version >= newVersion)
					return;
				//set new version
				fstNode.getChildNodes().item(2).setTextContent(String.valueOf(newVersion));
			}
			SaveXmlFile(doc);
			
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	//add database in xml file
	public String onAddDataBase(String name){
		String next = "";
		
		try{
			File databases = new File(Environment.getExternalStorageDirectory().
					getAbsolutePath() + "/FINA", "inventory_databases.xml");
			// Worked out from the last entry before the new one is appended, so the new file is
			// numbered one past it.
			String[] nextVal = getNextDatabaseNumber();
			
			Document doc = getExistingDocument();
			Element rootElement = doc.getDocumentElement();
			
			//create database element
			Element database = doc.createElement("database");
			rootElement.appendChild(database);
			
			//create file element
			Element file = doc.createElement("file");
			file.appendChild(doc.createTextNode(nextVal[0]));
			database.appendChild(file);
			
			//create name element
			Element d_name = doc.createElement("name");
			d_name.appendChild(doc.createTextNode(name));
			database.appendChild(d_name);
			
			//create version element
			Element version = doc.createElement("version");
			version.appendChild(doc.createTextNode(nextVal[1]));
			database.appendChild(version);
			
			SaveXmlFile(doc);
			// Returns the new file name, such as fina_2.db, or an empty string if any step failed.
			// The database file itself is not created here.
			next = nextVal[0];
		}catch(Exception ex){ex.printStackTrace();}
		
		return next;
	}
	
	public boolean onDeleteDatabase(String name){
		boolean result = false;
		
		try{
			Document doc = getExistingDocument();
			
			NodeList nlNodes = doc.getElementsByTagName("database");
			
			for(int s = 0; s < nlNodes.getLength(); s++){
				Node fstNode = nlNodes.item(s);
				// Matches on the file child, not the display name, and passes that file name to
				// Context.deleteDatabase. Returns true even when no entry matches.
				if(fstNode.getChildNodes().item(0).getTextContent().trim().contentEquals(name)){
					fstNode.getParentNode().removeChild(fstNode);
					mContext.deleteDatabase(name);
					SaveXmlFile(doc);
					break;
				}
			}
			result = true;
		}catch(Exception ex){ex.printStackTrace();}
		
		return result;
	}
	
	public boolean onUpdateDataBaseName(String databaseName, String newName){
		boolean result = false;
		
		try{
			Document doc = getExistingDocument();
			
			NodeList nlNodes = doc.getElementsByTagName("database");
			
			for(int s = 0; s < nlNodes.getLength(); s++){
				Node fstNode = nlNodes.item(s);
				// Finds the entry by its file name and replaces only the name child; the file and
				// version children stay as they are.
				if(fstNode.getChildNodes().item(0).getTextContent().trim().contentEquals(databaseName)){
					fstNode.getChildNodes().item(1).setTextContent(newName);
					SaveXmlFile(doc);
					break;
				}
			}
			result = true;
		}catch(Exception ex){ex.printStackTrace();}
		return result;
	}
	
	//save xml file
	private void SaveXmlFile(Document doc) throws Exception{	
		// Overwrites the whole list file with the serialized document. It throws instead of
		// catching, so each caller's catch decides the result.
		File databases = new File(Environment.getExternalStorageDirectory().
				getAbsolutePath() + "/FINA", "inventory_databases.xml");
		//write the content into xml file
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(databases);	
		transformer.transform(source, result);
	}
	
	//get next database name depended on current
	private String[] getNextDatabaseNumber(){
		String[] next = new String[2];
		
		Document doc = getExistingDocument();
		
		NodeList nlNodes = doc.getElementsByTagName("database");
		
		//get latest database
		Node fstNode = nlNodes.item(nlNodes.getLength()-1);
		
		//extract version number from file
		String fileVer = fstNode.getChildNodes().item(0).getTextContent();
		int version = 1;
		// The number comes from the part before the first dot. "fina.db" has no underscore, so 1
		// is kept and becomes fina_2.db; "fina_3.db" yields 3 and becomes fina_4.db.
		if(fileVer.split("\\.")[0].contains("_")){
			version = Integer.valueOf(fileVer.split("\\.")[0].split("_")[1]);
		}
		next[0] = "fina_" + String.valueOf(++version) + ".db";
		
		//get current version of database
		String ver = fstNode.getChildNodes().item(2).getTextContent();
		// The new entry copies the last entry's version text.
		next[1] = ver;
		
		return next;
	}
}
