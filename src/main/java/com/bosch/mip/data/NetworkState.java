package com.bosch.mip.data;

/**
 * Each state carries an explicit integer id, given by getValue, so it does not depend on
 * declaration order.
 */
public enum NetworkState {
	
	/**The Network state is set to Inactive*/
	NETWORK_STATE_INACTIVE( 0 ), 
	
	/**The Network state is set to Active*/
	NETWORK_STATE_ACTIVE( 1 );
	
	private final int stateId;
	
	private NetworkState( int stateId )
	{
		this.stateId = stateId;
	}
	
	public int getValue()
	{
		return stateId;
	}
}
