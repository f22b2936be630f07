package com.draviria.apple1.remote.samsung;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class JsonUtils
{

	/**
	 * creatArrayContainer() supplies ArrayList and createObjectContainer() supplies HashMap. parse also
	 * uses createObjectContainer() for its empty fallback.
	 */
	private static org.json.simple.parser.ContainerFactory factory = new org.json.simple.parser.ContainerFactory()
	{

		@Override
		public List creatArrayContainer()
		{
			return new ArrayList();
		}

		@Override
		public Map createObjectContainer()
		{
			return new HashMap();
		}

	};

	static String toJson(Map<String, Object> jsonMap)
	{
		return org.json.simple.JSONValue.toJSONString(jsonMap);
	}

	/**
	 * Never returns null. Null input, JSON that is not an object (ClassCastException) and parser
	 * error all give an empty map.
	 */
	public static Map<String, Object> parse(String json)
	{
		Map<String, Object> jsonMap;
		if (json == null)
		{
			jsonMap = factory.createObjectContainer();
		}
		else
		{
			try
			{
				jsonMap = (Map<String, Object>) new org.json.simple.parser.JSONParser().parse(json, factory);
			}
			catch (ClassCastException e)
			{
				jsonMap = factory.createObjectContainer();
			}
			catch (org.json.simple.parser.ParseException e)
			{
				jsonMap = factory.createObjectContainer();
			}
		}
		return jsonMap;
	}

}
