/*
 * Holds a class name and a method name as public mutable fields.
 */
package edu.prisario.core;

public class AgentDescriptor {
	public String className;
	public String method;
	
	public AgentDescriptor() {
	}
}
