/*
 * Maps integer transaction states 0 to 2 to enum constants and back; getByInt scans all values and
 * returns null for unknown codes such as 3.
 */
package de.velravik.iabilling;

/**
 * This enumeration represents the state of a product transaction.
 */
public enum PurchaseState {
	PURCHASED(0),
	CANCELED(1),
	REFUNDED(2);

	int purchasedState;
	
	PurchaseState(int i){
		this.purchasedState = i;
	}
	
	public int getIntVal(){
		return this.purchasedState;
	}
	
	static public PurchaseState getByInt(int hitPurchaseState){
		for (PurchaseState purchaseState : PurchaseState.values()) {
			if (hitPurchaseState == purchaseState.getIntVal()){
				return purchaseState;
			}
		} 
		return null;
	}
	
}
