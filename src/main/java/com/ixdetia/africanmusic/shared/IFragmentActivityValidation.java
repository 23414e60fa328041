package com.ixdetia.africanmusic.shared;

/* An Interface to specify to parent activities that some of their fragments have validated */
public interface IFragmentActivityValidation {
	
	// event fired when validation thread is done
	public void validationSucceded();
	
	// called when problem occurs past the getting of json in asynctask
	public void connectionError();
}
