// Stand-in for Capacitor's JSArray (the host's runtime is not built here).
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
