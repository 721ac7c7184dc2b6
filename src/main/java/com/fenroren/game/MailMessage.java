/*
 * A serializable mail entry holding its text, a read flag that starts false, and the attachments
 * given as varargs, which form an empty array when none are passed. getAttatchment indexes that
 * array directly, so an id outside 0 to count minus 1 throws.
 */
package com.fenroren.game;

import java.io.Serializable;

class MailMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean read = false;
	private Serializable[] attatchments = {};
	public String message = "";

	public MailMessage(String messageParam, Serializable... attachParam) {
		attatchments = attachParam;
		message = messageParam;
	}

	public void setRead(boolean flag) {
		read = flag;
	}

	public boolean isRead() {
		return read;
	}
	
	public int attatchmentCount(){
		return attatchments.length;
	}
	
    public Serializable getAttatchment(int id){
    	return attatchments[id];
    }

}
