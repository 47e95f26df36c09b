/*
 * Declares a class with no fields, constructors or methods.
 */
package com.dalviza.avalable.view;

public class Guard
{
}
