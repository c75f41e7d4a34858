/*
 * Declares an empty class with no members.
 */
package co.za.fenvinor.zardc;

public class test2 
{
}
