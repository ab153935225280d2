/*
 * Holds a complete response as plain text in content, without parsing elements.
 */
package com.evdelio.android.core.entities.xml;

public class RawXmlResponse extends XmlResponse {
	public String content;

	public RawXmlResponse(){
		
	}
	
	public RawXmlResponse(String response) {
		this.content = response;
	}
}
