package com.ixdetia.africanmusic.shared;

/* Implemented by activities that need the account validation status */
public interface IAccountsValidatorAware {
	
	// method used to send validation status to activities that need the value
	public void setAccValidator(AccountsValidator accVal);
}
