/*
 * Wraps a list of JSON-serializable items under a resource name, and toJSON writes one object
 * whose single key is that name, mapped to an array of each item's JSON.
 */
package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.json.JSONSerializable;

import java.util.List;

public class ObjectList<T extends JSONSerializable> implements JSONSerializable {
	
	private List<T> items;
	private String resourceName; 
	
	public ObjectList(List<T> items, String resourceName) {
		this.items = items;
		this.resourceName = resourceName;
	}
	
	public List<T> get() {
		return items;
	}

	/**
	 * Example usage:
	 *    ObjectList<Role> objectList = new ObjectList<Role>(items, "roles");
     *    objectList.toJSON();
     *
     * Output:
     *    {"roles": [{...}, {...}]}
	 */
	@Override
	public JSONObject toJSON() {
		JSONObject jsonList = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		
		// A null list still produces the key with an empty array, such as {"roles": []}.
		if(items != null) {
			for(T item: items) {
				jsonArray.put(item.toJSON());
			}
		}		
		
		jsonList.put(resourceName, jsonArray);
		
		return jsonList;
	}
	
}
