/*
 * Part of the stand-in for the phone's SMS service (see Connection): a text message.
 */
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

class SmsTextMessage implements TextMessage {

	private String address;
	private final Date timestamp;
	private String payload;

	SmsTextMessage(String address, Date timestamp, String payload) {
		this.address = address;
		this.timestamp = timestamp;
		this.payload = payload;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getPayloadText() {
		return payload;
	}

	public void setPayloadText(String text) {
		payload = text;
	}
}
