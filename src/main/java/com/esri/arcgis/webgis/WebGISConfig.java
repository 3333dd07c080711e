package com.esri.arcgis.webgis;

import com.esri.arcgis.webgis.product.DataStore;
import com.esri.arcgis.webgis.product.Portal;
import com.esri.arcgis.webgis.product.Server;
import com.esri.arcgis.webgis.util.Args;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration class for WebGIS Components. This class holds multiple
 * components in Map which are required for importing or exporting, backing up
 * or restoring a complete GIS site. Each WebGISConfig object holds its parent
 * and its children's WebGISComponent objects that are necessary to represent a
 * GIS site. e.g., A Server could have multiple DataStores.
 * 
 */
public final class WebGISConfig {

	private static final int defaultValue = 1;
	/**
	 * WebGISComponent of a current Node
	 */
	private WebGISComponent component;
	/**
	 * Array of Children Nodes
	 */
	private ArrayList<WebGISConfig> children = new ArrayList<WebGISConfig>();
	/**
	 * Parent Node
	 */
	private WebGISConfig parent = null;
	/**
	 * HashMap to store all Config Objects by making its "WebGISComponent"
	 * attribute its key
	 */
	private HashMap<WebGISComponent, WebGISConfig> configsByComponent = new HashMap<WebGISComponent, WebGISConfig>();

	/**
	 * Constructor
	 */
	public WebGISConfig(final WebGISComponent component) {
		Args.checkForNull(component);
		this.component = component;
		this.configsByComponent.put(component, this);
	}


	/**
	 * Returns the Parent WebGISComponent
	 */
	public WebGISComponent getParentComponent() {
		if (this.parent == null)
			return null;
		return this.parent.getComponent();
	}
	
	/**
	 * Returns the WebGISComponent link with current node
	 */
	public WebGISComponent getComponent() {
		return this.component;
	}

	/**
	 * Returns Children WebGISComponents of a given Node
	 */
	public Collection<WebGISComponent> getChildrenComponents(WebGISComponent component) {
		Collection<WebGISComponent> components = new ArrayList<WebGISComponent>();
		WebGISConfig config = getWebGISConfig(component);
		if (config != null) {
			for (WebGISConfig child : config.children)
				components.add(child.component);
		}
		return components;
	}
	

	/**
	 * Returns All Children and Leaf WebGISComponents of a given Node
	 */
	public Collection<WebGISComponent> getAllChildrenComponents(WebGISComponent component) {

		Args.checkForNull(component);
		Collection<WebGISComponent> components = new ArrayList<WebGISComponent>();

		Collection<WebGISComponent> childComponents = getChildrenComponents(component);
		if (childComponents != null && childComponents.size() > 0) {
			for (WebGISComponent childComponent : childComponents) {
				if (childComponent != null) {
					components.add(childComponent);
					Collection<WebGISComponent> grandChildComponents = getAllChildrenComponents(childComponent);
					for (WebGISComponent grandComponent : grandChildComponents) {
						components.add(grandComponent);
					}
				}
			}
		}
		return components;
	}

	/**
	 * Returns the Parent Node of the Current WebGISConfig
	 */
	public WebGISConfig getParent() {
		return this.parent;
	}

	/**
	 * Returns the WebGISConfig of a particular WebGISComponent
	 */
	public WebGISConfig getWebGISConfig(WebGISComponent component) {
		return this.configsByComponent.get(component);
	}

	/**
	 * Returns the Collection of Child WebGISConfig of the current Node
	 */
	public Collection<WebGISConfig> getChildren() {
		return this.children;
	}

	/**
	 * Adds a Parent to the Current Node and returns the Added Parent Node
	 */
	public WebGISConfig addParent(WebGISComponent parentComponent) {
		WebGISConfig parentConfig = new WebGISConfig(parentComponent);
		parentConfig.children.add(this);
		this.parent = parentConfig;
		parentConfig.configsByComponent = this.configsByComponent;
		parentConfig.configsByComponent.put(this.component, this);
		parentConfig.configsByComponent.put(parentComponent, parentConfig);
		return parentConfig;
	}

