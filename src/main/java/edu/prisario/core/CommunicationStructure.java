/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package edu.prisario.core;

public class CommunicationStructure {
}
