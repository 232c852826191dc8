package org.json;

/**
 * Stand-in for the platform's org.json variant: the JSON array type that ISOAService names.
 */
public class JSONArray {
}
