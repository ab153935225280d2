/*
 * Two environments pair a base URL with a log-menu flag; only QA enables the menu.
 */
package com.evdelio.android.core.enums;

public enum Environment
{
	QA("www.jango.com/api/11", true),
	PROD("www.jango.com/api/11", false);

	public String BaseUrl;
	public boolean EnableLogMenu;

	Environment(String baseUrl, boolean enableLogMenu)
	{
		this.BaseUrl = baseUrl;
		this.EnableLogMenu = enableLogMenu;
	}
}
