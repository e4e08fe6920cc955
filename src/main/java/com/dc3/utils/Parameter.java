package com.dc3.utils;

/**
 * A named parameter a filter UI component writes to.
 */
public class Parameter {
	private String m_strName;

	public Parameter(String name) {
		m_strName = name;
	}

	public String getName() {
		return m_strName;
	}
}
