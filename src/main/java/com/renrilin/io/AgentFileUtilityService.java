package com.renrilin.io;

/** The agent's file-system operations; the agent's paths and services take it by this name. */
public class AgentFileUtilityService extends FileUtilityService {
}
