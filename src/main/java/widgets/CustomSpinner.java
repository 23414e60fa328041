/*
 * Wraps a Spinner with a map from display labels to integer values, filled from a named JSON
 * array. firstInit must run first: it stores the default label and the JSON type, creates the map
 * and disables the spinner. proceedJSONResult resets the map through init, loads the key/value
 * pairs, and enables the spinner when the array is non-empty. It then returns the labels with the
 * default first and the rest sorted, with a special reordering for the "countries" type. The
 * remaining methods translate between the current selection, its label and its value.
 */
package widgets;

import android.widget.Spinner;

import com.ixdetia.africanmusic.shared.Commun;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomSpinner {
	
	private String defaultValue = null;
	private String JSONType = null;
	private Map<String, Integer> keyValue = null;
	private Spinner mySpinner = null;
	/**
	 * Never assigned, so it holds Java's default of 0, the same value that init maps to the
	 * default label.
	 */
	private static int NO_VALUE_LISTBOX;
	
	public void firstInit(String defaultValue, String JSONType, Spinner mySpinner)
	{
		this.defaultValue = defaultValue;
		this.JSONType = JSONType;
		this.mySpinner = mySpinner;
		this.keyValue = new HashMap<String, Integer>();
		this.mySpinner.setEnabled(false);
	}
	
	public Spinner getSpinner()
	{
		return this.mySpinner;
	}
	
	public void setkeyValue(Map<String, Integer> keyValue)
	{
		this.keyValue = keyValue;
	}
	
	public int getValueAssociated()
	{
		if (this.elementChoosen())
			return this.keyValue.get(this.mySpinner.getSelectedItem());
		else
			return NO_VALUE_LISTBOX;
	}
	
	public boolean elementChoosen()
	{
		// Returns false when nothing is selected or the selected label has no entry in the map.
		return (this.keyValue.get(this.mySpinner.getSelectedItem()) != null);
	}
	
	public List<String> proceedJSONResult(JSONObject json) throws JSONException
	{
		this.init();
		
		if (json != null)
		{
			// Throws JSONException if the object has no array under this type, and the exception
			// reaches the caller.
			JSONArray listboxContent = json.getJSONArray(this.JSONType);
			for (int i = 0; i < listboxContent.length(); i++)
			{
				try {
					JSONObject currentObj = listboxContent.getJSONObject(i);
					// An entry missing "key" or "value" is skipped silently. A repeated key
					// overwrites the value stored earlier.
					this.keyValue.put(currentObj.getString("key"),currentObj.getInt("value"));
				} 
				catch (JSONException e) {
				}				
			}
            if (listboxContent.length() > 0)
                this.mySpinner.setEnabled(true);
		}
		
		// Get key values as a list
		Collection<String> set = new ArrayList<String>(this.keyValue.keySet());
		// Remove default value, we sort the values then
		set.remove(this.defaultValue);
		List<String> listOfStuff = Commun.asSortedList(set);
		this.fixOrderForSpecialCases(listOfStuff);
		// Add default value first
		listOfStuff.add(0,this.defaultValue);
		
		return new ArrayList<String>(listOfStuff);
	}
	/**
	 * For countries, list the African countries before the others
	 * 
	 * @param listOfStuff list of countries
	 */
	
	private void fixOrderForSpecialCases(List<String> listOfStuff)
	{
		if (this.JSONType.equals("countries"))
		{
			ArrayList<String> africanCountries = new ArrayList<String>();
			
			for (String country : listOfStuff)
			{
				// The check is made on the mapped integer value, not on the label. The default
				// label was already removed, so it is never moved here.
				if(Commun.isAnAfricaArea(this.keyValue.get(country)))
					africanCountries.add(country);
			}
			
			for (String country : africanCountries)
				listOfStuff.remove(country);
			
			// Put back at the front in one block, so they keep their sorted order.
			listOfStuff.addAll(0,africanCountries);
		}
	}
	
	/**
	 * Leaves the map holding only the default label mapped to 0, and returns a one-element list
	 * with that label.
	 */
	public List<String> init()
	{
		this.mySpinner.setEnabled(false);
		this.keyValue.clear();
		this.keyValue.put(this.defaultValue, 0);
		return new ArrayList<String>(this.keyValue.keySet());
	}
	
	public String getKeyByValue(int value)
	{
		for (Map.Entry<String, Integer> entry : this.keyValue.entrySet()) {
		    // Returns the first match in HashMap iteration order. If several labels share a value,
		    // which one is returned is unspecified. Returns null when no label has the value.
		    if (value == entry.getValue()) {
		        return entry.getKey();
		    }
		}
		
		return null;
	}
	
	public void setKey(String key)
	{	
		if (key != null)
		{
			// A linear scan over the spinner's items. If no item equals the key, the current
			// selection stays unchanged.
			for(int i =0; i < this.mySpinner.getCount(); i++){
			    if(key.equals(this.mySpinner.getItemAtPosition(i))){
			    	this.mySpinner.setSelection(i);
			    	break;
			    }
			}
		}
	}

}
