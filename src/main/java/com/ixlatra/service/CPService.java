package com.ixlatra.service;

/**
 * The agent app: it builds the service tiers, starts them, and is what the rest of the agent reaches as "app".
 */
public class CPService {
}
