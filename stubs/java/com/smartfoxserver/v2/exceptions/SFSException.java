// Stand-in for the SmartFox 2X client API (com.smartfoxserver.v2.exceptions): only the members this project calls.
package com.smartfoxserver.v2.exceptions;

public class SFSException extends Exception {
}
