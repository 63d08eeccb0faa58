/*
 * Collects incoming data: the name-and-key form of enterData starts an insertion-ordered key set
 * that addKey fills, while the array form selects the parameters that addData and setDefaultData
 * write into.
 */
package sampl.lang;

import java.util.LinkedHashSet;
import java.util.Set;

// Internal helper that fills sets and parameters with data.
public final class DataSetter {
	private SAMPL sampl;
	private Set<Object> set;
	private Parameter[] params;
	
	public DataSetter(SAMPL sampl) {
		this.sampl = sampl;
	}
	
	public void enterData(String name, Object key) {
		SetMap map = (SetMap)sampl.getEntity(name);
		set = new LinkedHashSet<>();
		// With no entity under that name, keys are still collected but stored nowhere.
		if (map != null)
			map.put(key, set);
	}
	
	public void enterData(Parameter[] params) {
		this.params = params;
	}
	
	public void addKey(Object key) {
		set.add(key);
	}
	
	public void addData(Object value) {
		params[0].insert(null, value);
	}
	
	public void setDefaultData(Object value) {
		for (Parameter param : params)
			param.setDefault(value);
	}
	
	public void addData(Object key, Object value, int index) {
		params[index].insert(key, value);
	}
}
