/*
 * Pairs each remote API environment with the base URL its requests target and a flag for whether
 * the log menu is enabled.
 */
package com.evdelio.android.enums;

/**
 * Remote (API side) environment to target.
 */
public enum Environment
{
	QA("qa.musicservice.example/api/4", true),
	PROD("www.musicservice.example/api/4", false);

	public String BaseUrl;
	public boolean EnableLogMenu;

	private Environment(String baseUrl, boolean enableLogMenu)
	{
		this.BaseUrl = baseUrl;
		this.EnableLogMenu = enableLogMenu;
	}
}
