// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't run here: a JSON array.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
