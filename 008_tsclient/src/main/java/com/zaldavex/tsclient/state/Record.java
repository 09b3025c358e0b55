package com.zaldavex.tsclient.state;

/**
 * Implemented directly by Header, Base, Status, Summary, Table and Buffer; declares no methods.
 */
public interface Record {

	// marker for the record types held in the state
	
}
