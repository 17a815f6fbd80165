package com.ralvanex.acountry;

// Created and handed out by PlatformUI; nothing in this build calls a member of it.
public class SmileService {
}