	/**
	 * Adds a Child to a Specific Parent, creating the Parent Node under the
	 * Current Node if it does not exist yet
	 */
	public void addChild(WebGISComponent parentComponent, WebGISComponent component) {
		if (this.configsByComponent.containsKey(parentComponent)) {
			this.configsByComponent.get(parentComponent).addChild(component);
		} else
			addChild(parentComponent).addChild(component);
	}

	/**
	 * Adds a Child to Current Node and returns the Added Child Node
	 */
	public WebGISConfig addChild(WebGISComponent component) {
		WebGISConfig childConfig = new WebGISConfig(component);
		this.children.add(childConfig);
		childConfig.parent = this;
		childConfig.configsByComponent = this.configsByComponent;
		this.configsByComponent.put(component, childConfig);
		return childConfig;
	}

	/**
	 * Converts Root Node to JSON Format
	 */
	public JSONObject toJSON() throws JSONException, Exception {
		JSONObject jObj = new JSONObject();
		JSONArray jArr = new JSONArray();
		jArr.put(componentToJSON(this.component));

		jObj.put(this.component.getComponentType().getJSONName(), jArr);
		return jObj;
	}

	/**
	 * Converts JSON String to WebGISConfig Object
	 */
	public static WebGISConfig fromJSONString(String jsonString) throws Exception {
		if(jsonString == null || jsonString.isEmpty())
			return null;
		
		JSONObject jObj = new JSONObject(jsonString);
		if(jObj == null || jObj.length() <= 0)
			return null;
		
		WebGISConfig wsConfig = null;
		JSONArray portals = jObj.optJSONArray(Portal.getJSONName());
		if(portals != null && portals.length() > 0){
			for(int i=0; i<portals.length(); i++){
				JSONObject pObj = portals.optJSONObject(i);
				if(pObj == null || pObj.length() <= 0)
					continue;
				Portal portal = Portal.fromJSONString(pObj.toString());
				if(portal != null){
					wsConfig = new WebGISConfig(portal);
					JSONArray pServers = pObj.optJSONArray(Server.getJSONName());
					if(pServers != null && pServers.length() > 0){
						for(int s=0; s<pServers.length(); s++){
							wsConfig = buildServerBranch(pServers.optJSONObject(s),pObj.toString(),wsConfig);
						}
					}
				}
			}
		}
		else{
			JSONArray servers = jObj.optJSONArray(Server.getJSONName());
			if(servers != null && servers.length() > 0){
				for(int i=0; i<servers.length(); i++){
					JSONObject sObj = servers.optJSONObject(i);
					Server server = Server.fromJSONString(sObj.toString(), StringUtils.EMPTY);
					if(server != null)
						wsConfig = buildServerBranch(sObj, StringUtils.EMPTY,new WebGISConfig(server));
				}
			}
		}
		return wsConfig;
	}
	
	private static WebGISConfig buildServerBranch(JSONObject sObj, String portal, WebGISConfig wsConfig) throws SecurityException, UnsupportedEncodingException{
		
		if(sObj == null || sObj.length() <= 0)
			return wsConfig;
		
		Server server = Server.fromJSONString(sObj.toString(), portal);
		if(server != null){
			// a standalone server is already the root node
			if(!StringUtils.isEmpty(portal))
				wsConfig.addChild(server);
			
			
			JSONArray dataStores = sObj.optJSONArray(DataStore.getJSONName());
			if(dataStores != null && dataStores.length() > 0){
				for(int d=0; d<dataStores.length(); d++){
					JSONObject dObj = dataStores.optJSONObject(d);
					if(dObj == null || dObj.length() <= 0)
						continue;
					DataStore datastore = DataStore.fromJSONString(dObj.toString(), sObj.toString(), portal);
					if(datastore != null){
						if(StringUtils.isEmpty(portal))
							wsConfig.addChild(datastore);
						else
							wsConfig.addChild(server, datastore);
					}
				}
			}
		}
		return wsConfig;
	}

