// Stand-in for the Facebook SDK (com.facebook): only the members this project calls.
package com.facebook;

public enum HttpMethod { GET, POST, DELETE }
