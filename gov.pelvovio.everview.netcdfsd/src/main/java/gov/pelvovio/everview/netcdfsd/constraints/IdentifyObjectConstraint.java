/*
 * Subset constraint made of a list of identify objects together with a stored file name; only a
 * non-empty list makes it valid, and the file name plays no part in that check.
 */
package gov.pelvovio.everview.netcdfsd.constraints;

import gov.pelvovio.everview.netcdfsd.identifyobject.IdentifyObject;

import java.util.List;

public class IdentifyObjectConstraint implements SubsetConstraint {
	
	String m_Filename;
	
	List<IdentifyObject> m_IdentifyObjList;

	public String getFileName() {
		return m_Filename;
	}
	
	public List<IdentifyObject> getIdentifyObjectList() {
		return m_IdentifyObjList;
	}
	
	@Override
	public boolean isValid () {
		if (m_IdentifyObjList != null && m_IdentifyObjList.size() > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public void setFileName (final String p_XMLFileName) {
		m_Filename = p_XMLFileName;
	}
	
	public void setIdentifyObjectList (final List<IdentifyObject> theList) {
		// The list is stored as given, so later changes the caller makes to it also show here.
		m_IdentifyObjList = theList;
	}
}