	/**
	 * Print WebGISConfig Components
	 */
	public void print(String site) throws Exception {
		System.out.println(site);
		String line = StringUtils.EMPTY;
		for (int i = 0; i < site.length(); i++) {
			line += StringUtils.EMPTY;
		}
		System.out.println(line);
		System.out.println(treeLabels[0] + this.component.toString());
		printTree(0);
		System.out.println();
	}

	/**
	 * Builds the Tree Structure to Print the Site Path
	 */
	private void printTree(int level) throws Exception {
		String pad = StringUtils.EMPTY;
		for (int i = 0; i < level; i++) {
			pad += treeLabels[1];
		}
		for (WebGISConfig child : this.children) {
			String temp = treeLabels[2] + pad;
			temp += ("\n" + pad + treeLabels[3] + child.component.toString());
			System.out.println(temp);
			child.printTree(level + 1);
		}
	}

	/**
	 * Returns all descendant WebGISComponents of a particular ComponentType
	 */
	public Collection<WebGISComponent> getAllChildrenComponentsByType(WebGISComponent component,
			ComponentType childComponentType) {
		Args.checkForNull(component, childComponentType);

		Collection<WebGISComponent> matchingComponents = new ArrayList<WebGISComponent>();
		Collection<WebGISComponent> components = getAllChildrenComponents(component);
		if ((components != null) && (components.size() > 0)) {
			for (WebGISComponent comp : components) {
				if (comp != null && comp.getComponentType() == childComponentType)
					matchingComponents.add(comp);
			}
		}
		return matchingComponents;
	}

	/**
	 * Builds the JSONObject for a WebGISComponent
	 */
	private JSONObject componentToJSON(WebGISComponent component) throws JSONException, Exception {
		JSONObject compObj = component.toJSON();
		Collection<WebGISComponent> children = getChildrenComponents(component);
		ArrayList<JSONObject> tempArray = new ArrayList<JSONObject>();
		ComponentType componentType = null;
		if ((children != null) && (children.size() > 0)) {
			for (WebGISComponent child : children) {
				if (child != null) {
					componentType = child.getComponentType();
					tempArray.add(componentToJSON(child));
				}
			}
		}
		if ((componentType != null) && (tempArray.size() > 0)) {
			compObj.put(componentType.getJSONName(), tempArray);
		}
		return compObj;
	}
	

	
	/**
	 * Returns Set of ChildComponentTypes with respect to its parent component
	 */
	private Collection<ComponentType> getChildComponentTypes(WebGISComponent component){
		
		Args.checkForNull(component);
		Collection<ComponentType> componentTypes = new HashSet<ComponentType>();
		Collection<WebGISComponent> components = getAllChildrenComponents(component);
		if(components != null && components.size() > 0){
			for(WebGISComponent comp : components){
				componentTypes.add(comp.getComponentType());
			}
		}
		return componentTypes;
	}

	private static final String[] treeLabels;

	private static final String firstConstant;
	private static final String secondConstant;
	private static final String thirdConstant;

	static {
		final String[] stringArray = new String[5];
		secondConstant = decode("");
		thirdConstant = decode("");
		firstConstant = decode("");
		stringArray[0] = decode("");
		stringArray[1] = decode("");
		stringArray[2] = decode("");
		stringArray[3] = decode("");
		stringArray[4] = decode("");
		treeLabels = stringArray;
	}

	/**
	 * Decodes an encoded string constant with a repeating XOR key
	 */
	private static String decode(String encoded) {
		final char[] charArray = encoded.toCharArray();
		for (int index = 0; index < charArray.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 23;
				break;
			case 1:
				key = 21;
				break;
			case 2:
				key = 49;
				break;
			case 3:
				key = 13;
				break;
			default:
				key = 26;
				break;
			}
			charArray[index] = (char) (charArray[index] ^ key);
		}
		return new String(charArray).intern();
	}
}
