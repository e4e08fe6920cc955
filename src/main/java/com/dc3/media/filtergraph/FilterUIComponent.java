package com.dc3.media.filtergraph;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.dc3.utils.Parameter;

import java.util.Vector;

/**
 * View that exposes named Parameters to the user.
 */
public abstract class FilterUIComponent extends ViewGroup {

	private Vector<Parameter> m_vecParameters;
	
	public FilterUIComponent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_vecParameters = new Vector<Parameter>();
	}

	public FilterUIComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_vecParameters = new Vector<Parameter>();
	}
	
	public FilterUIComponent(Context context) {
		super(context);
		m_vecParameters = new Vector<Parameter>();
	}
	
	/**
	 * Find out whether this UI component writes to the parameter named 'name'
	 * @param name of parameter
	 * @return Parameter or NULL if unknown parameter
	 */
	public abstract Parameter getParameter(String name);
	
	/**
	 * User has changed 'param' value
	 */
	public abstract void setParameter(Parameter param);

	/**
	 * Duplicates, as judged by equals(), are not added twice.
	 */
	protected void addParameter(Parameter p) {
		if (m_vecParameters.contains(p) == false) {
			m_vecParameters.add(p);
		}		
	}
	
	/**
	 * Returns the first parameter whose name matches, or null if none does.
	 */
	protected Parameter findParameter(String name) {
		Parameter cRet = null;
		for (int i=0; i < m_vecParameters.size(); i++) {
			Parameter p = m_vecParameters.get(i);
			if (p.getName().equals(name) == true) {
				cRet = p;
				break;
			}
		}
		return cRet;
	}	
}
