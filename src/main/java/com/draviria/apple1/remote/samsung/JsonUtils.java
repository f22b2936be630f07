package com.draviria.apple1.remote.samsung;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class JsonUtils
{

	/**
	 * a() supplies ArrayList and b() supplies HashMap. parse also uses b() for its empty fallback.
	 */
	private static org.json.a.a.a factory = new org.json.a.a.a()
	{

		@Override
		public List a()
		{
			return new ArrayList();
		}

		@Override
		public Map b()
		{
			return new HashMap();
		}

	};

	static String toJson(Map<String, Object> jsonMap)
	{
		return org.json.a.d.a(jsonMap);
	}

	/**
	 * Never returns null. Null input, JSON that is not an object (ClassCastException) and parser
	 * error c all give an empty map.
	 */
	public static Map<String, Object> parse(String json)
	{
		Map<String, Object> jsonMap;
		if (json == null)
		{
			jsonMap = (Map<String, Object>) factory.b();
		}
		else
		{
			try
			{
				jsonMap = (Map<String, Object>) new org.json.a.a.b().a(json, factory);
			}
			catch (ClassCastException e)
			{
				jsonMap = (Map<String, Object>) factory.b();
			}
			catch (org.json.a.a.c e)
			{
				jsonMap = (Map<String, Object>) factory.b();
			}
		}
		return jsonMap;
	}

}
